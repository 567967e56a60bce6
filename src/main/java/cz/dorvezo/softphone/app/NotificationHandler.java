/*
 * Builds and posts Android notifications for call states, incoming messages, registration status,
 * pushed missed-call text and automatic hold, and cancels them by fixed IDs. Call and message
 * events enter through the dispatching doNotification, which routes each event to a builder for
 * its kind. Each builder gathers the title, text, icons, actions and intent, then calls
 * showNotification, which assembles a NotificationCompat builder and posts under an ID constant,
 * so a later post with the same ID replaces the earlier one. The message and missed-call builders
 * first rescan event history through getUnreadMessagesCount or getUnreadMissedCallCount, which
 * refill the shared unread lists and counters that the builders then read. Terminal call states
 * cancel the call notifications and re-post one for any other call still alive.
 */
package cz.dorvezo.softphone.app;

import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.DrawableRes;
import android.support.annotation.NonNull;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.app.Activity;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.data.Call;
import cz.dorvezo.libsoftphone.event.CallEvent;
import cz.dorvezo.libsoftphone.event.Event;
import cz.dorvezo.libsoftphone.event.EventStream;
import cz.dorvezo.libsoftphone.event.MessageEvent;
import cz.dorvezo.libsoftphone.event.StreamParty;
import cz.dorvezo.libsoftphone.event.history.EventFetchResult;
import cz.dorvezo.libsoftphone.event.history.EventQuery;
import cz.dorvezo.libsoftphone.event.history.StreamFetchResult;
import cz.dorvezo.libsoftphone.event.history.StreamQuery;
import cz.dorvezo.softphone.call.CallActivity;
import cz.dorvezo.softphone.graphics.drawable.ContactDrawable;
import cz.dorvezo.softphone.graphics.drawable.DrawableUtil;
import cz.dorvezo.softphone.message.MessageDetailActivity;
import cz.dorvezo.softphone.message.MessageUtil;
import cz.dorvezo.util.Types;
import cz.dorvezo.util.Units;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.List;

public class NotificationHandler {

    /**
     * Set by getUnreadMessagesCount: true when every unread message comes from the same remote
     * address. It gates the quick-reply action and the stream-key extra on the message intent.
     */
    private boolean mIsOnlyOneConversationUnread;
    /**
     * Unread incoming messages across all streams. getUnreadMessagesCount refills it, and the
     * message notification lists it one line per message in its inbox style.
     */
    private List<MessageEvent> mUnreadMessageList;
    /**
     * Unread missed calls from the call history stream. getUnreadMissedCallCount refills it, and
     * the missed-call notification lists it as inbox lines when there is more than one.
     */
    private List<CallEvent> mUnreadMissedCallList;
    /**
     * Number of streams holding at least one unread message. Above 1, the message notification
     * switches to the app name as title and a summary text.
     */
    private int mConversationCount;
    private CallEvent mCallEvent;
    /**
     * Set by getUnreadMissedCallCount to 1 if any unread missed call was found, else 0. It is read
     * when choosing the caller photo and the stream-key extra.
     */
    private int mCallerCount;
    private Uri mDummySoundUri;

    {
        // Resource URI inside the app package, passed only as the sound of the on-hold
        // notification, so showNotification uses it instead of the default sound.
        mDummySoundUri = Uri.parse("android.resource://"+AndroidUtil.getContext().getPackageName()+"/empty.wav");
    }

    private NotificationManager mNotificationManager = (NotificationManager) AndroidUtil.getSystemService(Context.NOTIFICATION_SERVICE);

    public NotificationHandler() {
        // Clears every notification this app has posted, so nothing is left over while the unread
        // lists start out empty.
        mNotificationManager.cancelAll();
        mUnreadMessageList = new ArrayList<MessageEvent>();
        mUnreadMissedCallList = new ArrayList<CallEvent>();
    }

    /**
     * Routes by runtime type. An event that is neither a call nor a message is ignored, and state
     * matters only for calls.
     */
    public void doNotification(Event event, Call.State state){

        if (event instanceof CallEvent){
            doNotification((CallEvent) event, state);
        } else if (event instanceof MessageEvent){
            doNotification((MessageEvent) event);
        }
    }


