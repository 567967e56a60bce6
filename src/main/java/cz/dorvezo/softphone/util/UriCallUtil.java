/*
 * Tracks a call started from a URI so the home screen can be sent to the background once that call
 * ends. onUriCallAdded arms the tracker and subscribes it to call-repository changes. Each change
 * keeps it armed only while the sole live call carries URI_CALL_TAG; otherwise it disarms and
 * unsubscribes. handleHomeActivity moves the last HomeActivity task back when armed and no live
 * calls remain, then disarms.
 */
package cz.dorvezo.softphone.util;

import cz.dorvezo.app.Activity;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.event.CallEvent;
import cz.dorvezo.libsoftphone.support.Listeners;
import cz.dorvezo.softphone.app.HomeActivity;
import cz.dorvezo.softphone.app.SoftphoneApplication;

import java.util.concurrent.atomic.AtomicReference;

public class UriCallUtil implements Listeners.OnCallRepositoryChanged {

    public static final String URI_CALL_TAG = "uri_call_tag";

    private static final AtomicReference<Object> sInstance = new AtomicReference<>();

    private boolean mActive = false;

    public static UriCallUtil instance() {
        Object utilRef = sInstance.get();
        // Double-checked locking: the second read inside the lock stops two threads from each
        // creating an instance. If create yields null, the holder itself is stored, so later calls
        // return null without retrying.
        if(utilRef == null)
            synchronized (sInstance) {
                utilRef = sInstance.get();
                if(utilRef == null) {
                    utilRef = UriCallUtil.create();
                    if(utilRef == null)
                        utilRef = sInstance;
                    sInstance.set(utilRef);
                }
            }
        return utilRef == sInstance ? null : (UriCallUtil)utilRef;
    }

    private static UriCallUtil create() {
        return new UriCallUtil();
    }

    private UriCallUtil() {
    }

    public void onUriCallAdded(){
        mActive = true;
        SoftphoneApplication.listeners.register(this);
    }

    public void handleHomeActivity(){
        if(Instance.Calls.getNonTerminalCount() == 0) {
            Activity activity = Activity.getLast(HomeActivity.class);
            if(activity != null && mActive)
                activity.moveTaskToBack(true);
        }
        if(mActive)
            reset();
    }

    @Override
    public void onCallRepositoryChanged(){
        if(mActive) {
            // Tracking continues only with exactly one live call whose first conference's first
            // call has the URI tag; zero calls, two calls or an untagged call all fall through to
            // reset.
            if(Instance.Calls.getNonTerminalCount() == 1) {
                String conferences[] = Instance.Calls.Conferences.list();
                if(conferences.length > 0){
                    CallEvent[] calls = Instance.Calls.Conferences.getCalls(conferences[0]);
                    if(calls.length > 0){
                        CallEvent call = calls[0];
                        if(call.transients.containsKey(URI_CALL_TAG))
                            return;
                    }
                }
            }
            reset();
        }
    }

    private void reset(){
        mActive = false;
        SoftphoneApplication.listeners.unregister(this);
    }
}
