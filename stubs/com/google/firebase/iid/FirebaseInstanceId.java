/*
 * STAND-IN for Firebase's FirebaseInstanceId (Firebase is not served here): the push token of
 * this app instance, made here instead of by Firebase's servers.
 */
package com.google.firebase.iid;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.google.firebase.FirebaseApp;

import java.util.UUID;

public class FirebaseInstanceId {

    private static final FirebaseInstanceId sInstance = new FirebaseInstanceId();

    @Nullable
    private String mToken;

    @NonNull
    public static FirebaseInstanceId getInstance() {
        return sInstance;
    }

    /**
     * @return The token, or null while no FirebaseApp is initialised.
     */
    @Nullable
    public String getToken() {
        // Made at once here; Firebase fetches tokens asynchronously.
        if (mToken == null && !FirebaseApp.getApps(null).isEmpty())
            mToken = UUID.randomUUID().toString();
        return mToken;
    }
}
