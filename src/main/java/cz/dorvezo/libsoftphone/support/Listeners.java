/*
 * Keeps a list of listener objects of any type and hands each library event to those that
 * implement the matching nested interface. One object may implement several interfaces and then
 * receives all of those events. Each dispatch method takes a fresh list of the matching listeners
 * from get and calls them in registration order, so a listener that registers or unregisters
 * during a callback changes only later events.
 */
package cz.dorvezo.libsoftphone.support;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import cz.dorvezo.ali.PeerAddress;
import cz.dorvezo.libsoftphone.data.Call;
import cz.dorvezo.libsoftphone.data.PushTestScheduleResult;
import cz.dorvezo.libsoftphone.data.RegistrationState;
import cz.dorvezo.libsoftphone.event.CallEvent;
import cz.dorvezo.libsoftphone.event.MessageEvent;
import cz.dorvezo.libsoftphone.event.history.ChangedEvents;
import cz.dorvezo.libsoftphone.event.history.ChangedStreams;
import cz.dorvezo.libsoftphone.network.Network;

import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

/**
 * The library's observer: it hands each event to the registered objects that implement the
 * event's interface.
 */
public class Listeners {

    public interface OnCallRepositoryChanged {
        void onCallRepositoryChanged();
    }

    public interface OnCallStateChanged {
        void onCallStateChanged(@NonNull CallEvent call, @NonNull Call.State state);
    }

    public interface OnCallThroughResult {
        /** @return true if the call was handed on to the GSM network. */
        boolean onCallThroughResult(@NonNull CallEvent call, @NonNull PeerAddress dst);
    }

    /**
     * Returns nothing, so unlike OnCallThroughResult no answer from the listeners comes back
     * through Listeners.
     */
    public interface OnCertificateVerification {
        void onCertificateVerificationFailed(@NonNull String hostname, @NonNull X509Certificate[] chain, @NonNull String hash);
    }

    public interface OnContactsChanged {
        void onContactsChanged(@Nullable String accountId);
    }

    public interface OnEventsChanged {
        void onEventsChanged(@NonNull ChangedEvents events, @NonNull ChangedStreams streams);
    }

    public interface OnNetworkChangeDetected {
        void onNetworkChangeDetected(@NonNull Network network);
    }

    public interface OnNewCall {
        void onNewCall(@NonNull CallEvent call);
    }

    public interface OnNewMessage {
        void onNewMessage(@NonNull MessageEvent message);
    }

    public interface OnPushTestArrived {
        void onPushTestArrived(@Nullable String accountId);
    }

    public interface OnPushTestScheduled {
        void onPushTestScheduled(@Nullable String accountId, @NonNull PushTestScheduleResult result);
    }

    public interface OnRegistrationStateChanged {
        void onRegistrationStateChanged(@Nullable String accountId, @NonNull RegistrationState state);
    }

    /** The registered objects, in the order of registration. */
    private final List<Object> mListeners = new ArrayList<>();

    public void register(@NonNull Object listener) {
        // An object already in the list, as equals judges it, is not added again, so it is never
        // called twice for one event.
        if (!mListeners.contains(listener))
            mListeners.add(listener);
    }

    public void unregister(@NonNull Object listener) {
        // Removes the first equal entry; unregistering an object that was never registered does
        // nothing.
        mListeners.remove(listener);
    }

    /**
     * @return The ringtone of a ringing call: an android.media.Ringtone, or null for silence.
     */
    @Nullable
    public Object getRingtone(@NonNull CallEvent call) {
        return null;
    }

    /**
     * @return The registered objects of the type, as they are now.
     */
    @NonNull
    private <T> List<T> get(@NonNull Class<T> type) {
        // Filters with isInstance, so one registered object appears in the list of every interface
        // it implements; the caller walks this new list rather than mListeners.
        final List<T> result = new ArrayList<>();
        for (Object listener : mListeners) {
            if (type.isInstance(listener))
                result.add(type.cast(listener));
        }
        return result;
    }

    /**
     * Like every dispatch method here, does nothing when no registered object implements the
     * interface.
     */
    public void onCallRepositoryChanged() {
        for (OnCallRepositoryChanged l : get(OnCallRepositoryChanged.class)) l.onCallRepositoryChanged();
    }

    public void onCallStateChanged(@NonNull CallEvent call, @NonNull Call.State state) {
        // An exception thrown by one listener leaves the loop, so the listeners after it miss the
        // event and the exception reaches the caller; the same holds for every dispatch method.
        for (OnCallStateChanged l : get(OnCallStateChanged.class)) l.onCallStateChanged(call, state);
    }

    /**
     * @return true if a listener handed the call on to the GSM network.
     */
    public boolean onCallThroughResult(@NonNull CallEvent call, @NonNull PeerAddress dst) {
        // Starts false, so with no matching listener the call is reported as not handed on.
        boolean handled = false;
        // The non-short-circuiting |= calls every listener even after one has returned true;
        // listeners returning false, true, false give true, with all three called.
        for (OnCallThroughResult l : get(OnCallThroughResult.class)) handled |= l.onCallThroughResult(call, dst);
        return handled;
    }

    public void onCertificateVerificationFailed(@NonNull String hostname, @NonNull X509Certificate[] chain, @NonNull String hash) {
        for (OnCertificateVerification l : get(OnCertificateVerification.class)) l.onCertificateVerificationFailed(hostname, chain, hash);
    }

    public void onContactsChanged(@Nullable String accountId) {
        for (OnContactsChanged l : get(OnContactsChanged.class)) l.onContactsChanged(accountId);
    }

    public void onEventsChanged(@NonNull ChangedEvents events, @NonNull ChangedStreams streams) {
        // Each listener receives the same ChangedEvents and ChangedStreams objects, so a change
        // one listener makes to their arrays is seen by the listeners after it.
        for (OnEventsChanged l : get(OnEventsChanged.class)) l.onEventsChanged(events, streams);
    }

    public void onNetworkChangeDetected(@NonNull Network network) {
        for (OnNetworkChangeDetected l : get(OnNetworkChangeDetected.class)) l.onNetworkChangeDetected(network);
    }

    public void onNewCall(@NonNull CallEvent call) {
        for (OnNewCall l : get(OnNewCall.class)) l.onNewCall(call);
    }

    public void onNewMessage(@NonNull MessageEvent message) {
        for (OnNewMessage l : get(OnNewMessage.class)) l.onNewMessage(message);
    }

    public void onPushTestArrived(@Nullable String accountId) {
        for (OnPushTestArrived l : get(OnPushTestArrived.class)) l.onPushTestArrived(accountId);
    }

    public void onPushTestScheduled(@Nullable String accountId, @NonNull PushTestScheduleResult result) {
        for (OnPushTestScheduled l : get(OnPushTestScheduled.class)) l.onPushTestScheduled(accountId, result);
    }

    public void onRegistrationStateChanged(@Nullable String accountId, @NonNull RegistrationState state) {
        for (OnRegistrationStateChanged l : get(OnRegistrationStateChanged.class)) l.onRegistrationStateChanged(accountId, state);
    }
}
