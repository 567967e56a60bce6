/*
 * Carries out the buttons of call notifications. It reads the call id from the "event_id" long
 * extra and does nothing if no call matches or the intent has no action. Decline rejects the call.
 * Either answer action answers it and opens the call screen, with video only for the video action.
 * Hang up ends every call in every conference.
 */
package cz.dorvezo.softphone.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.event.CallEvent;
import cz.dorvezo.softphone.call.CallActivity;
import cz.dorvezo.softphone.call.CallUtil;

/**
 * Carries out the actions of the call notifications on the call given by "event_id".
 */
public class NotificationBroadcastReceiver extends BroadcastReceiver {

    public static final String ACTION_DECLINE = "cz.dorvezo.gui.ACTION_DECLINE_INCOMING_CALL";
    public static final String ACTION_ANSWER = "cz.dorvezo.gui.ACTION_ANSWER_VOICE_INCOMING_CALL";
    public static final String ACTION_ANSWER_VIDEO = "cz.dorvezo.gui.ACTION_ANSWER_VOICE_INCOMING_CALL_VIDEO";
    public static final String ACTION_HANG_UP = "cz.dorvezo.gui.ACTION_HANG_UP_ONGOING_CALL";

    @Override
    public void onReceive(Context context, Intent intent) {
        // Missing extras read as 0; when getCallById returns no call, the broadcast is ignored.
        final long eventId = intent.getLongExtra(SoftphoneActivity.EXTRA_EVENT_ID, 0);
        final CallEvent call = CallUtil.getCallById(eventId);
        if (call == null || intent.getAction() == null)
            return;
        switch (intent.getAction()) {
            case ACTION_DECLINE:
                Instance.Calls.reject(call);
                break;
            case ACTION_ANSWER:
            case ACTION_ANSWER_VIDEO:
                Instance.Calls.answer(call);
                // The receiver's context is not an activity, so the call screen needs
                // FLAG_ACTIVITY_NEW_TASK to start. EXTRA_VIDEO is true only for
                // ACTION_ANSWER_VIDEO.
                context.startActivity(new Intent(context, CallActivity.class)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        .putExtra(SoftphoneActivity.EXTRA_EVENT_ID, eventId)
                        .putExtra(CallActivity.EXTRA_VIDEO, ACTION_ANSWER_VIDEO.equals(intent.getAction())));
                break;
            case ACTION_HANG_UP:
                // The action reads "hang up all" while several conferences run.
                for (String conference : Instance.Calls.Conferences.list()) {
                    for (CallEvent running : Instance.Calls.Conferences.getCalls(conference))
                        Instance.Calls.hangup(running);
                }
                break;
        }
    }
}
