/*
 * A Capacitor plugin that gives the web app push tokens, the notification permission state,
 * clearing of notifications and a shortcut to settings. A static instance lets the messaging
 * service pass token and message events to JavaScript listeners. On load it reads a bridge script
 * from assets and evaluates it in every page whose URL starts with BASE. getToken starts Firebase
 * on demand through PushCore and resolves enabled:false rather than rejecting when no config is
 * available.
 */
package com.brinovan.app;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;
import android.webkit.WebView;

import androidx.core.app.NotificationManagerCompat;

import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.WebViewListener;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;
import com.google.firebase.messaging.FirebaseMessaging;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Map;

/**
 * Bridge for push notifications.
 *
 * getToken never rejects for "not configured" - it resolves with
 * enabled:false instead.
 *
 * Events emitted: "token" ({token}) and "message" ({title, body, data}).
 */
@CapacitorPlugin(
        name = "BrinoVanPush",
        permissions = {
                @Permission(
                        alias = "notifications",
                        strings = { "android.permission.POST_NOTIFICATIONS" }
                )
        }
)
public class PushPlugin extends Plugin {

    // Written on load and read from the messaging service's thread, so it is volatile.
    private static volatile PushPlugin instance;
    // Null if the asset could not be read, in which case no script is injected.
    private String bridgeScript;

    @Override
    public void load() {
        instance = this;
        // Load the bridge script once; it is injected on every page load from BASE.
        try {
            InputStream in = getContext().getAssets().open("brinovan-push-bridge.js");
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            while ((n = in.read(buf)) > 0) baos.write(buf, 0, n);
            in.close();
            bridgeScript = baos.toString("UTF-8");
        } catch (Exception e) {
            Log.w(PushCore.TAG, "bridge script missing", e);
        }
        WebViewListener listener = new WebViewListener() {
            @Override
            public void onPageLoaded(WebView webView) {
                String url = webView.getUrl();
                // The check is a plain prefix match on BASE, so pages from other origins do not
                // get the script.
                if (bridgeScript != null && url != null
                        && url.startsWith(PushCore.BASE)) {
                    webView.evaluateJavascript(bridgeScript, null);
                }
            }
        };
        // Plugins load while the Bridge is built, and the Bridge then takes its builder's listener
        // list, so the listener is added once the Bridge is done.
        getBridge().executeOnMainThread(() -> getBridge().addWebViewListener(listener));
    }

    // Clears the instance only if it is still this plugin, so a newer instance is not dropped.
    @Override
    protected void handleOnDestroy() {
        // A newer activity's plugin may already have replaced this one.
        if (instance == this) instance = null;
    }

    /** Pushed from BrinoVanMessagingService when FCM rotates the token. */
    static void emitToken(String token) {
        // Reading into a local means a concurrent destroy cannot null it between the check and the
        // call.
        PushPlugin p = instance;
        if (p == null) return;
        JSObject o = new JSObject();
        o.put("token", token);
        // With retain set, Capacitor holds the event until a listener is added, so a token that
        // arrives early is not lost.
        p.notifyListeners("token", o, true);
    }

    // This event is not retained, so a message with no listener registered reaches only the
    // notification.
    static void emitMessage(Map<String, String> data, String title, String body) {
        PushPlugin p = instance;
        if (p == null) return;
        JSObject d = new JSObject();
        for (Map.Entry<String, String> e : data.entrySet()) d.put(e.getKey(), e.getValue());
        JSObject o = new JSObject();
        o.put("title", title);
        o.put("body", body);
        o.put("data", d);
        p.notifyListeners("message", o);
    }

    // Before API 33 there is no runtime permission, so the app-level notification switch stands in
    // for it. From API 33 the permission state string is returned, such as "granted" or "prompt".
    private String permission() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            return NotificationManagerCompat.from(getContext()).areNotificationsEnabled()
                    ? "granted" : "denied";
        }
        PermissionState st = getPermissionState("notifications");
        return st == null ? "prompt" : st.toString();
    }

    // The two fields can differ on API 33 and later, for example when permission is granted but
    // the user has switched notifications off in settings.
    private JSObject status() {
        JSObject o = new JSObject();
        o.put("permission", permission());
        o.put("notificationsEnabled", NotificationManagerCompat.from(getContext()).areNotificationsEnabled());
        return o;
    }

    @PluginMethod
    public void getToken(PluginCall call) {
        Context app = getContext().getApplicationContext();
        // Runs off the main thread because refreshConfig may make a network request.
        getBridge().execute(() -> {
            if (!PushCore.firebaseReady(app)) {
                // The remote config is fetched only when Firebase is not already up. A false
                // result resolves with enabled:false and the current status instead of rejecting.
                if (!PushCore.refreshConfig(app)) {
                    JSObject o = status();
                    o.put("enabled", false);
                    call.resolve(o);
                    return;
                }
            }
            try {
                FirebaseMessaging fm = FirebaseMessaging.getInstance();
                // Turns on FCM auto-init so the token is created and kept up to date from now on.
                fm.setAutoInitEnabled(true);
                fm.getToken().addOnCompleteListener(task -> {
                    JSObject o = status();
                    o.put("enabled", true);
                    if (task.isSuccessful() && task.getResult() != null) {
                        String token = task.getResult();
                        // Cached under the same key that onNewToken uses.
                        PushCore.prefs(app).edit().putString("token", token).apply();
                        o.put("token", token);
                        call.resolve(o);
                    } else {
                        Exception e = task.getException();
                        // Rejections carry the code TOKEN_FAILED here and FCM_UNAVAILABLE below.
                        call.reject("FCM token unavailable: "
                                + (e == null ? "unknown" : e.getMessage()),
                                "TOKEN_FAILED");
                    }
                });
            } catch (Throwable t) {
                call.reject("FCM not available: " + t.getMessage(), "FCM_UNAVAILABLE");
            }
        });
    }

    // Below API 33, or when permission is already granted, the call resolves at once with no
    // dialog.
    @PluginMethod
    public void requestPermission(PluginCall call) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU
                || getPermissionState("notifications") == PermissionState.GRANTED) {
            call.resolve(status());
            return;
        }
        // Keep the call across the OS dialog.
        requestPermissionForAlias("notifications", call, "permissionResult");
    }

    // Resolves with the new status whatever the user chose, so denial is reported in the result
    // and not as an error.
    @PermissionCallback
    private void permissionResult(PluginCall call) {
        call.resolve(status());
    }

    @PluginMethod
    public void clear(PluginCall call) {
        // The camelCase key is preferred over the snake_case one. With neither key nor a tag, the
        // fallback tag is cancelled.
        String tag = PushCore.tagFor(call.getString("tag"),
                call.getString("conversationId", call.getString("conversation_id")));
        PushCore.cancel(getContext(), tag);
        call.resolve();
    }

    @PluginMethod
    public void openSettings(PluginCall call) {
        try {
            Intent intent;
            // From API 26 this opens the app's notification page. Older versions open the general
            // app details page.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                intent = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
                intent.putExtra(Settings.EXTRA_APP_PACKAGE, getContext().getPackageName());
            } else {
                intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                intent.setData(Uri.parse("package:" + getContext().getPackageName()));
            }
            // NEW_TASK lets the start succeed even when the context is not an Activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getContext().startActivity(intent);
            call.resolve();
        } catch (Exception e) {
            // Any failure to start the settings screen rejects with this message and the
            // exception.
            call.reject("Settings open nahi hui.", e);
        }
    }
}
