package com.brinovan.app;

import android.app.Application;

/**
 * Creates the notification channels at process start and initialises
 * Firebase from the cached config. Never throws.
 */
public class BrinoVanApp extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        try {
            // Channels come first, so an early message has one. Firebase starts from the cache
            // only; no network call at process start.
            PushCore.ensureChannel(this);
            PushCore.initFromCache(this);
        } catch (Throwable ignored) {
            // Push is optional; the app still runs.
        }
    }
}
