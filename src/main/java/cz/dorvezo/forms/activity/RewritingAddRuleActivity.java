/*
 * Lets the user build or edit one number-rewriting rule as two lists, conditions and actions, each
 * shown as a column of editable rows. onCreate reads the rule set from an intent extra and either
 * starts a new Rule or loads an existing one by index. The add buttons open reused dialogs; before
 * each opening, prepareShow*Dialog hides the types the rule already has. processButtonDialog then
 * appends a model entry and an item view together. Long press plus the context menu deletes an
 * entry. saveAndClose copies each row's text or spinner choice back into the model and returns the
 * serialized rules as the activity result.
 */
package cz.dorvezo.forms.activity;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.view.ViewCompat;
import android.text.InputType;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.data.nrewrite.NRewriting;
import cz.dorvezo.data.nrewrite.Rule;
import cz.dorvezo.data.nrewrite.RuleAction;
import cz.dorvezo.data.nrewrite.RuleCondition;
import cz.dorvezo.gui.R;
import cz.dorvezo.libsoftphone.data.DialAction;
import cz.dorvezo.util.Types;
import cz.dorvezo.util.Util;

import java.util.Locale;

/**
 * Keeps mRule and its item views in step. Each condition or action type has one numeric code and
 * one view tag, and items are found by tag when they are removed or saved. The add dialogs hide
 * types the rule already contains, so a rule built here holds at most one item per type, and
 * findViewWithTag finds the right row.
 */
public class RewritingAddRuleActivity extends RewritingBase {

    /**
     * Tags for condition rows in mListConditionsView, one per condition type code 1 to 7, set in
     * addConditionView and used again by removeConditionView and saveAndClose to find that row.
     */
    private static final String TAG_START_WITH = "start_with";
    private static final String TAG_DOES_NOT_START_WITH = "does_not_start_with";
    private static final String TAG_EQUALS = "equals";
    private static final String TAG_LENGTH_EQUALS = "length_equals";
    private static final String TAG_SHORTER_THAN = "shorter_than";
    private static final String TAG_LONGER_THAN = "longer_than";
    private static final String TAG_NETWORK_TYPE = "network_type";

    /**
     * Tags for action rows in mListActionsView, one per action type code 1, 2, 3, 4, 6 and 8. They
     * follow the same lookup scheme as the condition tags.
     */
    private static final String TAG_REPLACE_WITH = "replace_with";
    private static final String TAG_PREPEND = "prepend";
    private static final String TAG_APPEND = "append";
    private static final String TAG_TRY_OTHERS = "try_others";
    private static final String TAG_OVERRIDE_DIAL_OUT_ACCOUNT = "override_dial_out_account";
    private static final String TAG_OVERRIDE_DIAL_ACTION = "override_dial_action";

    /**
     * Ids passed to showAddRuleDialog to choose which picker dialog to build.
     */
    private static final int DIALOG_SHOW_CONDITIONS = 1001;
    private static final int DIALOG_SHOW_ACTIONS = 1002;

    /**
     * Used both as the default edit_rule index meaning "new rule" and as the paramHint value that
     * tells bindRuleItemView to hide the text field.
     */
    private static final int NO_PARAM = -1;

    /**
     * Made INVISIBLE by the checkDisable* methods once no further type could be added, and made
     * visible again after a deletion.
     */
    private FloatingActionButton mButtonAddCondition;
    private FloatingActionButton mButtonAddAction;

    /**
     * Placeholder texts shown while the matching model list is empty; they are hidden on add and
     * shown again on remove.
     */
    private View mTextNoConditions;
    private View mTextNoActions;

    /**
     * Containers holding one inflated rewriting_rule_item row per condition or action, in the
     * order they were added.
     */
    private LinearLayout mListConditionsView;
    private LinearLayout mListActionsView;

    private View mSeparatorView;

    /**
     * Inflated once in onCreate and placed into a new AlertDialog on every open, which is why
     * showAddRuleDialog first detaches them from any earlier dialog.
     */
    private View mConditionsDialogView;
    private View mActionsDialogView;

    /**
     * Groups inside the conditions dialog whose visibility prepareShowConditionsDialog sets from
     * the types already present.
     */
    private View mConditionsPrefix;
    private View mConditionsLength;
    private View mConditionNetworkType;

    /**
     * mIsNumberRewriting controls whether the network-type condition and the override actions are
     * offered. mIsGlobalSetting hides the dial-out-account override when true.
     */
    private boolean mIsNumberRewriting;
    private boolean mIsGlobalSetting;

    /**
     * The rule being edited; every add and delete updates it before the views are refreshed, since
     * the visibility checks read the model, not the views.
     */
    private Rule mRule;
    /**
     * Parsed from the intent's rewriting data and serialized back into the result in saveAndClose;
     * cleared after saving.
     */
    private NRewriting mNRewriting;

    // Store type of action or condition which is selected to be deleted by long touch
    private int mSelectedToDeleteType = -1;
    /**
     * Says whether mSelectedToDeleteType refers to a condition or an action, because the two share
     * type numbers (for example 1 is both start-with and replace-with).
     */
    private boolean mConditionIsSelectedToDeleted = false;
    private boolean mActionIsSelectedToDeleted = false;
    /**
     * True when an edit_rule index was given; saveAndClose then skips addRule because the rule was
     * taken from mNRewriting.
     */
    private boolean mModeEdit = false;

