/*
 * Replaces the base sheet's action: the chosen action's name is turned into its action set and run
 * for the sheet's party and account, marked with the source "action_sheet".
 */
package cz.dorvezo.softphone.content;

import cz.dorvezo.content.CallActionSheetConfigDialogActivity;
import cz.dorvezo.libsoftphone.data.CallActionSheetConfig;
import cz.dorvezo.libsoftphone.data.DialAction;
import cz.dorvezo.libsoftphone.data.DialActionSet;
import cz.dorvezo.softphone.util.Utils;

/**
 * The softphone's dial action sheet: a message opens the conversation too.
 */
public class SoftphonCallActionSheetConfigDialogActivity extends CallActionSheetConfigDialogActivity {

    @Override
    protected void perform(CallActionSheetConfig config, DialAction action) {
        Utils.performCallAction(config.party, DialActionSet.dialActionSetForDialAction(action.name()), "action_sheet", config.accountId);
    }
}