    public void doNotification(MessageEvent event) {

        // getUnreadMessagesCount rescans history and fills the lists and counters that the later
        // doNotification overloads read, so it must run before them.
        String address = event.getStream().getStreamParty(0).currentTransportUri;
        int unreadMessages = getUnreadMessagesCount(address);

        // The auto-hide path is taken only when the top activity is an active
        // MessageDetailActivity whose stream key equals this event's stream key.
        Activity top = Activity.getLast();
        if (top != null &&
                top.getState() == Instance.State.Active &&
                top instanceof MessageDetailActivity &&
                ((MessageDetailActivity)top).getEventStream() != null &&
                ((MessageDetailActivity)top).getEventStream().key.equals(event.getStream().key)) {

            // conversation is already open: show briefly, then cancel after a delay
            doNotification(event, unreadMessages, ID_MESSAGE_AUTOHIDE);
            // The auto-hide ID differs from ID_MESSAGE, so the brief notification neither replaces
            // nor cancels a regular message notification already shown.
            AndroidUtil.handler.postDelayed(() ->
                    mNotificationManager.cancel(ID_MESSAGE_AUTOHIDE), 1500);
            return;
        }
        doNotification(event, unreadMessages);
    }


    public void doNotification(CallEvent event, Call.State state) {

        Context context = AndroidUtil.getContext();

        // Trying and Established both post under this ID, so the Established notification replaces
        // the Trying one.
        int notificationId = ID_CALL_IN_PROGRESS;
        String title = context.getString(R.string.app_name);
        String message = "", tickerText = "";
        String category = null;
        ArrayList<NotificationCompat.Action> actions = null;
        NotificationCompat.Style style = null;
        boolean showNotification = false;
        PendingIntent fullScreenPendingIntent = null;

        int icon = R.drawable.ic_notification_call;
        Bitmap largeIcon = AndroidUtil.getBitmap(R.drawable.icon_notification);
        boolean isOngoing = true;
        boolean isAutoCancel = false;
        int priority = NotificationCompat.PRIORITY_DEFAULT;

        // uri starts as the remote transport URI. It is swapped for the display name when a known
        // contact's photo is used.
        StreamParty streamParty = event.getRemoteUser().toStreamParty();
        Intent intent;
        String uri = streamParty.currentTransportUri;
        Class<?> contextClass = CallActivity.class;
        String mainAction = Intent.ACTION_MAIN;
        Bundle bundle = new Bundle();

        // Each case only sets the local fields. The notification is posted after the switch, and
        // only if showNotification was set.
        switch (state) {
            case Trying:
                message = context.getString(R.string.outgoing_call);
                showNotification = true;
                tickerText = message;
                isOngoing = true;

                actions = new ArrayList<>();
                // The hang-up broadcast carries this call's event id.
                actions.add(createHangupAction(context, event.getEventId()));
                
                break;
            case Established:
                message = context.getString(R.string.call_in_progress);
                showNotification = true;
                tickerText = message;
                isOngoing = true;
                isAutoCancel = true;

                actions = new ArrayList<>();
                actions.add(createHangupAction(context, event.getEventId()));

                // The call is now connected, so any ringing notification is removed.
                cancelNotification(ID_CALL_INCOMING);

                break;
            case IncomingRinging:
                message = context.getString(R.string.incoming_call);
                showNotification = true;
                tickerText = message;
                // Incoming calls use their own ID, so a ringing notification can coexist with an
                // in-progress one.
                notificationId = ID_CALL_INCOMING;
                Intent fullScreenIntent = new Intent();
                isAutoCancel = true;


                final long eventId = event.getEventId();

                actions = new ArrayList<>();

                // With video offered there are three actions (answer with video, answer audio
                // only, dismiss); otherwise there are two (answer, dismiss).
                if (Instance.Calls.offersIncomingVideo(event)) {
                    actions.add(createAnswerVideoAction(context, eventId));
                    actions.add(createAnswerNoVideoAction(context, eventId));
                } else {
                    actions.add(createAnswerAction(context, eventId));
                }

                actions.add(createDismissAction(context, eventId));

                // High priority plus the call category marks this as an incoming call notification
                // to the system.
                priority = NotificationCompat.PRIORITY_HIGH;
                category = NotificationCompat.CATEGORY_CALL;

                if (fullScreenIntent != null) {
                    KeyguardManager km =
                            (KeyguardManager) context.getSystemService(
                                    Context.KEYGUARD_SERVICE);

                    if (!km.inKeyguardRestrictedInputMode()) {
                        // full-screen intent only while the keyguard is not active
                        fullScreenIntent = new Intent(context, CallActivity.class);
                        bundle = new Bundle();
                        // Uses the same "event_id" key as SoftphoneActivity.EXTRA_EVENT_ID and the
                        // action broadcasts.
                        bundle.putLong("event_id", eventId);
                        fullScreenIntent.putExtras(bundle);

                        // With request code 0 and FLAG_UPDATE_CURRENT, one PendingIntent is reused
                        // for this activity, and its extras are replaced with the newest event id.
                        fullScreenPendingIntent = PendingIntent.getActivity(context, 0, fullScreenIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK), PendingIntent.FLAG_UPDATE_CURRENT);
                    }
                }
                break;
            case IncomingMissed:
                // Refills mUnreadMissedCallList and mCallerCount before they are read below.
                int missedCalls = getUnreadMissedCallCount();

                if (missedCalls > 0) {
                    showNotification = true;
                    isAutoCancel = true;
                    icon = R.drawable.ic_notification_call_missed;
                    notificationId = ID_MISSED_CALL;
                    // Example: with 3 unread missed calls, the title and text both use the plural
                    // string for 3, and the inbox style lists three addresses. With 1, the text is
                    // that caller's address.
                    title = AndroidUtil.getString(R.plurals.lbl_missed_calls, missedCalls);
                    tickerText = context.getString(R.string.lbl_missed_call_msg, MessageUtil.getEventAddress(event));
                    
                    if(missedCalls > 1) {
                    	message = AndroidUtil.getString(R.plurals.lbl_missed_calls, missedCalls);
                    } else {
                    	message = MessageUtil.getEventAddress(event);
                    }

                    if (missedCalls > 1) {

                        NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();

                        for (CallEvent e : mUnreadMissedCallList) {
                            final String address = MessageUtil.getEventAddress(e);
                            inboxStyle.addLine(address);
                        }

                        style = inboxStyle;
                    }
                    
                    cancelNotification(ID_CALL_INCOMING);

                    // Tapping opens HomeActivity with the missed-call action rather than
                    // CallActivity.
                    contextClass = HomeActivity.class;
                    mainAction = "cz.dorvezo.softphone.MISSED_CALL";
                    
                    isOngoing = false;

                    // display caller photo, if he is known contact and there is only one person missed the call
                    if(streamParty.contactId != null && mCallerCount == 1){
                    	largeIcon = DrawableUtil.getContactPhoto(largeIcon, streamParty.contactId);
                    	uri = streamParty.displayName;
                    }
                }
                // fall through: the missed call has ended as well
            case Terminated:
            case IncomingRejected:
            case Error:
            case Unauthorized:
            case IncomingForwarded:
            case IncomingAnsweredElsewhere:
                // These cases clear both call notifications, then let tryNotifyOtherCall re-post
                // one for a call still alive. For a missed call this runs before the missed-call
                // notification itself is posted below.
                cancelNotification(ID_CALL_IN_PROGRESS);
                cancelNotification(ID_CALL_INCOMING);
                tryNotifyOtherCall();
                break;
                

        }

