/*
 * Base activity that applies the rotation setting, loads a shared color list, starts ExitService
 * and forwards locale-change broadcasts to an overridable hook. It also defines the intent extra
 * keys that other code, such as the notification intents, uses.
 */
package cz.dorvezo.softphone.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.support.annotation.Nullable;

import cz.dorvezo.app.Activity;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.softphone.service.ExitService;

public class SoftphoneActivity extends Activity {

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
		// Orientation is requested before super.onCreate. Rotation follows the user setting when
		// allowed; otherwise the screen is fixed to portrait.
		setRequestedOrientation(SoftphoneApplication.instance().isRotationAllowed() ? ActivityInfo.SCREEN_ORIENTATION_USER : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

    	super.onCreate(savedInstanceState);

        mColorList = getResources().obtainTypedArray(R.array.color_list_500);

        startService(new Intent(this, ExitService.class));

        // Registered here and unregistered in onDestroy, so the hook fires only while the activity
        // exists.
        registerReceiver(mLocaleChanged, new IntentFilter(Intent.ACTION_LOCALE_CHANGED));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(mLocaleChanged);
    }

    private BroadcastReceiver mLocaleChanged = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            onLocaleChanged();
        }
    };

    /**
     * Called on each locale-change broadcast; the base version does nothing.
     */
    protected void onLocaleChanged() {
        // hook for subclasses
    }

    protected TypedArray mColorList;

    /**
     * Same "event_id" key that NotificationHandler puts into the full-screen and action intents.
     */
    public static final String EXTRA_EVENT_ID = "event_id";
    public static final String EXTRA_SHOW_KEYBOARD = "showKeyboard";
    public static final String EXTRA_STREAM_KEY = "streamKey";
    public static final String EXTRA_DIAL_ACTION = "dialAction";
    public static final String EXTRA_DIAL_GUI = "dialGui";
    public static final String EXTRA_DIAL_NUMBER = "dialNumber";

    public static final String EXTRA_EVENT_DIRECTION = "eventDirection";
}
