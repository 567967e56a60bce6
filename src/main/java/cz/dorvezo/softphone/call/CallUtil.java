package cz.dorvezo.softphone.call;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.design.widget.Snackbar;
import android.text.TextUtils;
import android.view.View;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.Xml;
import cz.dorvezo.app.Activity;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.data.Call;
import cz.dorvezo.libsoftphone.event.CallEvent;
import cz.dorvezo.libsoftphone.event.RemoteUser;
import cz.dorvezo.softphone.content.SoftphoneGuiContext;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Stack;

/**
 * Keeps a stack of conference ids with the selected conference on top, plus the selected call and
 * a flag for whether the whole conference is selected.
 */
public class CallUtil {
	public static boolean sConferenceSelected;
	public static CallEvent sSelectedCallEvent;
	//Last in, First out structure which holds all conference ids
	public static final Stack<String> sConferences = new Stack<>();

	/**
	 * Gets {@link CallEvent} array filtered by stream
	 */
	public static ArrayList<CallEvent> getCallEvents(String stream) {
		ArrayList<CallEvent> callEvents = new ArrayList<>();
		for(String conferenceId : Instance.Calls.Conferences.list(stream)) {
			callEvents.addAll(Arrays.asList(Instance.Calls.Conferences.getCalls(conferenceId)));
		}
		return callEvents;
	}

	/**
	 * Gets first {@link CallEvent} filtered by stream
	 */
	public static CallEvent getCurrentCall(String stream) {
		// Takes the first call of the first conference listed for the stream, or null when the
		// stream has none.
		ArrayList<CallEvent> calls = getCallEvents(stream);
		return calls.isEmpty() ? null : calls.get(0);
	}

	/**
	 * Gets {@link CallEvent} by id
	 */
	public static CallEvent getCallById(long eventId)
	{
		// Ids of zero or below never match, so a search for them returns null without listing any
		// conference.
		if (eventId > 0)
		{
			String[] conferenceIdArray = Instance.Calls.Conferences.list();
			for(String conferenceId : conferenceIdArray)
			{
				CallEvent[] calls = Instance.Calls.Conferences.getCalls(conferenceId);
				for(CallEvent call : calls) {
					if (call.getEventId() == eventId) {
						return call;
					}
				}
			}
		}
		return null;
	}

	/**
	 * Gets first call of a conference which is not tracked yet.
	 * @return new incoming call
	 */
	public static CallEvent getNewIncomingCall()
	{
		String[] conferenceIdArray = Instance.Calls.Conferences.list();
		for(String conferenceId : conferenceIdArray)
		{
			CallEvent[] calls = Instance.Calls.Conferences.getCalls(conferenceId);
			for(CallEvent call : calls) {
				// This tests the conference, not the call, so it returns the first call of the
				// first conference that is missing from sConferences.
				if (CallUtil.isNewCall(conferenceId))
					return call;
			}
		}
		return null;
	}

	/**
	 * Gets first call that is established.
	 * @return callEvent established call
	 */
	public static CallEvent getRunningCallEvent() {
		String[] conferenceIdArray = Instance.Calls.Conferences.list();

		for(String conferenceId :conferenceIdArray) {
			CallEvent[] calls = Instance.Calls.Conferences.getCalls(conferenceId);

			for(CallEvent callEvent : calls) {
				Call.State state = Instance.Calls.getState(callEvent);
				//is running
				if (state == Call.State.Established) {
					return callEvent;
				}
			}
		}
		return null;
	}

	/**
	 * Computes count of conferences which contain at least one non-terminal call
	 */
	public static int getGroupsWithNonTerminalCallsCount() {
		int sum = 0;
		for(String conferenceId : Instance.Calls.Conferences.list()) {
			CallEvent[] events = Instance.Calls.Conferences.getCalls(conferenceId);
			for(CallEvent call : events) {
				// Each conference is counted at most once, because the loop breaks on its first
				// non-terminal call.
				if (!Instance.Calls.getState(call).isTerminal()) {
					++sum;
					break;
				}
			}
		}
		return sum;
	}

