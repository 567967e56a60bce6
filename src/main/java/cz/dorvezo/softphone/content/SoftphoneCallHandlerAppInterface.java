/*
 * Supplies the softphone's own pieces to the shared call handler: which activities show a call and
 * its action-sheet settings, how to open a message thread to a call's remote party, and a GSM dial
 * that first tells the outgoing-call receiver to let the next native call through.
 */
package cz.dorvezo.softphone.content;

import android.content.Intent;
import android.support.annotation.NonNull;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.app.Activity;
import cz.dorvezo.app.Application;
import cz.dorvezo.content.CallActionSheetConfigDialogActivity;
import cz.dorvezo.content.CallHandlerAppInterface;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.event.CallEvent;
import cz.dorvezo.libsoftphone.event.EventStream;
import cz.dorvezo.libsoftphone.event.MessageEvent;
import cz.dorvezo.libsoftphone.event.StreamParty;
import cz.dorvezo.softphone.app.SoftphoneActivity;
import cz.dorvezo.softphone.call.CallActivity;
import cz.dorvezo.softphone.content.receiver.OutgoingCallReceiver;
import cz.dorvezo.softphone.message.MessageDetailActivity;

public class SoftphoneCallHandlerAppInterface extends CallHandlerAppInterface {
	@Override
	public boolean composeMessage(@NonNull MessageEvent message) {
		return false;
	}

	@Override
	public void composeMessageTo(@NonNull CallEvent call) {
        // The party is built from the remote user's transport URI and matched to the default
        // account, so the thread is the one between that account and the caller.
        StreamParty streamParty = new StreamParty();
        streamParty.currentTransportUri = call.getRemoteUser().getTransportUri();
        streamParty.match(Instance.Registration.getDefaultAccountId());
        Application.instance().startActivity(new Intent(AndroidUtil.getContext(), MessageDetailActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK).putExtra(SoftphoneActivity.EXTRA_STREAM_KEY, EventStream.getSingle(streamParty, true).key).putExtra(SoftphoneActivity.EXTRA_SHOW_KEYBOARD, true));
	}

	@NonNull
	@Override
	protected Class<? extends Activity> getCallActivity() {
		return CallActivity.class;
	}

	@Override
	protected Class<? extends CallActionSheetConfigDialogActivity> getCallActionSheetConfigDialogActivity() {
		return SoftphonCallActionSheetConfigDialogActivity.class;
	}

	@Override
	protected boolean doDialGsm(String number) {
		// Without this flag the receiver could intercept the GSM call placed here and send it back
		// into the softphone.
		OutgoingCallReceiver.sendIgnoreNextCallBroadcast();
		return super.doDialGsm(number);
	}
}
