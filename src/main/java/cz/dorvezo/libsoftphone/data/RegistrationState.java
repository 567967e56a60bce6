package cz.dorvezo.libsoftphone.data;

/**
 * The registration state of an account.
 */
public enum RegistrationState {
    /**
     * Reported per account through Listeners.onRegistrationStateChanged.
     */
    None, Registering, Registered, Unregistering, Error
}