	/**
	 * Joins active call with previous one.
	 * Works only for calls of the same type, and the previous call has to be in established state.
	 */
	public static void join() {
		//test and preserve selected conf
		String currentId = sConferences.pop();

		// get previous call
		String previousConferenceId = sConferences.pop();

		// Both ids go back on the stack in their order; join(String) removes them when it merges.
		sConferences.push(previousConferenceId);
		sConferences.push(currentId);

		// Needs at least two entries on the stack, or pop() throws. It joins only when the
		// previous conference leads with an established call of the same type as
		// sSelectedCallEvent.
		if (!previousConferenceId.equals(currentId)) {
			CallEvent[] calls = Instance.Calls.Conferences.getCalls(previousConferenceId);

			if (calls.length > 0
					&& Instance.Calls.getState(calls[0]) == Call.State.Established
					&& calls[0].getType() == sSelectedCallEvent.getType()) {
				join(previousConferenceId);
			}
		}
	}

	/** Joins with other group calls.
	 * @param onwardConferenceId conferenceId of the other call
	 */
	public static void join(String onwardConferenceId) {
		//drop selected conf
		String currentConferenceId = sConferences.pop();
		// The calls are gathered from the selected call's own conference, not from the popped id.
		// Both lists are read before any move, so the later moves cannot change them.
		String actualConferenceId = Instance.Calls.Conferences.get(sSelectedCallEvent);

		CallEvent[] currentCalls = Instance.Calls.Conferences.getCalls(onwardConferenceId);
		CallEvent[] previousCalls = Instance.Calls.Conferences.getCalls(actualConferenceId);

		//Generate new Conference
		String conferenceId = Instance.Calls.Conferences.generate("newConf");

		//move calls to new one
		for (CallEvent call : currentCalls) {
			Instance.Calls.Conferences.move(call, conferenceId);
		}
		for (CallEvent call : previousCalls) {
			Instance.Calls.Conferences.move(call, conferenceId);
		}

		//set active
		Instance.Calls.Conferences.setActive(conferenceId);
		//clear Last in, First out structure
		sConferences.remove(actualConferenceId);
		// Both old ids are removed from anywhere in the stack, then the merged conference is
		// pushed so it becomes the selected one.
		sConferences.remove(onwardConferenceId);
		sConferences.push(conferenceId);

		//hold.. if needed
		holdIfGsmActive(conferenceId);

		//keep info selected conference and to get which other has to be hold
		sConferenceSelected = true;
	}

	/**
	 * No call exist at all
	 * @return true if no call exist
	 */
	public static boolean noCallExist()
	{
		return Instance.Calls.Conferences.count() == 0;
	}

	/**
	 * Gets user name to display
	 * @param remoteUser {@link RemoteUser} which displays
	 * @return display name and if empty transport uri
	 */
	public static String getUserName(RemoteUser remoteUser)
	{
		String userName = remoteUser.getDisplayName();
		if (TextUtils.isEmpty(userName))
			userName = remoteUser.getTransportUri();
		return userName;
	}

	/**
	 * Checks option call control to full
	 */
	public static boolean isFullCallControl()
	{
		// The isBusiness value 1 means full call control and 2 means full control without
		// transfer; any other value counts as neither.
		return SoftphoneGuiContext.instance().isBusiness.get() == 1;
	}

	/**
	 * Checks option call control to full without transfer
	 */
	public static boolean isFullWithoutTransferCallControl()
	{
		return SoftphoneGuiContext.instance().isBusiness.get() == 2;
	}

	/**
	 * Checks that module is built for conferencing
	 */
	public static boolean isConference()
	{
		return isFullWithoutTransferCallControl() || isFullCallControl();
	}

	/**
	 * Checks that conference of the call has more than 1 call
	 */
	public static boolean isConference(CallEvent call)
	{
		return Instance.Calls.Conferences.getSize(call) > 1;
	}