    /**
     * Order of this array defines the override-dial-action spinner positions. addActionView maps a
     * saved value to an index here, and saveAndClose maps the selected position back, so both
     * depend on the adapter being built from this same array.
     */
    private final DialAction[] mDialActions = new DialAction[]{
            DialAction.AutoCall, DialAction.VoiceCall, DialAction.VideoCall,
            DialAction.GsmCall, DialAction.WebCallback, DialAction.CallThrough,
            DialAction.Text, DialAction.ShowOptions
    };

    /**
     * Entries shown for the network-type condition; addConditionView matches a saved param against
     * them case-insensitively.
     */
    private final String[] mNetworkTypes = AndroidUtil.getStringArray(R.array.condition_network_types);


    /**
     * Reads the mode flags and rule data from the intent and wires up the views. The per-mode
     * sections of both dialogs are shown or hidden once here, and their buttons are only wired
     * later when mIsNumberRewriting is set. With no edit_rule extra the default -1 equals
     * NO_PARAM, so a fresh Rule is created. For example, edit_rule = 2 loads rule 2 and builds its
     * rows through bindExistedRule.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mIsNumberRewriting = getIntent().getBooleanExtra("INTENT_EXTRA_IS_NUMBER_REWRITING", false);
        mIsGlobalSetting = getIntent().getBooleanExtra("INTENT_EXTRA_GLOBAL_SETTING", true); // or per-account setting

        mButtonAddCondition = findViewById(R.id.add_conditions);
        mButtonAddAction = findViewById(R.id.add_actions);

        // Elevation is set to zero so the floating buttons draw flat.
        ViewCompat.setElevation(mButtonAddCondition, 0);
        ViewCompat.setElevation(mButtonAddAction, 0);

        mTextNoConditions = findViewById(R.id.no_conditions);
        mTextNoActions = findViewById(R.id.no_actions);
        mListConditionsView = findViewById(R.id.list_conditions);
        mListActionsView = findViewById(R.id.list_actions);

        mSeparatorView = findViewById(R.id.separator);
        mSeparatorView.setBackgroundColor(Color.parseColor("#A0A0A0"));

        mConditionsDialogView = getLayoutInflater().inflate(R.layout.rewriting_conditions_dialog, null);
        mActionsDialogView = getLayoutInflater().inflate(R.layout.rewriting_actions_dialog, null);

        mConditionsPrefix = mConditionsDialogView.findViewById(R.id.condition_prefix);
        mConditionsLength = mConditionsDialogView.findViewById(R.id.condition_length);
        mConditionNetworkType = mConditionsDialogView.findViewById(R.id.network_type);

        mConditionsDialogView.findViewById(R.id.condition_network).setVisibility(
                mIsNumberRewriting ? View.VISIBLE : View.GONE);
        mActionsDialogView.findViewById(R.id.action_override).setVisibility(
                mIsNumberRewriting ? View.VISIBLE : View.GONE);

        // Visibility is prepared before the dialog is shown, so the dialog only lists types the
        // rule does not yet have.
        mButtonAddCondition.setOnClickListener(view -> {
            prepareShowConditionsDialog();
            showAddRuleDialog(DIALOG_SHOW_CONDITIONS);
        });

        mButtonAddAction.setOnClickListener(view -> {
            prepareShowActionDialog();
            showAddRuleDialog(DIALOG_SHOW_ACTIONS);
        });

        mNRewriting = new NRewriting(getIntent().getStringExtra("INTENT_EXTRA_REWRITING_DATA"));

        int indexRuleEdit = getIntent().getIntExtra("edit_rule", -1);
        mModeEdit = indexRuleEdit != NO_PARAM;
        if (!mModeEdit) {
            mRule = new Rule();
        } else {
            mRule = mNRewriting.getRuleAt(indexRuleEdit);
            bindExistedRule();
        }
    }

    /**
     * Builds one row per existing condition and action in model order. Each add also runs the
     * button-visibility checks, so the add buttons end up reflecting the loaded rule.
     */
    private void bindExistedRule() {
        for (RuleCondition ruleCondition : mRule.getConditions()) {
            addConditionView(ruleCondition);
        }
        for (RuleAction ruleAction : mRule.getActions()) {
            addActionView(ruleAction);
        }
    }