        // States without a case above, and a missed call with no unread missed calls in history,
        // stop here.
        if (!showNotification) return;

		// The final large icon is built at 40dp from the contact id, uri and generic URI. For a
		// missed call from a known contact, it starts from the contact photo.
		largeIcon = ContactDrawable.getNotificationBitmap(largeIcon, AndroidUtil.getResources(), streamParty.contactId, uri, streamParty.genericUri, Units.dp(40));
		
		intent = new Intent(context, contextClass)
				.setAction(mainAction)
				.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        // The stream key is left out only for a missed-call notification when mCallerCount is not
        // 1. The event id is always attached.
        if (mCallerCount == 1 || state != Call.State.IncomingMissed)
            intent.putExtra(SoftphoneActivity.EXTRA_STREAM_KEY, event.getStreamKey());
        intent.putExtra(SoftphoneActivity.EXTRA_EVENT_ID, event.getEventId());

		// Call notifications pass no sound and defaults 0, so showNotification enables none of the
		// default sound, vibration or lights.
		Uri sound = null;
		showNotification(intent, title, message, tickerText, style, actions, 0, sound, notificationId, largeIcon, icon, isOngoing, isAutoCancel, priority, fullScreenPendingIntent, category);
	}

	private void tryNotifyOtherCall() {
		// Nothing is re-posted when no call is in a non-terminal state.
		int unterminatedCallsCount = Instance.Calls.getNonTerminalCount();
		if( unterminatedCallsCount > 0 ){
			CallEvent established = null;
			CallEvent trying = null;
			// Only the first call of each conference decides that conference's state. Every
			// ringing conference is posted immediately under ID_CALL_INCOMING, so the last one
			// found stays shown. For trying and established calls, the last conference seen is
			// kept.
			for(String key: Instance.Calls.Conferences.list()){
				CallEvent[] calls = Instance.Calls.Conferences.getCalls(key);
				if (calls.length == 0) continue;
				Call.State state = Instance.Calls.getState(calls[0]);
				// A conference whose first call is terminal is skipped.
				if (state.isTerminal()){
					continue;
				}
				if (state == Call.State.IncomingRinging){
					doNotification(calls[0], state);
				} else if (state == Call.State.Established){
					established = calls[0];
				} else if (state == Call.State.Trying){
					trying = calls[0];
				}
			}
			// A trying call wins over an established one, and both use ID_CALL_IN_PROGRESS, so at
			// most one is posted. The recursion ends because these states never call
			// tryNotifyOtherCall.
			if (trying != null){
				doNotification(trying, Call.State.Trying);
			} else if (established != null){
				doNotification(established, Call.State.Established);
			}

		}
	}

	/**
	 * Posts an ongoing, non-auto-cancel notification under ID_REGISTRATION that opens
	 * HomeActivity; cancelRunningNotifications removes it.
	 */
	public void doNotification(@NonNull String message, @DrawableRes int icon) {
		Intent intent = new Intent(AndroidUtil.getContext(), HomeActivity.class)
                .setAction(Intent.ACTION_MAIN)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        Bitmap largeIcon = AndroidUtil.getBitmap(R.drawable.icon_notification);
        largeIcon = ContactDrawable.getNotificationBitmap(largeIcon, AndroidUtil.getResources(), null, "", "", Units.dp(40));

	    String title = AndroidUtil.getString(R.string.app_name);
		showNotification(intent, title, message, message, null, null, 0, null, ID_REGISTRATION, largeIcon, icon, true, false, 0, null, null);
	}

    private void doNotification(MessageEvent event, int count) {
        doNotification(event, count, ID_MESSAGE);
    }

    private void doNotification(MessageEvent event, int count, int notificationId) {

	    // Streams notify by default. A "notify" attribute that converts to false suppresses the
	    // notification entirely, including the auto-hide one.
	    boolean showNotification = Types.toBool(event.getStream().getAttribute("notify"), true);

        if (!showNotification)
            return;

	    Context context = AndroidUtil.getContext();
        Bitmap largeIcon =  AndroidUtil.getBitmap(R.drawable.icon_notification);

        NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();
        
        String title, message;

        StreamParty streamParty = event.getRemoteUser(0).toStreamParty();
        String uri = streamParty.currentTransportUri;

        // Example: 3 unread messages in 2 conversations give the app name as title and
        // lbl_msg_conversation formatted with 3 and 2. Three in one conversation give the sender's
        // address and the messages plural for 3.
        if (mConversationCount > 1) {

	        title = AndroidUtil.getString(R.string.app_name);
	        message = AndroidUtil.getString(R.string.lbl_msg_conversation, count, mConversationCount);
        } else {
            
	        title = MessageUtil.getEventAddress(event);
            message = AndroidUtil.getString(R.plurals.messages, count);

            if(streamParty.contactId != null){
            	largeIcon = DrawableUtil.getContactPhoto(largeIcon, streamParty.contactId);
            	uri = streamParty.displayName;
            }
        }

        largeIcon = ContactDrawable.getNotificationBitmap(largeIcon, AndroidUtil.getResources(), streamParty.contactId, uri, streamParty.genericUri, Units.dp(40));

        // Each unread message from every stream becomes a line. The flag asks MessageUtil for the
        // multi-conversation form when more than one stream has unread messages.
        for (MessageEvent e : mUnreadMessageList) {
        	inboxStyle.addLine(MessageUtil.getMessage(e,  mConversationCount > 1));
        }

        inboxStyle.setSummaryText(message);

        Intent intent = new Intent(context, HomeActivity.class)
	            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                .setAction("cz.dorvezo.softphone.MESSAGE");

        ArrayList<NotificationCompat.Action> actions = null;
        // Quick reply and the stream key are added only for a single-conversation, non-auto-hide
        // notification. Otherwise tapping opens HomeActivity without a stream.
        if (mIsOnlyOneConversationUnread && notificationId != ID_MESSAGE_AUTOHIDE) {
            intent.putExtra(SoftphoneActivity.EXTRA_STREAM_KEY, event.getStreamKey());

            // create quick reply action
            Intent intentReply = new Intent(intent)
                    .putExtra(SoftphoneActivity.EXTRA_SHOW_KEYBOARD, 0);

            // The reply intent copies the open intent and adds the show-keyboard extra.
            PendingIntent replyIntent = PendingIntent.getActivity(AndroidUtil.getContext(), 0, intentReply, PendingIntent.FLAG_ONE_SHOT);

            NotificationCompat.Action replyAction = new NotificationCompat.Action(
                    R.drawable.ic_reply_white_24dp,
                    AndroidUtil.getString(R.string.reply), replyIntent);
            actions = new ArrayList<>();
            actions.add(replyAction);
        }

        // vibrate defaults to true. A null sound string leaves sound null, so the default sound
        // bit stays in the defaults.
        boolean vibrate = Types.toBool(event.getStream().getAttribute("vibrate"), true);
        Uri sound = null;
        String soundUri = Types.toString(event.getStream().getAttribute("notification"));
        if (soundUri == null) {
            sound = null;
        } else {
            sound = Uri.parse(soundUri);
        }

        // Message notifications pass -1 as defaults, which enables all system defaults unless a
        // custom sound clears DEFAULT_SOUND; the stream's "vibrate" off clears DEFAULT_VIBRATE.
        showNotification(intent, title, message, message, inboxStyle, actions, vibrate ? -1 : ~Notification.DEFAULT_VIBRATE, sound, notificationId, largeIcon, R.drawable.ic_notification_message, false, true, 0, null, null);
    }

    /**
     * Posts pushed missed-call text under ID_MISSED_CALL_PUSH, so it does not replace the
     * history-based missed-call notification.
     */
    public void doNotification(String message) {
        Intent intent = new Intent(AndroidUtil.getContext(), HomeActivity.class)
                .setAction("cz.dorvezo.softphone.MISSED_CALL")
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        Bitmap largeIcon = AndroidUtil.getBitmap(R.drawable.icon_notification);
        largeIcon = ContactDrawable.getNotificationBitmap(largeIcon, AndroidUtil.getResources(), null, "", "", Units.dp(40));

        String title = AndroidUtil.getString(R.string.app_name);
        showNotification(intent, title, message, message, null, null, 0, null, ID_MISSED_CALL_PUSH, largeIcon, R.drawable.ic_notification_call_missed, false, false, 0, null, null);
    }

    /**
     * High priority and not ongoing. Passing mDummySoundUri makes showNotification set that URI as
     * the sound and clear the default sound bit.
     */
    public void showCallOnHoldNotification() {
        Context context = AndroidUtil.getContext();
        Intent intent = new Intent(context, CallActivity.class)
                .setAction(Intent.ACTION_MAIN)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        Bitmap largeIcon = AndroidUtil.getBitmap(R.drawable.icon_notification);
        largeIcon = ContactDrawable.getNotificationBitmap(largeIcon, AndroidUtil.getResources(), null, "", "", Units.dp(40));

        String title = AndroidUtil.getString(R.string.app_name);
        String message = AndroidUtil.getString(R.string.on_hold_automatically);
        showNotification(intent, title, message, message, null, null, 0, mDummySoundUri, ID_CALL_PUT_ON_HOLD, largeIcon, R.drawable.ic_notification_call, false, false, NotificationCompat.PRIORITY_HIGH, null, null);
    }

	/**
	 * Source-retained marker annotation with no members, used to tag the defaults bit-mask
	 * parameter.
	 */
	@Retention(RetentionPolicy.SOURCE)
	public @interface Defaults {
	}

	@SuppressWarnings("deprecation")
	protected void showNotification(
	        Intent intent,
            String title,
            String message,
            String tickerText,
            NotificationCompat.Style style,
            ArrayList<NotificationCompat.Action> actions,
            @Defaults int defaults,
            Uri sound,
            int notificationId,
            Bitmap largeIcon,
            int icon,
            boolean isOngoing,
            boolean isAutoCancel,
            int priority,
            PendingIntent fullScreenPendingIntent,
            String category
    ){
		final Context context = AndroidUtil.getContext();

		// With request code 0 and FLAG_UPDATE_CURRENT, intents that match apart from extras share
		// one PendingIntent. Its extras become those of the latest post, even one made under
		// another notification ID.
		PendingIntent contentIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		NotificationCompat.Builder builder =
                new NotificationCompat.Builder(context)
                        .setContentIntent(contentIntent)
                        .setContentText(message)
                        .setContentTitle(title)
                        .setLargeIcon(largeIcon)
                        .setSmallIcon(icon)
                        .setTicker(tickerText)
                        .setPriority(priority);

        if( category != null )
            builder.setCategory(category);

		if (fullScreenPendingIntent != null) {
			builder.setFullScreenIntent(fullScreenPendingIntent, true);
		}

		if( isAutoCancel) builder.setAutoCancel( true );

		if(style != null) builder.setStyle(style);

		if(actions != null)
		    for (NotificationCompat.Action action: actions)
                builder.addAction(action);

        if( isOngoing) builder.setOngoing( true );

		// setVibrate(null) removes any explicit vibration pattern, so only the remaining default
		// bits decide vibration.
		if( sound != null ){
			builder.setSound( sound );
			defaults &= ~Notification.DEFAULT_SOUND;
			builder.setVibrate(null);
		}
		
		builder.setDefaults( defaults );

		final Notification notification = builder.build();

		// Posting with an ID already shown replaces that notification.
		mNotificationManager.notify(notificationId, notification);
	}

    // checks if there are any unread messages and updates the number of
    // unread conversations
    private int getUnreadMessagesCount(String address) {
        // Every stream is scanned, not only the stream of the new message.
        StreamFetchResult result = Instance.Events.fetch(new StreamQuery());

        // The list and counters are reset here, so they describe only the latest scan.
        mUnreadMessageList.clear();

        mConversationCount = 0;
        mIsOnlyOneConversationUnread = true;

        for (EventStream stream : result.streams) {
            EventQuery q = new EventQuery();
            q.streamKey = stream.key;
            // Incoming events only; MessageEvent limits the fetch to messages.
            q.directionMask = Event.DIRECTION_INCOMING;
            q.eventType = MessageEvent.class;
            EventFetchResult fetched = Instance.Events.fetch(q);
            boolean unreadFound = false;
            for (Event e : fetched.events) {
                // A message counts as unread when it is newer than its stream's last-seen
                // timestamp.
                if (e.getStream().getLastSeenTimestamp().value < e.getTimestamp().value) {
                    mUnreadMessageList.add((MessageEvent)e);
                    // With no address given, the first unread message's address becomes the
                    // reference. Example: reference A, with 2 unread from A and 1 from B, returns
                    // 3, sets mConversationCount to 2 and clears mIsOnlyOneConversationUnread.
                    if (TextUtils.isEmpty(address)) {
                        address = e.getStream().getStreamParty(0).currentTransportUri;
                    }

                    if (!address.equals(e.getStream().getStreamParty(0).currentTransportUri)) {
                        mIsOnlyOneConversationUnread = false;
                    }

                    unreadFound = true;


                }
            }

            // Counts streams, not messages.
            if(unreadFound){
                mConversationCount++;
            }

        }

		return mUnreadMessageList.size();
	}

    public void cancelNotification(int id) {
        mNotificationManager.cancel(id);
    }

    /**
     * Removes only the registration and in-progress notifications. Incoming, missed-call, message
     * and hold notifications stay.
     */
    public void cancelRunningNotifications() {
        mNotificationManager.cancel(ID_REGISTRATION);
        mNotificationManager.cancel(ID_CALL_IN_PROGRESS);
    }

    public void cancelAllNotifications() {
        mNotificationManager.cancelAll();
    }

	/**
	 * Scans the legacy call history stream for unread missed calls. It resets and refills
	 * mUnreadMissedCallList, mCallEvent (the first such event) and mCallerCount.
	 */
	private int getUnreadMissedCallCount() {

		boolean unreadFound = false;

		mUnreadMissedCallList.clear();
        mCallEvent = null;
        mCallerCount = 0;

		EventStream stream = EventStream.load(StreamQuery.legacyCallHistoryStreamKey());

		EventQuery q = new EventQuery();
		q.streamKey = StreamQuery.legacyCallHistoryStreamKey();
		q.directionMask = Event.DIRECTION_INCOMING;
		q.eventType = CallEvent.class;
		EventFetchResult fetched = Instance.Events.fetch(q);

		for (Event e : fetched.events) {
            final CallEvent callEvent = (CallEvent) e;
            // Both conditions must hold. Example: last seen at 100 with missed calls at 90, 120
            // and 150 gives two list entries, returns 2 and sets mCallerCount to 1.
            if (stream.getLastSeenTimestamp().value < e.getTimestamp().value
					&& callEvent.getResult() == CallEvent.RESULT_MISSED) {

                mUnreadMissedCallList.add(callEvent);
				unreadFound = true;
                if (mCallEvent == null) {
                    mCallEvent = callEvent; // get the first missed call
                }
            }
		}

        if(unreadFound){
            mCallerCount++;
        }

		return mUnreadMissedCallList.size();
	}


    /**
     * Creates a broadcast for a call notification action, carrying the call event id.
     */
    private static PendingIntent createCallNotificationPendingIntent(Context context, String action, long callEventId){

        // The action string tells answer, decline and hang-up apart, so each gets its own
        // PendingIntent. Repeating an action with request code 0 and FLAG_UPDATE_CURRENT reuses
        // one PendingIntent and overwrites event_id with the newest value.
        Intent intent = new Intent(action, null, context, NotificationBroadcastReceiver.class );

        Bundle extras = new Bundle();
        extras.putLong("event_id", callEventId);
        intent.putExtras(extras);

        return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }
    
    private NotificationCompat.Action createDismissAction (Context context, long callEventId){
        PendingIntent dismissAction = createCallNotificationPendingIntent(context, "cz.dorvezo.gui.ACTION_DECLINE_INCOMING_CALL", callEventId);
        return new NotificationCompat.Action(
                R.drawable.ic_call_end_black_24dp,
                AndroidUtil.getString(R.string.dismiss), dismissAction);
    }

    private NotificationCompat.Action createAnswerAction (Context context, long callEventId){
        PendingIntent answerAction = createCallNotificationPendingIntent(context, "cz.dorvezo.gui.ACTION_ANSWER_VOICE_INCOMING_CALL", callEventId);
        return new NotificationCompat.Action(
                R.drawable.ic_call_black_24dp,
                AndroidUtil.getString(R.string.answer), answerAction );
    }

    private NotificationCompat.Action createAnswerVideoAction(Context context, long callEventId){
        PendingIntent answerVideoAction = createCallNotificationPendingIntent(context, "cz.dorvezo.gui.ACTION_ANSWER_VOICE_INCOMING_CALL_VIDEO", callEventId);
        return new NotificationCompat.Action(
                R.drawable.ic_videocam_black_24dp,
                AndroidUtil.getString(R.string.lbl_answer_video_short), answerVideoAction );
    }

    private NotificationCompat.Action createAnswerNoVideoAction(Context context, long callEventId){
        // Shares the voice-answer action string with createAnswerAction and differs only in icon
        // and label.
        PendingIntent answerAction = createCallNotificationPendingIntent(context, "cz.dorvezo.gui.ACTION_ANSWER_VOICE_INCOMING_CALL", callEventId);
        return new NotificationCompat.Action(
                R.drawable.ic_videocam_off_black,
                AndroidUtil.getString(R.string.lbl_answer_audio_short), answerAction );
    }

    private NotificationCompat.Action createHangupAction (Context context, long callEventId){
        PendingIntent hangupAction = createCallNotificationPendingIntent(context, "cz.dorvezo.gui.ACTION_HANG_UP_ONGOING_CALL", callEventId);

        // The label reads "hang up all" when more than one conference exists.
        int resId = Instance.Calls.Conferences.count() > 1 ? R.string.lbl_hang_up_all : R.string.lbl_hang_up;

        return new NotificationCompat.Action(R.drawable.ic_call_end_black_24dp, AndroidUtil.getString(resId), hangupAction);
    }

	/**
	 * IDs are grouped by hundreds: 1 for registration, the 100s for messages, the 200s for missed
	 * calls and the 300s for calls. Each post replaces only the notification under its own ID.
	 */
	public static final int ID_REGISTRATION = 1;

    public static final int ID_MESSAGE = 100;
    public static final int ID_MESSAGE_AUTOHIDE = 101;

    public static final int ID_MISSED_CALL = 200;
    public static final int ID_MISSED_CALL_PUSH = 201;

	public final static int ID_CALL_IN_PROGRESS = 300;
	public final static int ID_CALL_PUT_ON_HOLD = 301;
	public final static int ID_CALL_INCOMING = 302;
}