	/**
	 * Checks that conference is not tracked yet
	 */
	public static boolean isNewCall(@NonNull String conferenceId)
	{
		// A linear scan, which stays cheap because the stack holds one entry per conference.
		for (String id : sConferences)
		{
			if (id.equals(conferenceId))
				return false;
		}
		return true;
	}

	/**
	 * Sets Hold to whole conference
	 */
	public static void holdConference(String conferenceId) {
		CallEvent[] calls = Instance.Calls.Conferences.getCalls(conferenceId);
		for (CallEvent call : calls) {
			Instance.Calls.setHeld(call, true);
		}
	}

	/**
	 * Sets hold to the other conference(s) and unhold to the selected one
	 */
	public static void holdAllButThis(String conferenceId)
	{
		// The selected conference is taken off hold first, so it is not left held while every
		// other conference is put on hold.
		CallEvent[] newCalls = Instance.Calls.Conferences.getCalls(conferenceId);
		for (CallEvent call : newCalls) {
			Instance.Calls.setHeld(call, false);
		}

		for (String id : Instance.Calls.Conferences.list())
		{
			if (!conferenceId.equals(id)) {
				holdConference(id);
			}
		}
	}

	/**
	 * Switches two calls
	 */
	public static void switchCall() {
		// Acts only when exactly two conferences are tracked. It swaps them by selecting the one
		// below the top.
		if (sConferences.size() == 2) {
			//current call
			String currId = sConferences.pop();
			//next call
			String nextId = sConferences.pop();

			if (currId.equals(nextId)) {
				//could not switch due the same group, place it back
				sConferences.push(currId);
			} else {
				sConferences.push(currId);
				switchCall(nextId);
			}
		}
	}

	/**
	 * Switches to chosen call
	 * @param id selected call id
	 */
	public static void switchCall(String id) {
		String currId = sConferences.pop();
		// The target id is removed wherever it sits, so it appears only once after doSwitchCall
		// pushes it on top.
		sConferences.remove(id);

		if (id.equals(currId)) {
			//already selected
			sConferences.push(id);
		} else {
			sConferences.push(currId);

			doSwitchCall(id);
		}
	}

	/**
	 * Do the switch to selected call
	 * @param id selected call id
	 */
	private static void doSwitchCall(String id) {

		holdAllButThis(id);

		Instance.Calls.Conferences.setActive(id);
		CallEvent[] calls = Instance.Calls.Conferences.getCalls(id);

		holdIfGsmActive(id);

		// Assumes the conference has at least one call; an empty one throws here.
		sSelectedCallEvent = calls[0];
		sConferences.push(id);
		//append proper flag
		if (calls.length > 1) {
			sConferenceSelected = true;
		}
	}

	/**
	 * Holds conference if a GSM call is active and this is not the call app
	 * @param conferenceId conference to hold
	 */
	private static void holdIfGsmActive(String conferenceId) {
		// Only acts when this app is not the device call app and a GSM call is in progress. The
		// snackbar is shown for 3000 ms.
		if (!AndroidUtil.isCallApp()) {
			if (AndroidUtil.hasActiveGsmCall()) {

				holdConference(conferenceId);

				Context context = AndroidUtil.getContext();
				if (context instanceof Activity) {
					View view = ((Activity) context).getContentView();
					// Can be null
					if (view != null) {
						Snackbar.make(view, R.string.on_hold_automatically, 3000)
								.show();
					}
				}
			}
		}
	}

	/**
	 * Unhold first hold call
	 */
	public static void unholdFirst()
	{
		for (String conferenceId : Instance.Calls.Conferences.list())
		{
			for (CallEvent call : Instance.Calls.Conferences.getCalls(conferenceId)) {
				final Call.State state = Instance.Calls.getState(call);
				final boolean running = state == Call.State.Established;
				if (running) {
					// Only the local hold state is checked. Just the first established, locally
					// held call is resumed.
					if (Instance.Calls.isHeld(call).local == Call.HoldState.Held) {
						Instance.Calls.setHeld(call, false);
						return;
					}
				}
			}
		}
	}

