package cz.dorvezo.softphone.push;

import com.google.firebase.iid.FirebaseInstanceId;

import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.push.PushHandler;

/**
 * Push through Firebase Cloud Messaging: the app's token is handed to the library, whose
 * provider sends the pushes to it.
 */
public class FirebasePushHandler implements PushHandler {

    /**
     * Once set, this never goes back to false for this handler.
     */
    private boolean mRegistered;

    @Override
    public void register() {
        final String token = FirebaseInstanceId.getInstance().getToken();
        // Firebase gives a null token until it has issued one. Nothing is registered then and
        // mRegistered stays false, so a later onTokenRefresh does the registration.
        if (token != null) {
            Instance.Notifications.Push.register(token);
            mRegistered = true;
        }
    }

    @Override
    public boolean isRegistered() {
        return mRegistered;
    }

    /**
     * Firebase changed the token: the new one is registered.
     */
    public void onTokenRefresh() {
        register();
    }
}
