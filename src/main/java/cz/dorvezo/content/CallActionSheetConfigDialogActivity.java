package cz.dorvezo.content;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import cz.dorvezo.app.Activity;
import cz.dorvezo.app.Application;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.data.CallActionSheetConfig;
import cz.dorvezo.libsoftphone.data.DialAction;
import cz.dorvezo.util.Types;

/**
 * The dial action sheet: the ways to reach the party of the application's current action sheet
 * config; the one picked is carried out.
 */
public class CallActionSheetConfigDialogActivity extends Activity {

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final CallActionSheetConfig config = Application.instance().getCurrentActionSheetConfig();
        // With no config the screen closes at once and shows nothing. super.onCreate has already
        // run.
        if (config == null) {
            finish();
            return;
        }
        // The transport URI is shown when the party has no display name.
        setTitle(config.party.displayName != null ? config.party.displayName : config.party.currentTransportUri);
        final ListView list = new ListView(this);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1,
                Types.<DialAction, String>convert(config.actions, new String[config.actions.length], DialAction::getLabel)));
        list.setOnItemClickListener((parent, view, position, id) -> {
            // The sheet is finished before the action runs, so it is gone whatever the action
            // opens.
            finish();
            perform(config, config.actions[position]);
        });
        setContentView(list);
    }

    /**
     * Reaches the config's party the way the action says.
     */
    protected void perform(CallActionSheetConfig config, DialAction action) {
        // Subclasses may override this to carry out the action differently.
        Instance.Calls.perform(config.party, action, config.accountId);
    }
}
