package cz.dorvezo.libsoftphone.data;

/**
 * The answer to a push test request.
 */
public enum PushTestScheduleResult {
    /**
     * Listeners get one of these through onPushTestScheduled.
     */
    Success, NotRegistered, NetworkError
}