	/**
	 * Gets maximum calls possible to proceed
	 */
	public static int getMaxAllowedCalls()
	{
		boolean fullControl = isFullCallControl() || isFullWithoutTransferCallControl();
		int max = Instance.preferences.maxNumberOfConcurrentCalls.get();
		// When full control is off and the preference is 0, the limit becomes 1. Under full
		// control, 0 is returned as it is.
		if (fullControl || max != 0)
			return max;
		else
			return 1;
	}

	/**
	 * Gets call which is beeing transfered
	 * @return first {@link CallEvent} which is beeing transfered
	 */
	public static CallEvent getFirstCallBeeingTransfered()
	{
		for (String id : Instance.Calls.Conferences.list())
			for (CallEvent event : Instance.Calls.Conferences.getCalls(id))
			{
				if (Instance.Calls.Conferences.isTransferring(event))
					return event;
			}
		return null;
	}

	/**
	 * Gets call which is beeing forwarded
	 * @return first {@link CallEvent} which is beeing forwarded
	 */
	public static CallEvent getFirstCallBeeingForwarded()
	{
		for (String id : Instance.Calls.Conferences.list())
			for (CallEvent event : Instance.Calls.Conferences.getCalls(id)) {
				if (Instance.Calls.Conferences.isForwarding(event))
					return event;
			}
		return null;
	}

	/**
	 * Cancel transfer for all calls which is beeing transfered
	 */
	public static void cancelAllTransfers()
	{
		for (String id : Instance.Calls.Conferences.list())
			for (CallEvent event : Instance.Calls.Conferences.getCalls(id)) {
				if (Instance.Calls.Conferences.isTransferring(event))
					Instance.Calls.Conferences.cancelTransfer(event);
			}
	}

	/**
	 * Cancel forward for all calls which are beeing forwarded
	 */
	public static void cancelAllForwards()
	{
		for (String id : Instance.Calls.Conferences.list())
			for (CallEvent event : Instance.Calls.Conferences.getCalls(id)) {
				if (Instance.Calls.Conferences.isForwarding(event))
					Instance.Calls.Conferences.cancelForward(event);
			}
	}

	/**
	 * Checks whether Zrtp caller id feature is set on.
	 * @param call {@link CallEvent}
	 * @return false only if the account sets zrtpCallerIdFeature to other value than "1"
	 */
	public static boolean isZrtpCallerIdFeatureOn(CallEvent call){
		String account = call.getAccountId();
		if(account != null){
			Xml accountXml = Instance.Registration.getAccount(account);
			if(accountXml != null){
				String zrtpCallerId = accountXml.getChildValue("zrtpCallerIdFeature");
				// A missing zrtpCallerIdFeature value means on. Only an explicit value other than
				// "1" turns it off.
				return zrtpCallerId == null || zrtpCallerId.equals("1");
			}
		}

		return true;
	}

	/**
	 * Checks whether Zrtp Mitm attack detection is on for the current account
	 */
	public static boolean isZrtpMitmInAccount(){
		return sSelectedCallEvent != null &&
				isZrtpMitmInAccount(sSelectedCallEvent.getAccountId());
	}

	/**
	 * Checks whether Zrtp Mitm attack detection is on for specific account
	 * @param account accountId to check
	 */
	public static boolean isZrtpMitmInAccount(String account) {
		Xml accountXml = Instance.Registration.getAccount(account);
		if (accountXml != null) {
			String zrtpMitm = accountXml.getChildValue("zrtpMitm");
			// A missing account or a missing zrtpMitm value both count as on.
			return zrtpMitm == null || zrtpMitm.equals("1");
		}
		return true;
	}

