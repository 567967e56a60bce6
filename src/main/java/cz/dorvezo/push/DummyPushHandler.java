package cz.dorvezo.push;

/**
 * The handler used when push is disabled or no push service is available: it never registers.
 */
public class DummyPushHandler implements PushHandler {

    @Override
    public void register() {
    }

    @Override
    public boolean isRegistered() {
        // Never registers, so isRegistered always stays false.
        return false;
    }
}
