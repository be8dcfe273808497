// Stand-in for the Firebase client's FirebaseApp (com.google.firebase:firebase-common): the real
// SDK needs Google Play services and Google's servers, which this machine lacks.
package com.google.firebase;

import android.content.Context;

import java.util.Collections;
import java.util.List;

/**
 * The default Firebase app of this process. One Application object stands for one process here
 * (Robolectric gives each test a new one), so an app made for an earlier Application is gone.
 */
public final class FirebaseApp {

    private static FirebaseApp defaultApp;

    private final Context context;
    private final FirebaseOptions options;

    private FirebaseApp(Context context, FirebaseOptions options) {
        this.context = context;
        this.options = options;
    }

    public static synchronized List<FirebaseApp> getApps(Context ctx) {
        // The Firebase SDK lists every app in the process whatever context is passed; this stub
        // returns at most the default app, and only for the application context that made it.
        FirebaseApp app = current(ctx.getApplicationContext());
        return app == null ? Collections.emptyList() : Collections.singletonList(app);
    }

    public static synchronized FirebaseApp initializeApp(Context ctx, FirebaseOptions options) {
        Context appContext = ctx.getApplicationContext();
        if (current(appContext) != null) {
            throw new IllegalStateException("FirebaseApp [DEFAULT] already exists");
        }
        defaultApp = new FirebaseApp(appContext, options);
        return defaultApp;
    }

    /** The default app; IllegalStateException while none was initialised. */
    public static synchronized FirebaseApp getInstance() {
        if (defaultApp == null) {
            throw new IllegalStateException("Default FirebaseApp is not initialized in this process");
        }
        return defaultApp;
    }

    private static FirebaseApp current(Context appContext) {
        return defaultApp != null && defaultApp.context == appContext ? defaultApp : null;
    }

    public Context getApplicationContext() {
        return context;
    }

    public FirebaseOptions getOptions() {
        return options;
    }
}
