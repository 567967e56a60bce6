/*
 * Broadcast receiver that copies the intent's "referrer" extra into a private shared-preferences
 * file under the campaign_url key, where other code can read it back using the two public
 * constants.
 */
package cz.dorvezo.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.TextUtils;

/**
 * Saves the "referrer" campaign URL received with the broadcast into shared preferences.
 */
public class CampaignReceiver extends BroadcastReceiver {

    public static final String CAMPAIGN_RECEIVER_PREFERENCES = "CAMPAIGN_RECEIVER_PREFERENCES";
    public static final String CAMPAIGN_URL                  = "campaign_url";

    @Override
    public void onReceive(Context context, Intent intent) {
        SharedPreferences prefs = context.getSharedPreferences(CAMPAIGN_RECEIVER_PREFERENCES, Context.MODE_PRIVATE);

        String referrer = intent.getStringExtra("referrer");
        // A missing or empty referrer keeps any earlier stored value; apply() writes to disk
        // asynchronously.
        if (!TextUtils.isEmpty(referrer))
            prefs.edit().putString(CAMPAIGN_URL, referrer).apply();
    }
}
