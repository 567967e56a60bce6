package cz.dorvezo.softphone.content.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.softphone.app.SoftphoneApplication;
import cz.dorvezo.softphone.call.CallUtil;

/**
 * Puts the running SIP calls on hold when a GSM call is answered, unless this app is the
 * device's call app.
 */
public class IncomingGsmCallReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // Only the off-hook state acts, so ringing alone holds nothing. With no non-terminal SIP
        // call there is nothing to hold.
        if (!TelephonyManager.EXTRA_STATE_OFFHOOK.equals(intent.getStringExtra(TelephonyManager.EXTRA_STATE))
            || AndroidUtil.isCallApp() || Instance.Calls.getNonTerminalCount() == 0)
            return;
        for (String conference : Instance.Calls.Conferences.list())
            CallUtil.holdConference(conference);
        // The notification comes after every conference has been put on hold.
        SoftphoneApplication.instance().showCallOnHoldNotification();
    }
}
