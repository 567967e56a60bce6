/*
 * Makes sure the application is started when the system creates this in-call service.
 */
package cz.dorvezo.app;

import android.support.annotation.RequiresApi;

@RequiresApi(23)
public class InCallService extends cz.dorvezo.libsoftphone.telecom.InCallService {
    @Override
    public void onCreate() {
        Application.start();
    }
}
