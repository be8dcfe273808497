/*
 * A Capacitor plugin that lets the web app set or clear FLAG_SECURE on the activity window. This
 * flag blocks screenshots and screen recording. Every page start clears the flag, so a page that
 * needs it must call setSecure after each load. Window changes run on the UI thread, and errors
 * there are ignored.
 */
package com.brinovan.app;

import android.app.Activity;
import android.view.WindowManager;
import android.webkit.WebView;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.WebViewListener;
import com.getcapacitor.annotation.CapacitorPlugin;

/**
 * FLAG_SECURE toggle. Contract: { supported, enabled }.
 */
@CapacitorPlugin(name = "BrinoVanSecure")
public class SecurePlugin extends Plugin {

    @Override
    public void load() {
        // Every new page starts unsecured until the web app asks again.
        WebViewListener listener = new WebViewListener() {
            @Override
            public void onPageStarted(WebView webView) {
                // Clears protection on navigation, so it does not carry over to the next page.
                apply(false);
            }
        };
        // Added once the Bridge is built, as the Bridge then takes its builder's listener list.
        getBridge().executeOnMainThread(() -> getBridge().addWebViewListener(listener));
    }

    private void apply(boolean enabled) {
        Activity act = getActivity();
        // With no activity the window is not changed, but setSecure still resolves with the
        // requested value.
        if (act == null) return;
        // Window flags must be changed on the UI thread, while plugin calls can arrive on another
        // thread.
        act.runOnUiThread(() -> {
            try {
                if (enabled) {
                    act.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
                } else {
                    act.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
                }
            } catch (Throwable ignored) { }
        });
    }

    @PluginMethod
    public void setSecure(PluginCall call) {
        // A missing or null "enabled" counts as false, which clears the flag.
        boolean enabled = Boolean.TRUE.equals(call.getBoolean("enabled", false));
        apply(enabled);
        JSObject o = new JSObject();
        o.put("enabled", enabled);
        call.resolve(o);
    }

    @PluginMethod
    public void isSupported(PluginCall call) {
        JSObject o = new JSObject();
        // Always reports true, whatever the device.
        o.put("supported", true);
        call.resolve(o);
    }
}
