/*
 * Stand-in for Firebase's FirebaseApp (com.google.firebase), which is not served here.
 * It keeps the application context and options that the app hands in, for the other stand-ins.
 * Each initializeApp starts a fresh app, as a new process would: the stand-ins made for an earlier
 * app (database, accounts, storage) are dropped when they are next asked for.
 */
package com.google.firebase;

import android.content.Context;

public class FirebaseApp {

    private static FirebaseApp current;

    private final Context applicationContext;
    private final FirebaseOptions options;
    private final String name;

    private FirebaseApp(Context applicationContext, FirebaseOptions options, String name) {
        this.applicationContext = applicationContext;
        this.options = options;
        this.name = name;
    }

    public static FirebaseApp initializeApp(Context context, FirebaseOptions options, String name) {
        // The library throws for a name already in use; this stub replaces the current app.
        current = new FirebaseApp(context.getApplicationContext(), options, name);
        return current;
    }

    /** The app initialised last. */
    public static FirebaseApp getInstance() {
        // The library looks up the default-named app instead.
        if (current == null) {
            throw new IllegalStateException("FirebaseApp is not initialized in this process");
        }
        return current;
    }

    public Context getApplicationContext() {
        return applicationContext;
    }

    public FirebaseOptions getOptions() {
        return options;
    }

    public String getName() {
        return name;
    }
}
