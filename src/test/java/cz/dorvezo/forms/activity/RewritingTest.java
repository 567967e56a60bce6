/*
 * Drives RewritingAddRuleActivity, the editor for one number-rewriting rule. It receives a set
 * holding one rule in INTENT_EXTRA_REWRITING_DATA and the index to edit in "edit_rule", where -1
 * means a new rule. Conditions and actions are added through "+" buttons that open a dialog of
 * type buttons. Saving through the options menu returns the whole set as JSON in the result
 * intent, which is parsed back with NRewriting. The tests cover adding a rule, editing one in
 * place, which types the dialog offers, and deleting through a long press and the context menu.
 */
package cz.dorvezo.forms.activity;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;

import cz.dorvezo.Phone;
import cz.dorvezo.data.nrewrite.NRewriting;
import cz.dorvezo.data.nrewrite.Rule;
import cz.dorvezo.gui.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class RewritingTest {

    @org.junit.Rule
    public Phone mPhone = new Phone(true);

    /**
     * One rule with one condition and one action. The editor shows the condition's param "3" and
     * the action's param "#", which the edit tests check.
     */
    private static final String SET = "[{\"conditions\":[{\"type\":4,\"param\":\"3\"}],\"actions\":[{\"type\":3,\"param\":\"#\"}]}]";

    private RewritingAddRuleActivity open(int edit) {
        Intent intent = new Intent().putExtra("INTENT_EXTRA_IS_NUMBER_REWRITING", true)
                .putExtra("INTENT_EXTRA_REWRITING_DATA", SET).putExtra("edit_rule", edit);
        return Robolectric.buildActivity(RewritingAddRuleActivity.class, intent).setup().get();
    }

    /** Adds a condition or action through the "+" button and its dialog. */
    private View add(RewritingAddRuleActivity editor, int plus, int type) {
        editor.findViewById(plus).performClick();
        // Clicking the type's button in the dialog is expected to append a row for the new item,
        // so after idling, the last child of the matching list is that row.
        View button = ((android.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog()).findViewById(type);
        button.performClick();
        ShadowLooper.idleMainLooper();
        // The list is chosen from the "+" button id, so any id other than add_conditions reads the
        // actions list.
        ViewGroup list = editor.findViewById(plus == R.id.add_conditions ? R.id.list_conditions : R.id.list_actions);
        return list.getChildAt(list.getChildCount() - 1);
    }

    private NRewriting save(RewritingAddRuleActivity editor) {
        // Menu item id 1 acts as save here, and RESULT_OK is required before the result is read.
        editor.onOptionsItemSelected(new RoboMenuItem(1));
        ShadowActivity shadow = Shadows.shadowOf(editor);
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        return new NRewriting(shadow.getResultIntent().getStringExtra("INTENT_EXTRA_REWRITING_DATA"));
    }

    @Test
    public void newRuleIsAddedToTheSetWithItsConditionsAndActions() {
        RewritingAddRuleActivity editor = open(-1);
        ((EditText) add(editor, R.id.add_conditions, R.id.start_with).findViewById(R.id.param)).setText("00");
        ((Spinner) add(editor, R.id.add_conditions, R.id.network_type).findViewById(R.id.spinner)).setSelection(1);
        ((EditText) add(editor, R.id.add_actions, R.id.prepend).findViewById(R.id.param)).setText("+");
        ((Spinner) add(editor, R.id.add_actions, R.id.override_dial_action).findViewById(R.id.spinner)).setSelection(2);

        NRewriting set = save(editor);
        // The new rule goes after the existing one, at index 1.
        assertEquals(2, set.getRules().size());
        Rule rule = set.getRuleAt(1);
        // Conditions and actions keep the order they were added in. The start-with choice saves as
        // type 1 and the network-type choice as type 7. Spinner item 1 saves as "mobile" and the
        // dial-action spinner's item 2 as "VideoCall".
        assertEquals(1, rule.getConditions().get(0).getType());
        assertEquals("00", rule.getConditions().get(0).getParam());
        assertEquals(7, rule.getConditions().get(1).getType());
        assertEquals("mobile", rule.getConditions().get(1).getParam());
        assertEquals("+", rule.getActions().get(0).getParam());
        assertEquals("VideoCall", rule.getActions().get(1).getParam());
        // Serializing the rules and parsing them again gives the same text, so the JSON form
        // round-trips.
        assertEquals(set.getRules().toString(), new NRewriting(set.getRules().toString()).getRules().toString());
    }

    @Test
    public void editedRuleChangesInPlace() {
        RewritingAddRuleActivity editor = open(0);
        ViewGroup conditions = editor.findViewById(R.id.list_conditions);
        // Editing starts from the stored rule, with its one condition already listed along with
        // its param.
        assertEquals(1, conditions.getChildCount());
        EditText length = conditions.getChildAt(0).findViewById(R.id.param);
        assertEquals("3", length.getText().toString());
        length.setText("5");

        NRewriting set = save(editor);
        // Editing replaces the rule at its index instead of adding one, and leaves its action
        // unchanged.
        assertEquals(1, set.getRules().size());
        assertEquals("5", set.getRuleAt(0).getConditions().get(0).getParam());
        assertEquals("#", set.getRuleAt(0).getActions().get(0).getParam());
    }

    @Test
    public void eachTypeIsOfferedOnceAndExclusiveTypesHide() {
        RewritingAddRuleActivity editor = open(0);
        editor.findViewById(R.id.add_conditions).performClick();
        android.app.AlertDialog dialog = (android.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
        // The type of the rule's existing condition is not offered again, while prefix still is.
        assertEquals(View.GONE, dialog.findViewById(R.id.condition_length).getVisibility());
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.condition_prefix).getVisibility());
        dialog.findViewById(R.id.equals).performClick();

        editor.findViewById(R.id.add_conditions).performClick();
        dialog = (android.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
        // Once equals has been added, prefix is no longer offered, so the two exclude each other.
        assertEquals(View.GONE, dialog.findViewById(R.id.condition_prefix).getVisibility());
    }

    @Test
    public void longPressDeletesTheConditionOrActionPressed() {
        RewritingAddRuleActivity editor = open(0);
        ViewGroup conditions = editor.findViewById(R.id.list_conditions);
        // The long press records which row the context menu belongs to. The delete item then
        // removes that row and shows the empty-list placeholder.
        conditions.getChildAt(0).performLongClick();
        editor.onContextItemSelected(new RoboMenuItem(R.id.menu_nrewrite_delete));
        assertEquals(0, conditions.getChildCount());
        assertEquals(View.VISIBLE, editor.findViewById(R.id.no_conditions).getVisibility());

        // The menu of an "equals" condition is left unused; deleting "append", an action of the
        // same type number, keeps the condition.
        View equals = add(editor, R.id.add_conditions, R.id.equals);
        ((EditText) equals.findViewById(R.id.param)).setText("112");
        equals.performLongClick();
        ((ViewGroup) editor.findViewById(R.id.list_actions)).getChildAt(0).performLongClick();
        editor.onContextItemSelected(new RoboMenuItem(R.id.menu_nrewrite_delete));
        // The condition survives the delete, and the rule saves with its param and no actions.
        assertEquals(1, conditions.getChildCount());
        Rule saved = save(editor).getRuleAt(0);
        assertEquals(1, saved.getConditions().size());
        assertEquals("112", saved.getConditions().get(0).getParam());
        assertEquals(0, saved.getActions().size());
    }
}