    /**
     * Builds a fresh AlertDialog around the reused dialog view and wires each type button with its
     * type code. Condition buttons use codes 1 to 7. Action buttons use 1, 2, 3, 4, 6 and 8,
     * skipping 5 and 7. The network-type and override-dial-action buttons are wired only for
     * number rewriting. Listeners are assigned again on every call so that each click dismisses
     * the dialog just created. An id not matching either case shows nothing.
     */
    public void showAddRuleDialog(int dialogId) {
        AlertDialog dialog;
        AlertDialog.Builder builder;
        TextView dialogTitleView = Util.createDialogTitle(this, "");
        builder = new AlertDialog.Builder(this);
        builder.setCustomTitle(dialogTitleView);

        switch (dialogId) {
            case DIALOG_SHOW_CONDITIONS:
                dialogTitleView.setText(R.string.condition_type);

                // The view may still be attached to the previous dialog's frame, and a view cannot
                // be given a second parent.
                removeFromParent(mConditionsDialogView);
                builder.setView(mConditionsDialogView);

                dialog = builder.create();

                processButtonDialog(dialog, mConditionsDialogView, R.id.start_with, false, 1);
                processButtonDialog(dialog, mConditionsDialogView, R.id.does_not_start_with, false, 2);
                processButtonDialog(dialog, mConditionsDialogView, R.id.equals, false, 3);
                processButtonDialog(dialog, mConditionsDialogView, R.id.length_equals, false, 4);
                processButtonDialog(dialog, mConditionsDialogView, R.id.shorter_than, false, 5);
                processButtonDialog(dialog, mConditionsDialogView, R.id.longer_than, false, 6);
                if (mIsNumberRewriting) {
                    processButtonDialog(dialog, mConditionsDialogView, R.id.network_type, false, 7);
                }

                // The width is set after show because the dialog window is laid out when shown.
                dialog.show();
                setDialogWidth(dialog);
                break;
            case DIALOG_SHOW_ACTIONS:

                removeFromParent(mActionsDialogView);
                dialogTitleView.setText(R.string.action_type);
                builder.setView(mActionsDialogView);
                dialog = builder.create();

                processButtonDialog(dialog, mActionsDialogView, R.id.replace_with, true, 1);
                processButtonDialog(dialog, mActionsDialogView, R.id.prepend, true, 2);
                processButtonDialog(dialog, mActionsDialogView, R.id.append, true, 3);
                processButtonDialog(dialog, mActionsDialogView, R.id.try_others, true, 4);
                processButtonDialog(dialog, mActionsDialogView, R.id.override_dial_out_account, true, 6);
                if (mIsNumberRewriting) {
                    processButtonDialog(dialog, mActionsDialogView, R.id.override_dial_action, true, 8);
                }

                dialog.show();
                setDialogWidth(dialog);
                break;
        }
    }

    /**
     * Attaches a click handler that closes the dialog and appends a new, parameterless entry of
     * ruleType to the rule. The entry goes into the model before its row is built, because
     * addActionView and addConditionView read the model size to hide the empty text and to decide
     * whether the add button stays visible.
     */
    private void processButtonDialog(AlertDialog dialog, View dialogView, int id, boolean isAction, int ruleType) {
        Button button = dialogView.findViewById(id);
        button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f);

