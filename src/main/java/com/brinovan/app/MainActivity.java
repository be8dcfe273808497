package com.brinovan.app;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.webkit.WebSettings;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;

import com.getcapacitor.BridgeActivity;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class MainActivity extends BridgeActivity {

    private String pendingPath;
    // The foreground activity instance, or null while none is resumed.
    private static volatile MainActivity resumedActivity;
    // Set once the hosted app has been asked to load. After that, network
    // callbacks only replace the local offline page, never a loaded app page.
    private boolean remoteRequested;
    // Registered in onCreate and unregistered in onDestroy.
    private ConnectivityManager.NetworkCallback networkCallback;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Register the app's own plugins before the bridge starts.
        registerPlugin(ContactsPlugin.class);
        registerPlugin(DeviceSettingsPlugin.class);
        registerPlugin(PushPlugin.class);
        registerPlugin(GalleryPlugin.class);
        registerPlugin(SecurePlugin.class);
        // super.onCreate creates the bridge. The plugins above must be registered before it, and
        // getBridge() below depends on it.
        super.onCreate(savedInstanceState);

        // When the user taps a message notification, the app is launched with
        // a path in the intent. Capture it here; it is used as the app's start
        // page once we know we have network.
        pendingPath = pathFromIntent(getIntent());

        // Refresh the FCM config in the background.
        new Thread(
            () -> PushCore.refreshConfig(getApplicationContext()),
            "brinovan-fcm-config"
        ).start();

        // Draws edge to edge. The insets listener below supplies padding instead.
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        View content = findViewById(android.R.id.content);
        content.setBackgroundColor(Color.WHITE);
        WindowCompat.getInsetsController(getWindow(), content).setAppearanceLightStatusBars(true);
        WindowCompat.getInsetsController(getWindow(), content).setAppearanceLightNavigationBars(true);
        ViewCompat.setOnApplyWindowInsetsListener(content, (view, insets) -> {
            Insets bars = insets.getInsets(
                WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.displayCutout()
            );
            Insets keyboard = insets.getInsets(WindowInsetsCompat.Type.ime());
            // The bottom padding is the larger of the bars and the keyboard, so an open keyboard
            // lifts the content. For example, a 48 px bar and an 800 px keyboard give 800.
            // CONSUMED stops child views from padding a second time.
            view.setPadding(bars.left, bars.top, bars.right, Math.max(bars.bottom, keyboard.bottom));
            return WindowInsetsCompat.CONSUMED;
        });

        WebSettings cfg = getBridge().getWebView().getSettings();
        cfg.setCacheMode(WebSettings.LOAD_DEFAULT);
        cfg.setDomStorageEnabled(true);
        cfg.setDatabaseEnabled(true);
        // The server can read the install source ("play" or "apk") from this suffix.
        cfg.setUserAgentString(
            cfg.getUserAgentString() + " BrinoVanInstaller/" + (installedFromPlay() ? "play" : "apk")
        );
        getBridge().getWebView().setDownloadListener((url, userAgent, contentDisposition, mimetype, contentLength) -> {
            try {
                // Downloads are handed to another app. If no app can handle the URL, the exception
                // is dropped.
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            } catch (Exception ignored) {}
        });

        // Clear the WebView cache once whenever the native versionName changes.
        SharedPreferences versionPrefs =
            getSharedPreferences("brinovan_web_cache", MODE_PRIVATE);
        String versionName;
        try {
            versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (Exception ignored) {
            versionName = "unknown";
        }
        // With nothing stored yet, this also clears the cache on first launch. If the package
        // lookup fails, "unknown" is stored and compared like any version.
        if (!versionName.equals(versionPrefs.getString("native_version_name", ""))) {
            getBridge().getWebView().clearCache(true);
            versionPrefs.edit().putString("native_version_name", versionName).apply();
        }

        if (isOnline()) {
            getBridge().getWebView().loadUrl(remoteStartUrl());
        } else {
            getBridge().getWebView().loadUrl("file:///android_asset/public/offline.html?startup=1");
        }

        ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        cm.registerDefaultNetworkCallback(networkCallback = new ConnectivityManager.NetworkCallback() {
            @Override public void onAvailable(Network network) {
                openRemoteAppWhenReady();
            }

            // Only react to capability changes once the network is VALIDATED.
            @Override public void onCapabilitiesChanged(Network network, NetworkCapabilities caps) {
                // onAvailable can fire before validation; this path waits for VALIDATED. Both
                // routes converge on openRemoteAppWhenReady, which decides on the UI thread.
                if (!caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)) return;
                openRemoteAppWhenReady();
            }
        });
    }

    private void openRemoteAppWhenReady() {
        // Network callbacks do not arrive on the main thread, and the WebView must only be touched
        // there.
        runOnUiThread(() -> {
            String currentUrl = getBridge().getWebView().getUrl();

            // A normal app page handles its own navigation; leave it alone.
            if (currentUrl != null && !currentUrl.startsWith("file:///android_asset/public/offline")) {
                return;
            }

            // Before first load, allow offline→online recovery. If the live app
            // was already requested, an empty WebView must not restart that request.
            if (currentUrl != null || !remoteRequested) {
                getBridge().getWebView().loadUrl(remoteStartUrl());
            }
        });
    }

    private String remoteStartUrl() {
        // Calling this consumes pendingPath and sets remoteRequested, so call it only when the URL
        // is actually loaded.
        String path = pendingPath;
        // Consume a notification deep link once.
        pendingPath = null;
        remoteRequested = true;
        return PushCore.BASE + (path == null ? "" : path);
    }

    // A second tap on a notification arrives here (the activity is reused, not
    // recreated). Navigate the running app to it.
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Keeps getIntent() pointing at the latest notification.
        setIntent(intent);
        String path = pathFromIntent(intent);
        if (path == null || getBridge() == null) return;
        String current = getBridge().getWebView().getUrl();
        if (current != null && !current.startsWith("file:///android_asset/public/offline")) {
            getBridge().getWebView().loadUrl(PushCore.BASE + path);
        } else {
            // Not online yet — hold the destination until the network appears.
            pendingPath = path;
            // When offline, the network callback later picks up pendingPath through
            // remoteStartUrl.
            if (isOnline()) openRemoteAppWhenReady();
        }
    }

    // Extract the deep-link path from a notification tap. `brinovan_url` is
    // always used; `url` only when the extras carry an FCM/conversation marker.
    // Both pass through PushCore.safePath.
    static String pathFromIntent(Intent intent) {
        if (intent == null || intent.getExtras() == null) return null;
        Bundle e = intent.getExtras();
        Object extraUrl = e.get(PushCore.EXTRA_URL);
        // `brinovan_url` wins even without push markers. Non-string values are ignored.
        if (extraUrl instanceof String) return PushCore.safePath((String) extraUrl);
        boolean pushLaunch = e.containsKey("google.message_id")
            || e.containsKey("conversation_id")
            || e.containsKey("gcm.notification.title");
        Object tapPath = e.get("url");
        if (pushLaunch && tapPath instanceof String) return PushCore.safePath((String) tapPath);
        return null;
    }

    @Override
    public void onResume() {
        super.onResume();
        resumedActivity = this;
    }

    @Override
    public void onPause() {
        // Cleared before super.onPause so isShowingPath sees no activity as soon as pausing
        // begins.
        resumedActivity = null;
        super.onPause();
    }

    @Override
    public void onDestroy() {
        // A callback left registered keeps this activity alive and later touches its destroyed
        // bridge.
        ((ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE)).unregisterNetworkCallback(networkCallback);
        super.onDestroy();
    }

    // Whether the resumed WebView is currently showing this path. May be called
    // off the main thread, so the URL is read on the UI thread with a short
    // timeout. Any failure returns false.
    static boolean isShowingPath(String path) {
        MainActivity activity = resumedActivity;
        if (activity == null || path == null) return false;
        final String[] holder = new String[1];
        final CountDownLatch latch = new CountDownLatch(1);
        // If called on the main thread itself, this task cannot run until the wait ends. The await
        // then times out after 700 ms and the result is false.
        new Handler(Looper.getMainLooper()).post(() -> {
            try {
                holder[0] = activity.getBridge().getWebView().getUrl();
            } catch (Throwable ignored) {}
            latch.countDown();
        });
        try { latch.await(700, TimeUnit.MILLISECONDS); } catch (InterruptedException ignored) {}
        String current = holder[0];
        if (current == null || !current.startsWith(PushCore.BASE)) return false;
        String currentPath = current.substring(PushCore.BASE.length());
        int cut;
        // The fragment and query are stripped from the current URL, but only the query from the
        // wanted path, and a trailing slash is tolerated. For example, current "/c/42/?x#m"
        // becomes "/c/42/", which matches wanted "/c/42?y".
        if ((cut = currentPath.indexOf('#')) >= 0) currentPath = currentPath.substring(0, cut);
        if ((cut = currentPath.indexOf('?')) >= 0) currentPath = currentPath.substring(0, cut);
        String wantedPath = path;
        if ((cut = wantedPath.indexOf('?')) >= 0) wantedPath = wantedPath.substring(0, cut);
        return currentPath.equals(wantedPath) || currentPath.equals(wantedPath + "/");
    }

    private boolean installedFromPlay() {
        try {
            String installer = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
                ? getPackageManager().getInstallSourceInfo(getPackageName()).getInstallingPackageName()
                : getPackageManager().getInstallerPackageName(getPackageName());
            // Package name of the Play Store installer. Any other or unknown installer counts as
            // "apk".
            return "com.android.vending".equals(installer);
        } catch (Exception ignored) {
            return false;
        }
    }

    private boolean isOnline() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        Network network = cm.getActiveNetwork();
        if (network == null) return false;

        // Require both INTERNET and VALIDATED.
        NetworkCapabilities caps = cm.getNetworkCapabilities(network);
        // VALIDATED requires the system's connectivity check to have passed, so a network that has
        // not passed it counts as offline.
        return caps != null
            && caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            && caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
    }
}
