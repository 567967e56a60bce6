/*
 * STAND-IN for the billing server behind RestoreAddon's native restore (a Robolectric shadow):
 * it answers every transaction id that nothing was paid.
 */
package natives;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.restore.RestoreAddon;
import cz.dorvezo.restore.RestoreCallback;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(RestoreAddon.class)
public class ShadowRestoreAddon {

    @Implementation
    public void restore(String transactionId, RestoreCallback callback) {
        AndroidUtil.handler.post(() -> callback.onResponseReceived(
                "<reply><error>1</error><message>No payment found for this transaction</message></reply>"));
    }
}
