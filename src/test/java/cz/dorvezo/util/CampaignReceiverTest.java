/*
 * Checks that the campaign receiver saves a broadcast's referrer extra in private shared
 * preferences, and that a later broadcast without that extra leaves the saved value untouched.
 */
package cz.dorvezo.util;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CampaignReceiverTest {

    @Test
    public void storesTheReferrerAndKeepsItWhenNoneArrives() {
        Context context = RuntimeEnvironment.getApplication();
        new CampaignReceiver().onReceive(context, new Intent().putExtra("referrer", "utm_source=web"));
        // A second, separate receiver gets an intent with no referrer; the value stored by the
        // first must survive it.
        new CampaignReceiver().onReceive(context, new Intent());
        assertEquals("utm_source=web", context.getSharedPreferences(CampaignReceiver.CAMPAIGN_RECEIVER_PREFERENCES,
                Context.MODE_PRIVATE).getString(CampaignReceiver.CAMPAIGN_URL, null));
    }
}
