// Stand-in for Firebase's FirebaseApp: Google's push service cannot be reached from here, so there
// is nothing to start; FirebaseMessaging keeps its state by itself.
package com.google.firebase;

import android.content.Context;

public class FirebaseApp {

    private static FirebaseApp defaultApp;

    private FirebaseApp() {
    }

    /** Starts the default app, or returns it if it is already started. */
    public static synchronized FirebaseApp initializeApp(Context context) {
        if (defaultApp == null) {
            defaultApp = new FirebaseApp();
        }
        return defaultApp;
    }
}
