package cz.dorvezo.softphone.push;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.push.PushHandler;
import cz.dorvezo.softphone.app.SoftphoneApplication;

/**
 * Firebase instance ID service. Passes token refreshes on to
 * {@link FirebasePushHandler} when the application is running.
 */
public class FirebaseInstanceIdService extends com.google.firebase.iid.FirebaseInstanceIdService {
    @Override
    public void onTokenRefresh() {
        // Handling is deferred by 100 ms and goes through the main-thread handler; the refresh is
        // dropped silently if the app is not running or the push handler is not Firebase-based.
        AndroidUtil.handler.postDelayed(()->{
                if(SoftphoneApplication.isRunning())  {
                    PushHandler handler = SoftphoneApplication.instance().getPushHandler();
                    if(handler instanceof FirebasePushHandler) {
                        ((FirebasePushHandler)handler).onTokenRefresh();
                    }
                }
        }, 100);
    }

}
