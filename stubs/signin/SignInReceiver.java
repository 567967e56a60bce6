/*
 * STAND-IN for the cloud sign-in service, which isn't rebuilt here: it answers each code that
 * QRCodeActivity scanned (the ordered broadcast SCANNED_QR_CODE) with the QRCODE_RESULT
 * broadcast. The first code, the one the activity returns, is valid when it is an absolute URI
 * (it has a scheme); other text is not. Declared in the manifest.
 */
package signin;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import cz.dorvezo.cloudsoftphone.qrcode.QRCodeActivity;

import java.net.URI;
import java.net.URISyntaxException;

public class SignInReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        final String code = intent.getBundleExtra(QRCodeActivity.SCANNED_QR_CODE)
                .getStringArrayList(QRCodeActivity.QR_CODES).get(0);
        boolean valid;
        try {
            valid = new URI(code).isAbsolute();
        } catch (URISyntaxException x) {
            valid = false;
        }
        final Intent answer = new Intent(QRCodeActivity.QRCODE_RESULT).setPackage(context.getPackageName())
                .putExtra(QRCodeActivity.QRCODE_RESULT, valid);
        // The answer comes later, as the service's would over the network.
        new Handler(Looper.getMainLooper()).post(() -> context.sendBroadcast(answer));
    }
}
