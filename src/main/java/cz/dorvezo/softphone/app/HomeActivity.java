package cz.dorvezo.softphone.app;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.event.CallEvent;
import cz.dorvezo.softphone.message.MessageDetailActivity;
import cz.dorvezo.softphone.util.UriCallUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * The home screen: the launcher activity that hosts the tabs.
 */
public class HomeActivity extends SoftphoneActivity {

    public static final String ACTION_MISSED_CALL = "cz.dorvezo.softphone.MISSED_CALL";
    public static final String ACTION_MESSAGE = "cz.dorvezo.softphone.MESSAGE";

    /** Told when the device's language changes. */
    public interface OnLocaleChangeListener {
        void onLocaleChanged();
    }

    private final List<OnLocaleChangeListener> mHomeListeners = new ArrayList<>();

    /**
     * @return The home activity the context belongs to, or the most recent one.
     */
    @Nullable
    public static HomeActivity getHomeActivity(@NonNull Context context) {
        return context instanceof HomeActivity ? (HomeActivity) context : getLast(HomeActivity.class);
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.home);
        handleIntent(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        handleIntent(intent);
    }

    /**
     * Dials a tel: number (ACTION_CALL), or opens the conversation of a message notification.
     */
    private void handleIntent(@Nullable Intent intent) {
        if (intent == null || intent.getAction() == null)
            return;
        switch (intent.getAction()) {
            case Intent.ACTION_CALL: {
                final Uri data = intent.getData();
                final CallEvent call = data == null || data.getSchemeSpecificPart() == null ? null
                        : Instance.Calls.dial(null, data.getSchemeSpecificPart(), false);
                // Started from another app: once the call ends, that app comes back.
                if (call != null) {
                    call.putTransient(UriCallUtil.URI_CALL_TAG, true);
                    UriCallUtil.instance().onUriCallAdded();
                }
                break;
            }
            case ACTION_MESSAGE:
                startActivity(new Intent(this, MessageDetailActivity.class)
                        .putExtra(EXTRA_STREAM_KEY, intent.getStringExtra(EXTRA_STREAM_KEY))
                        .putExtra(EXTRA_SHOW_KEYBOARD, intent.hasExtra(EXTRA_SHOW_KEYBOARD)));
                break;
        }
    }

    public void addHomeListener(@NonNull OnLocaleChangeListener listener) {
        mHomeListeners.add(listener);
    }

    public void removeHomeListener(@NonNull OnLocaleChangeListener listener) {
        mHomeListeners.remove(listener);
    }

    @Override
    protected void onLocaleChanged() {
        for (OnLocaleChangeListener listener : new ArrayList<>(mHomeListeners))
            listener.onLocaleChanged();
    }
}
