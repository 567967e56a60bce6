package cz.dorvezo.forms.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.widget.TextView;

import cz.dorvezo.app.Activity;
import cz.dorvezo.gui.R;
import cz.dorvezo.libsoftphone.Instance;

/**
 * Shows the library's SIP log, with buttons to upload it or save it to a file.
 */
public class SipLogActivity extends Activity {

    /** "action_state" of ShareSaveSipLogActivity: upload the log. */
    public static final int ACTION_SEND = 2;
    /** "action_state" of ShareSaveSipLogActivity: save the log. */
    public static final int ACTION_SAVE = 4;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sip_log);
        ((TextView) findViewById(R.id.sip_log_text)).setText(getFullText());
        findViewById(R.id.sip_log_send).setOnClickListener(view -> share(ACTION_SEND));
        findViewById(R.id.sip_log_save).setOnClickListener(view -> share(ACTION_SAVE));
    }

    private void share(int action) {
        startActivity(new Intent(this, ShareSaveSipLogActivity.class).putExtra("action_state", action));
    }

    /**
     * @return The whole SIP log.
     */
    @NonNull
    public String getFullText() {
        return Instance.SipLog.getText();
    }
}