	/**
	 * When repository changes, align local conference repository with Repository
	 */
	public static void onRepositoryChanged() {
		String[] conferenceIds = Instance.Calls.Conferences.list();

		// With no conferences left, all selection state is reset, so later peek() or pop() calls
		// run on an empty stack.
		if (conferenceIds.length == 0) {
			//No call exists
			sConferences.clear();
			sSelectedCallEvent = null;
			sConferenceSelected = false;
			return;
		}

		String oldSelectedConference = null;
		// The old top is remembered before ids that vanished from the repository are pruned. If it
		// vanished too, it is dropped.
		if (sConferences.size() > 0) {
			//not first call add
			oldSelectedConference = sConferences.peek();

			//find old which needs to be removed
			ArrayList<String> clean = new ArrayList<>();
			for (String id : sConferences) {
				if (!AndroidUtil.contains(conferenceIds, id)) {
					clean.add(id);
				}
			}
			sConferences.removeAll(clean);

			//Stack has different property, we cant remove only last, so test and assign again
			if (clean.contains(oldSelectedConference)) {
				oldSelectedConference = null;
			}
		}


		ArrayList<String> needToBeStored = new ArrayList<>();

		//Find newly created call to store
		for (String id : conferenceIds) {
			if (!sConferences.contains(id)) {
				needToBeStored.add(id);
			}
		}

		//append all calls which not exists yet
		sConferences.addAll(needToBeStored);

		//and set selected calls
		String newId;
		if (oldSelectedConference == null) {
			newId = sConferences.peek();
		} else {
			//actual call has been active call now too
			newId = oldSelectedConference;
			// A surviving selection is moved back to the top, because appending new ids may have
			// pushed it down.
			sConferences.remove(newId);
			sConferences.push(newId);
		}

		CallEvent[] calls = Instance.Calls.Conferences.getCalls(newId);
		// Assumes each listed conference holds at least one call.
		sSelectedCallEvent = calls[0];

		//flag for conference might be false
		if (calls.length < 2) {
			sConferenceSelected = false;
		}
	}

	/**
	 * Splits selected call from the rest
	 */
	public static void split() {
		// Remove active as it is the selected
		sConferences.pop();

		String conferenceId = Instance.Calls.Conferences.get(sSelectedCallEvent);
		long id = sSelectedCallEvent.getEventId();

		// When the whole conference is selected, every other call is split off and held, each into
		// its own conference. The selected call stays in the original conference, which is pushed
		// last so it ends up on top.
		if (sConferenceSelected) {
			//that means whole conference has to be splitted
			CallEvent[] calls = Instance.Calls.Conferences.getCalls(sSelectedCallEvent);
			for (CallEvent call : calls) {
				if (call.getEventId() != id) {
					//hold all conference calls
					Instance.Calls.Conferences.split(call, false);
					Instance.Calls.setHeld(call, true);
					//do not forget to add them on stack of conferences
					sConferences.push(Instance.Calls.Conferences.get(call));
				}
			}
			//do not forget to add removed conference
			sConferences.push(conferenceId);
		} else {
			//separate given call
			CallEvent call = sSelectedCallEvent;
			Instance.Calls.Conferences.split(call, false);
			Instance.Calls.setHeld(call, true);

			//for purposes to retrieve shared conference
			sConferences.push(conferenceId);

			//separated call has to be stored too
			sConferences.push(Instance.Calls.Conferences.get(call));

			//if the remaining conference has a single call and is not active, hold it
			if (Instance.Calls.Conferences.getSize(conferenceId) == 1) {
				if (!AndroidUtil.equals(Instance.Calls.Conferences.getActive(), conferenceId)) {
					call = Instance.Calls.Conferences.getCalls(conferenceId)[0];
					Instance.Calls.setHeld(call, true);
				}
			}
		}
		sConferenceSelected = false;
	}

	/**
	 * Counts only the tracked conferences whose first call has a non-zero type; empty conferences
	 * are skipped.
	 */
	public static int getSipConferencesCount() {
		int count = 0;
		for (String id : sConferences) {
			CallEvent[] calls = Instance.Calls.Conferences.getCalls(id);

			//counts conferences whose first call is of non-zero type
			if(calls.length != 0 && calls[0].getType() != 0) {
				count++;
			}
		}

		return count;

	}
}
