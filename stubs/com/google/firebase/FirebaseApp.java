/*
 * STAND-IN for Firebase's FirebaseApp (Firebase is not served here): the apps initialised in
 * this process. Nothing in the application initialises one, so push falls back to the dummy
 * handler; a test may initialise one.
 */
package com.google.firebase;

import android.content.Context;
import android.support.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;

public class FirebaseApp {

    private static final List<FirebaseApp> sApps = new ArrayList<>();

    private FirebaseApp() {
    }

    /**
     * Initialises the default app of the process.
     */
    @NonNull
    public static FirebaseApp initializeApp(@NonNull Context context) {
        // Firebase gives null without default options; never here.
        if (sApps.isEmpty())
            sApps.add(new FirebaseApp());
        return sApps.get(0);
    }

    @NonNull
    public static List<FirebaseApp> getApps(@NonNull Context context) {
        return new ArrayList<>(sApps);
    }
}