        button.setOnClickListener(view -> {
            dialog.dismiss();
            if (isAction) {
                RuleAction action = new RuleAction();
                action.setType(ruleType);
                mRule.getActions().add(action);
                addActionView(action);
            } else {
                RuleCondition condition = new RuleCondition();
                condition.setType(ruleType);
                mRule.getConditions().add(condition);
                addConditionView(condition);
            }
        });
    }


    /**
     * Inflates one row for ruleAction and fills it by type. Types 1 to 3 get a text field with a
     * prefix or suffix hint. Types 4 and 6 hide the field through NO_PARAM. Type 8 swaps the field
     * for a spinner of dial actions. A type outside these cases is still added, as a row with no
     * tag. The row is then registered for long press and the context menu, appended, and the
     * backgrounds and add button are recomputed.
     */
    protected void addActionView(RuleAction ruleAction) {
        View ruleActionView = getLayoutInflater().inflate(R.layout.rewriting_rule_item, null);
        switch (ruleAction.getType()) {
            case 3:
                ruleActionView.setTag(TAG_APPEND);
                bindRuleItemView(ruleActionView, R.string.action_append, ruleAction.getParam(), R.string.suffix);
                break;
            case 2:
                ruleActionView.setTag(TAG_PREPEND);
                bindRuleItemView(ruleActionView, R.string.action_prepend, ruleAction.getParam(), R.string.prefix);
                break;
            case 1:
                ruleActionView.setTag(TAG_REPLACE_WITH);
                bindRuleItemView(ruleActionView, R.string.action_replace_with, ruleAction.getParam(), R.string.prefix);
                break;
            case 4:
                ruleActionView.setTag(TAG_TRY_OTHERS);
                bindRuleItemView(ruleActionView, R.string.action_try_others, ruleAction.getParam(), NO_PARAM);
                break;
            case 6:
                ruleActionView.setTag(TAG_OVERRIDE_DIAL_OUT_ACCOUNT);
                bindRuleItemView(ruleActionView, R.string.action_override_dial_out_account, ruleAction.getParam(), NO_PARAM);
                break;
            case 8:
                ruleActionView.setTag(TAG_OVERRIDE_DIAL_ACTION);
                TextView typeView = ruleActionView.findViewById(R.id.type);
                typeView.setText(R.string.override_dial_action);

                ruleActionView.findViewById(R.id.param).setVisibility(View.GONE);
                Spinner spinner = ruleActionView.findViewById(R.id.spinner);
                spinner.setVisibility(View.VISIBLE);
                // Types.convert fills a String array of the same length with each DialAction's
                // label, so adapter position i matches mDialActions[i].
                ArrayAdapter<String> availableAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item,
                        Types.<DialAction, String>convert(mDialActions, new String[mDialActions.length], DialAction::getLabel));
                availableAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                spinner.setAdapter(availableAdapter);
                // Position 0 is the fallback when the saved param matches none of mDialActions,
                // including a newly added action with no param.
                spinner.setSelection(0);

                DialAction dialAction = DialAction.fromString(ruleAction.getParam());
                for (int i = 0; i < mDialActions.length; i++) {
                    if (mDialActions[i] == dialAction) {
                        spinner.setSelection(i);
                        break;
                    }
                }
                break;
        }


        if (ruleActionView != null) {
            // Returning false leaves the long click unconsumed, so the context menu still opens;
            // the handler only records which row was pressed.
            ruleActionView.setOnLongClickListener(view -> {
                mSelectedToDeleteType = ruleAction.getType();
                mActionIsSelectedToDeleted = true;
                mConditionIsSelectedToDeleted = false;
                return false;
            });

            ruleActionView.setOnCreateContextMenuListener(this);
            mListActionsView.addView(ruleActionView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ROW_HEIGHT));
            fillActionsBackground();
        }

        if (mRule.getActions().size() > 0) {
            mTextNoActions.setVisibility(View.GONE);
        }
        checkDisableAddActionButton();
    }

    /**
     * Condition counterpart of addActionView. Types 1 to 3 get a prefix or number hint, types 4 to
     * 6 a length hint, and type 7 shows a spinner instead of the text field. The same long-press,
     * context-menu, background and button-visibility steps follow.
     */
    protected void addConditionView(RuleCondition ruleCondition) {
        View ruleConditionView = getLayoutInflater().inflate(R.layout.rewriting_rule_item, null);
        switch (ruleCondition.getType()) {
            case 1:
                ruleConditionView.setTag(TAG_START_WITH);
                bindRuleItemView(ruleConditionView, R.string.condition_starts_with, ruleCondition.getParam(), R.string.prefix);
                break;
            case 2:
                ruleConditionView.setTag(TAG_DOES_NOT_START_WITH);
                bindRuleItemView(ruleConditionView, R.string.condition_does_not_start_with, ruleCondition.getParam(), R.string.prefix);
                break;
            case 3:
                ruleConditionView.setTag(TAG_EQUALS);
                bindRuleItemView(ruleConditionView, R.string.condition_equals, ruleCondition.getParam(), R.string.number_equal);
                break;
            case 7:
                ruleConditionView.setTag(TAG_NETWORK_TYPE);
                TextView typeView = ruleConditionView.findViewById(R.id.type);
                typeView.setText(R.string.condition_network_type);

                ruleConditionView.findViewById(R.id.param).setVisibility(View.GONE);
                Spinner spinner = ruleConditionView.findViewById(R.id.spinner);
                spinner.setVisibility(View.VISIBLE);
                // The loop below selects the entry whose text matches the saved param ignoring
                // case, since saveAndClose stores it lowercased; with no match, or an empty param,
                // position 0 stays selected.
                spinner.setSelection(0);

                for (int i = 0; i < mNetworkTypes.length; i++) {
                    if (mNetworkTypes[i].equalsIgnoreCase(ruleCondition.getParam())) {
                        spinner.setSelection(i);
                        break;
                    }
                }

                break;
            case 4:
                ruleConditionView.setTag(TAG_LENGTH_EQUALS);
                bindRuleItemView(ruleConditionView, R.string.condition_length_equals, ruleCondition.getParam(), R.string.length);
                break;
            case 5:
                ruleConditionView.setTag(TAG_SHORTER_THAN);
                bindRuleItemView(ruleConditionView, R.string.condition_shorter_than, ruleCondition.getParam(), R.string.length);
                break;
            case 6:
                ruleConditionView.setTag(TAG_LONGER_THAN);
                bindRuleItemView(ruleConditionView, R.string.condition_longer_than, ruleCondition.getParam(), R.string.length);
                break;
        }
        if (ruleConditionView != null) {
            ruleConditionView.setOnLongClickListener(view -> {
                mSelectedToDeleteType = ruleCondition.getType();
                mConditionIsSelectedToDeleted = true;
                mActionIsSelectedToDeleted = false;
                return false;
            });

            ruleConditionView.setOnCreateContextMenuListener(this);
            mListConditionsView.addView(ruleConditionView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ROW_HEIGHT));
            fillConditionsBackground();
        }

        if (mRule.getConditions().size() > 0) {
            mTextNoConditions.setVisibility(View.GONE);
        }
        checkDisableAddConditionButton();
    }

    /** Binding views to condition or action view */
    private void bindRuleItemView(View ruleView, int typeText, String param, int paramHint) {
        TextView typeView = ruleView.findViewById(R.id.type);
        typeView.setText(typeText);

        EditText paramView = ruleView.findViewById(R.id.param);
        paramView.setTextSize(TypedValue.COMPLEX_UNIT_PX, TEXT_SMALL_SIZE);

        if (paramHint == NO_PARAM) {
            paramView.setVisibility(View.GONE);
        } else {
            if (typeText == R.string.override_dial_action) {
                paramView.setInputType(InputType.TYPE_CLASS_TEXT);
            }

            if (TextUtils.isEmpty(param)) {
                paramView.setHint(paramHint);
                paramView.requestFocus();
            } else {
                paramView.setText(param);
            }
        }
    }

    /**
     * Gives the visible rows a joined-card look. With one visible row it is fully rounded. With
     * several, the first is top-rounded, the last bottom-rounded and the middle ones square. For
     * example, three visible rows give top, none, bottom. Hidden rows are skipped but still get
     * the 10,3,10,3 padding.
     */
    private void fillConditionsBackground() {
        int firstVisibleChild = -1;
        int lastVisibleChild = -1;
        for (int i = 0, count = mListConditionsView.getChildCount(); i < count; ++i) {
            View child = mListConditionsView.getChildAt(i);
            child.setPadding(10, 3, 10, 3);
            if (child.getVisibility() == View.VISIBLE) {
                if (firstVisibleChild == -1) {
                    firstVisibleChild = i;
                } else {
                    lastVisibleChild = i;
                    child.setBackgroundResource(R.drawable.no_rounded_bg);
                }
            }
        }
        if (firstVisibleChild != -1) {
            if (lastVisibleChild == -1) {
                mListConditionsView.getChildAt(firstVisibleChild)
                        .setBackgroundResource(R.drawable.rounded_bg);
            } else {
                mListConditionsView.getChildAt(firstVisibleChild)
                        .setBackgroundResource(R.drawable.top_rounded_bg);
                mListConditionsView.getChildAt(lastVisibleChild)
                        .setBackgroundResource(R.drawable.bottom_rounded_bg);
            }
        }
    }

    /**
     * Hides the add-condition button when no condition group would still offer a choice. That
     * means a prefix-type condition (1, 2 or 3) is present, and either length-equals (4) or both
     * shorter-than (5) and longer-than (6) are present. For example, {1, 5, 6} hides it, while {1,
     * 5} keeps it because longer-than is still free. The network-type condition (7) is not part of
     * this check.
     */
    private void checkDisableAddConditionButton() {
        boolean conditionPrefix = true;
        boolean conditionLengthEquals = false;
        boolean conditionLengthShorterThan = false;
        boolean conditionLengthLongerThan = false;
        int ruleType;

        for (RuleCondition ruleCondition : mRule.getConditions()) {
            ruleType = ruleCondition.getType();
            switch (ruleType) {
                case 2:
                case 1:
                case 3:
                    conditionPrefix = false;
                    break;
                case 4:
                    conditionLengthEquals = true;
                    break;
                case 6:
                    conditionLengthLongerThan = true;
                    break;
                case 5:
                    conditionLengthShorterThan = true;
                    break;
            }
        }

        // conditionPrefix starts true and turns false as soon as any of types 1, 2 or 3 is
        // present, because those three share one slot in the dialog.
        if (!conditionPrefix && (conditionLengthEquals || (conditionLengthShorterThan && conditionLengthLongerThan))) {
            mButtonAddCondition.setVisibility(View.INVISIBLE);
        } else {
            mButtonAddCondition.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Same top, middle and bottom background scheme as fillConditionsBackground, applied to the
     * action rows.
     */
    private void fillActionsBackground() {
        int firstVisibleChild = -1;
        int lastVisibleChild = -1;
        for (int i = 0, count = mListActionsView.getChildCount(); i < count; ++i) {
            View child = mListActionsView.getChildAt(i);
            child.setPadding(10, 3, 10, 3);
            if (child.getVisibility() == View.VISIBLE) {
                if (firstVisibleChild == -1) {
                    firstVisibleChild = i;
                } else {
                    lastVisibleChild = i;
                    child.setBackgroundResource(R.drawable.no_rounded_bg);
                }
            }
        }
        if (firstVisibleChild != -1) {
            if (lastVisibleChild == -1) {
                mListActionsView.getChildAt(firstVisibleChild)
                        .setBackgroundResource(R.drawable.rounded_bg);
            } else {
                mListActionsView.getChildAt(firstVisibleChild)
                        .setBackgroundResource(R.drawable.top_rounded_bg);
                mListActionsView.getChildAt(lastVisibleChild)
                        .setBackgroundResource(R.drawable.bottom_rounded_bg);
            }
        }
    }

    /**
     * Hides the add-action button only when prepend, append, try-others (4), override dial-out
     * account (6) and override dial action (8) are all present, and replace-with is either present
     * or not offerable. Replace-with is offerable only when the rule has a prefix-type condition
     * (1, 2 or 3). For example, actions {2, 3, 4, 6, 8} with no prefix condition hide the button,
     * and adding a start-with condition would show it again.
     */
    private void checkDisableAddActionButton() {
        boolean actionReplaceWith = false;
        boolean actionPrepend = false;
        boolean actionAppend = false;
        boolean actionContinue = false;
        boolean actionOverrideDialOutAccount = false;
        boolean actionOverrideDialAction = false;
        boolean actionReplaceWithVisible = false;

        int ruleType;
        for (RuleAction ruleAction : mRule.getActions()) {
            ruleType = ruleAction.getType();
            switch (ruleType) {
                case 1:
                    actionReplaceWith = true;
                    break;
                case 2:
                    actionPrepend = true;
                    break;
                case 3:
                    actionAppend = true;
                    break;
                case 4:
                    actionContinue = true;
                    break;
                case 6:
                    actionOverrideDialOutAccount = true;
                    break;
                case 8:
                    actionOverrideDialAction = true;
                    break;
            }
        }

        for (RuleCondition ruleCondition : mRule.getConditions()) {
            ruleType = ruleCondition.getType();
            switch (ruleType) {
                case 2:
                case 1:
                case 3:
                    actionReplaceWithVisible = true;
                    break;
            }
        }

        if ((!actionReplaceWithVisible || actionReplaceWith)
                && actionPrepend && actionAppend && actionContinue && actionOverrideDialOutAccount
                && actionOverrideDialAction) {
            mButtonAddAction.setVisibility(View.INVISIBLE);
        } else {
            mButtonAddAction.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Sets which condition buttons the dialog shows, based on the types already in mRule. Types 1,
     * 2 and 3 share one prefix group that disappears once any of them exists. Length-equals
     * excludes the other two length types and the reverse. For example, with only shorter-than
     * present, the length group stays visible, showing longer-than but neither shorter-than nor
     * length-equals.
     */
    public void prepareShowConditionsDialog() {
        boolean conditionPrefix = true;
        boolean conditionLengthEquals = false;
        boolean conditionLengthShorterThan = false;
        boolean conditionLengthLongerThan = false;
        boolean conditionNetworkType = false;
        int ruleType;

        for (RuleCondition ruleCondition : mRule.getConditions()) {
            ruleType = ruleCondition.getType();
            switch (ruleType) {
                case 2:
                case 1:
                case 3:
                    conditionPrefix = false;
                    break;
                case 4:
                    conditionLengthEquals = true;
                    break;
                case 7:
                    conditionNetworkType = true;
                    break;
                case 6:
                    conditionLengthLongerThan = true;
                    break;
                case 5:
                    conditionLengthShorterThan = true;
                    break;
            }
        }

        if (conditionPrefix) {
            mConditionsPrefix.setVisibility(View.VISIBLE);
        } else {
            mConditionsPrefix.setVisibility(View.GONE);
        }

        if (conditionLengthEquals) {
            mConditionsLength.setVisibility(View.GONE);
        } else {
            mConditionsLength.setVisibility(View.VISIBLE);
        }

        // Each length button sits in its own parent container, and visibility is toggled on that
        // container so the button and anything beside it hide together.
        View shorterSpan = (View) mConditionsLength.findViewById(R.id.shorter_than).getParent();
        View lengthEqualsSpan = (View) mConditionsLength.findViewById(R.id.length_equals).getParent();
        View longerSpan = (View) mConditionsLength.findViewById(R.id.longer_than).getParent();

        if (conditionLengthShorterThan) {
            shorterSpan.setVisibility(View.GONE);
        } else {
            shorterSpan.setVisibility(View.VISIBLE);
        }

        if (conditionLengthLongerThan) {
            longerSpan.setVisibility(View.GONE);
        } else {
            longerSpan.setVisibility(View.VISIBLE);
        }

        if (conditionLengthShorterThan || conditionLengthLongerThan) {
            lengthEqualsSpan.setVisibility(View.GONE);
        } else {
            lengthEqualsSpan.setVisibility(View.VISIBLE);
        }

        if (conditionNetworkType) {
            mConditionNetworkType.setVisibility(View.GONE);
        } else {
            mConditionNetworkType.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Sets which action buttons the dialog shows, based on the actions already in mRule. Each
     * action type is offered at most once. Replace-with also needs a prefix-type condition.
     * Dial-out-account override needs number rewriting and a per-account (non-global) setting.
     * Dial-action override needs number rewriting. For example, in a global number-rewriting rule
     * with no actions and no conditions, replace-with and the account override are hidden, and the
     * other four are shown.
     */
    public void prepareShowActionDialog() {
        boolean actionReplaceWith = false;
        boolean actionPrepend = false;
        boolean actionAppend = false;
        boolean actionContinue = false;
        boolean actionOverrideDialOutAccount = false;
        boolean actionOverrideDialAction = false;

        int ruleType;

        for (RuleAction ruleAction : mRule.getActions()) {
            ruleType = ruleAction.getType();
            switch (ruleType) {
                case 1:
                    actionReplaceWith = true;
                    break;
                case 2:
                    actionPrepend = true;
                    break;
                case 3:
                    actionAppend = true;
                    break;
                case 4:
                    actionContinue = true;
                    break;
                case 6:
                    actionOverrideDialOutAccount = true;
                    break;
                case 8:
                    actionOverrideDialAction = true;
                    break;
            }
        }

        View replaceWithSpan = (View) mActionsDialogView.findViewById(R.id.replace_with).getParent();
        View prependSpan = (View) mActionsDialogView.findViewById(R.id.prepend).getParent();
        View appendSpan = (View) mActionsDialogView.findViewById(R.id.append).getParent();
        View continueSpan = (View) mActionsDialogView.findViewById(R.id.try_others).getParent();
        View overrideDialOutAccountSpan = (View) mActionsDialogView.findViewById(R.id.override_dial_out_account).getParent();
        View overrideDialActionSpan = (View) mActionsDialogView.findViewById(R.id.override_dial_action).getParent();

        boolean actionReplaceWithVisible = false;
        for (RuleCondition ruleCondition : mRule.getConditions()) {
            ruleType = ruleCondition.getType();
            switch (ruleType) {
                case 2:
                case 1:
                case 3:
                    actionReplaceWithVisible = true;
                    break;
            }
        }

        if (!actionReplaceWithVisible || actionReplaceWith) {
            replaceWithSpan.setVisibility(View.GONE);
        } else {
            replaceWithSpan.setVisibility(View.VISIBLE);
        }

        if (actionPrepend) {
            prependSpan.setVisibility(View.GONE);
        } else {
            prependSpan.setVisibility(View.VISIBLE);
        }

        if (actionAppend) {
            appendSpan.setVisibility(View.GONE);
        } else {
            appendSpan.setVisibility(View.VISIBLE);
        }

        if (actionContinue) {
            continueSpan.setVisibility(View.GONE);
        } else {
            continueSpan.setVisibility(View.VISIBLE);
        }

        if (mIsNumberRewriting && !mIsGlobalSetting && !actionOverrideDialOutAccount) {
            overrideDialOutAccountSpan.setVisibility(View.VISIBLE);
        } else {
            overrideDialOutAccountSpan.setVisibility(View.GONE);
        }

        if (mIsNumberRewriting && !actionOverrideDialAction) {
            overrideDialActionSpan.setVisibility(View.VISIBLE);
        } else {
            overrideDialActionSpan.setVisibility(View.GONE);
        }
    }


    /**
     * Registered on every row through setOnCreateContextMenuListener. The menu is rebuilt from
     * number_rewriting each time, and its delete item is handled in onContextItemSelected using
     * the selection the row's long-press handler recorded just before.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        menu.clear();
        getMenuInflater().inflate(R.menu.number_rewriting, menu);
        super.onCreateContextMenu(menu, v, menuInfo);
    }

    /**
     * On delete, removes the first entry of the recorded type from whichever list the flags name,
     * then removes its row by tag. Both the model list and the row are found by type alone, which
     * relies on each type appearing once per list. Other menu items go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        final boolean ret;
        switch (item.getItemId()) {
            case R.id.menu_nrewrite_delete:

                if (mConditionIsSelectedToDeleted) {
                    RuleCondition deleteCondition = null;
                    for (RuleCondition ruleCondition : mRule.getConditions()) {
                        if (ruleCondition.getType() == mSelectedToDeleteType) {
                            deleteCondition = ruleCondition;
                            break;
                        }
                    }
                    if (deleteCondition != null) {
                        mRule.getConditions().remove(deleteCondition);
                        removeConditionView(deleteCondition.getType());
                    }
                    mConditionIsSelectedToDeleted = false;
                }

                if (mActionIsSelectedToDeleted) {
                    RuleAction deleteAction = null;
                    for (RuleAction ruleAction : mRule.getActions()) {
                        if (ruleAction.getType() == mSelectedToDeleteType) {
                            deleteAction = ruleAction;
                            break;
                        }
                    }
                    if (deleteAction != null) {
                        mRule.getActions().remove(deleteAction);
                        removeActionView(deleteAction.getType());
                    }
                    mActionIsSelectedToDeleted = false;
                }

                // -1 means nothing is selected. A long press clears the other flag, so a later menu
                // cannot delete a stale selection.
                mSelectedToDeleteType = -1;
                ret = true;
                break;
            default:
                ret = super.onContextItemSelected(item);
                break;
        }
        return ret;
    }

    /**
     * Finds the condition row by the tag for its type and removes it. When the model list is empty
     * the placeholder comes back, and the add button is rechecked since a slot may have opened. An
     * unknown type removes no row but still runs the checks.
     */
    private void removeConditionView(int type) {
        View ruleConditionView = null;
        switch (type) {
            case 1:
                ruleConditionView = mListConditionsView.findViewWithTag(TAG_START_WITH);
                break;
            case 2:
                ruleConditionView = mListConditionsView.findViewWithTag(TAG_DOES_NOT_START_WITH);
                break;
            case 7:
                ruleConditionView = mListConditionsView.findViewWithTag(TAG_NETWORK_TYPE);
                break;
            case 3:
                ruleConditionView = mListConditionsView.findViewWithTag(TAG_EQUALS);
                break;
            case 4:
                ruleConditionView = mListConditionsView.findViewWithTag(TAG_LENGTH_EQUALS);
                break;
            case 5:
                ruleConditionView = mListConditionsView.findViewWithTag(TAG_SHORTER_THAN);
                break;
            case 6:
                ruleConditionView = mListConditionsView.findViewWithTag(TAG_LONGER_THAN);
                break;
        }

        if (ruleConditionView != null) {
            mListConditionsView.removeView(ruleConditionView);
            fillConditionsBackground();
        }

        if (mRule.getConditions().size() == 0) {
            mTextNoConditions.setVisibility(View.VISIBLE);
        }
        checkDisableAddConditionButton();
    }

    /**
     * Action counterpart of removeConditionView, using the action tags and mListActionsView.
     */
    private void removeActionView(int type) {
        View ruleActionView = null;
        switch (type) {
            case 3:
                ruleActionView = mListActionsView.findViewWithTag(TAG_APPEND);
                break;
            case 2:
                ruleActionView = mListActionsView.findViewWithTag(TAG_PREPEND);
                break;
            case 1:
                ruleActionView = mListActionsView.findViewWithTag(TAG_REPLACE_WITH);
                break;
            case 4:
                ruleActionView = mListActionsView.findViewWithTag(TAG_TRY_OTHERS);
                break;
            case 6:
                ruleActionView = mListActionsView.findViewWithTag(TAG_OVERRIDE_DIAL_OUT_ACCOUNT);
                break;
            case 8:
                ruleActionView = mListActionsView.findViewWithTag(TAG_OVERRIDE_DIAL_ACTION);
                break;
        }
        if (ruleActionView != null) {
            mListActionsView.removeView(ruleActionView);
            fillActionsBackground();
        }
        if (mRule.getActions().size() == 0) {
            mTextNoActions.setVisibility(View.VISIBLE);
        }
        checkDisableAddActionButton();
    }

    /**
     * Detaches a reused dialog view by clearing its old frame; the cast expects a FrameLayout
     * parent.
     */
    private void removeFromParent(View v) {
        if (v.getParent() != null) {
            FrameLayout frame = (FrameLayout) v.getParent();
            frame.removeAllViews();
        }
    }

    /**
     * Sizes the dialog to 80% of the screen width, truncated to whole pixels; for example a
     * 1080-pixel screen gives 864. The height wraps the content.
     */
    private void setDialogWidth(AlertDialog d) {
        d.getWindow().setLayout((int) (AndroidUtil.getScreenWidth() * 0.8), ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    /**
     * Writes each row's current input into its model entry, found by tag, then appends the rule
     * only when it is new. The whole rule set is returned as the result extra under the same key
     * onCreate reads. Text rows save their trimmed-as-typed text, with null or empty stored as "".
     * The network-type spinner text is lowercased with Locale.ROOT. The dial-action spinner
     * position is saved as the matching mDialActions entry's toString().
     */
    @Override
    protected void saveAndClose() {

        View ruleItemView = null;
        String param = null;

        for (RuleCondition ruleCondition : mRule.getConditions()) {
            ruleItemView = null;
            switch (ruleCondition.getType()) {
                case 1:
                    ruleItemView = mListConditionsView.findViewWithTag(TAG_START_WITH);
                    break;
                case 2:
                    ruleItemView = mListConditionsView.findViewWithTag(TAG_DOES_NOT_START_WITH);
                    break;
                case 7:
                    ruleItemView = mListConditionsView.findViewWithTag(TAG_NETWORK_TYPE);
                    break;
                case 3:
                    ruleItemView = mListConditionsView.findViewWithTag(TAG_EQUALS);
                    break;
                case 4:
                    ruleItemView = mListConditionsView.findViewWithTag(TAG_LENGTH_EQUALS);
                    break;
                case 5:
                    ruleItemView = mListConditionsView.findViewWithTag(TAG_SHORTER_THAN);
                    break;
                case 6:
                    ruleItemView = mListConditionsView.findViewWithTag(TAG_LONGER_THAN);
                    break;
            }

            // Entries whose row cannot be found keep their existing param.
            if (ruleItemView != null) {
                param = null;
                switch (ruleCondition.getType()) {
                    case 1:
                    case 2:
                    case 3:
                    case 5:
                    case 6:
                    case 4:
                        EditText paramView = ruleItemView.findViewById(R.id.param);
                        param = paramView.getText().toString();
                        ruleCondition.setParam(TextUtils.isEmpty(param) ? "" : param);
                        break;
                    case 7:
                        Spinner spinner = ruleItemView.findViewById(R.id.spinner);
                        param = spinner.getSelectedItem().toString().toLowerCase(Locale.ROOT);
                        break;
                }
                if (TextUtils.isEmpty(param)) {
                    param = "";
                }
                ruleCondition.setParam(param);
            }
        }

        for (RuleAction ruleAction : mRule.getActions()) {
            ruleItemView = null;
            switch (ruleAction.getType()) {
                case 3:
                    ruleItemView = mListActionsView.findViewWithTag(TAG_APPEND);
                    break;
                case 2:
                    ruleItemView = mListActionsView.findViewWithTag(TAG_PREPEND);
                    break;
                case 1:
                    ruleItemView = mListActionsView.findViewWithTag(TAG_REPLACE_WITH);
                    break;
                case 4:
                    ruleItemView = mListActionsView.findViewWithTag(TAG_TRY_OTHERS);
                    break;
                case 6:
                    ruleItemView = mListActionsView.findViewWithTag(TAG_OVERRIDE_DIAL_OUT_ACCOUNT);
                    break;
                case 8:
                    ruleItemView = mListActionsView.findViewWithTag(TAG_OVERRIDE_DIAL_ACTION);
                    break;
            }
            if (ruleItemView != null) {
                param = null;
                switch (ruleAction.getType()) {
                    case 3:
                    case 2:
                    case 1:
                    case 4:
                    case 6:
                        EditText paramView = ruleItemView.findViewById(R.id.param);
                        param = paramView.getText().toString();
                        break;
                    case 8:
                        Spinner overrides = ruleItemView.findViewById(R.id.spinner);
                        int position = overrides.getSelectedItemPosition();
                        // The position indexes mDialActions directly because the adapter was built
                        // from that array in the same order.
                        param = mDialActions[position].toString();
                        break;
                }
                if (TextUtils.isEmpty(param)) {
                    param = "";
                }
                ruleAction.setParam(param);
            }
        }
        if (!mModeEdit && mNRewriting != null) {
            mNRewriting.addRule(mRule);
        }

        Intent result = new Intent();
        // Serialized from getRules() so the caller gets the full rule set, not only this rule.
        result.putExtra("INTENT_EXTRA_REWRITING_DATA", mNRewriting.getRules().toString());
        setResult(RESULT_OK, result);

        mNRewriting = null;
        super.saveAndClose();
    }

    /**
     * Supplies the rule editor layout; the ids looked up in onCreate, such as the lists, buttons
     * and separator, come from rewriting_edit_rule.
     */
    @Override
    protected View createContent() {
        return getLayoutInflater().inflate(R.layout.rewriting_edit_rule, null);
    }
}
