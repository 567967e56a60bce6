/*
 * Holds an ordered list of rewriting rules that it reads from a JSON array text and can write back
 * as the same kind of text. The constructor parses the text through Json, skips items that are not
 * objects, and reads each rule's conditions and actions into RuleCondition and RuleAction entries.
 * Rules.toString builds the same shape again. getRules hands out the live list, so changes made
 * through it show up in the next text form.
 */
package cz.dorvezo.data.nrewrite;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import cz.dorvezo.ali.Json;
import cz.dorvezo.util.Types;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * A rule set of number or name rewriting. Its text form is a JSON array of rules:
 * {@code [{"conditions": [{"type": 1, "param": "00"}], "actions": [{"type": 2, "param": "+"}]}]}.
 */
public class NRewriting {

    /** The rules in order; toString() gives the text form of the rule set. */
    public static class Rules extends ArrayList<Rule> {
        @Override
        public String toString() {
            final JSONArray rules = new JSONArray();
            try {
                for (Rule rule : this) {
                    final JSONArray conditions = new JSONArray();
                    for (RuleEntry condition : rule.getConditions())
                        conditions.put(entry(condition));
                    final JSONArray actions = new JSONArray();
                    for (RuleEntry action : rule.getActions())
                        actions.put(entry(action));
                    // A rule with no conditions or actions still gets both keys, as empty arrays.
                    rules.put(new JSONObject().put(CONDITIONS, conditions).put(ACTIONS, actions));
                }
            } catch (JSONException x) {
                // toString cannot throw a checked exception, so a JSONException is rethrown as an
                // unchecked one.
                throw new IllegalStateException(x);
            }
            return rules.toString();
        }

        private static JSONObject entry(@NonNull RuleEntry entry) throws JSONException {
            final JSONObject json = new JSONObject().put(TYPE, entry.getType());
            // A null param leaves the key out rather than writing a JSON null.
            return entry.getParam() == null ? json : json.put(PARAM, entry.getParam());
        }
    }

    private static final String CONDITIONS = "conditions";
    private static final String ACTIONS = "actions";
    private static final String TYPE = "type";
    private static final String PARAM = "param";

    @NonNull
    private final Rules mRules = new Rules();

    /**
     * @param data The text form of the rule set; null or text that does not parse is no rules.
     */
    public NRewriting(@Nullable String data) {
        // parse also returns null for JSON null; a value that is not an array gives no items from
        // asArray, so it also yields no rules.
        final Json json = data == null ? null : Json.parse(data);
        if (json == null)
            return;
        for (Json item : json.asArray()) {
            final Json.Dict dict = item.asDict();
            if (dict == null)
                continue;
            final Rule rule = new Rule();
            for (Json.Dict entry : dicts(dict.get(CONDITIONS)))
                rule.getConditions().add(read(new RuleCondition(), entry));
            for (Json.Dict entry : dicts(dict.get(ACTIONS)))
                rule.getActions().add(read(new RuleAction(), entry));
            mRules.add(rule);
        }
    }

    @NonNull
    private static <E extends RuleEntry> E read(@NonNull E entry, @NonNull Json.Dict json) {
        // Dict.get gives null for an absent or null key, and that null is what Types.getInt and
        // getString then receive.
        entry.setType(Types.getInt(json.get(TYPE), 0));
        entry.setParam(Types.getString(json.get(PARAM)));
        return entry;
    }

    @NonNull
    private static List<Json.Dict> dicts(@Nullable Json array) {
        final List<Json.Dict> dicts = new ArrayList<>();
        if (array != null) {
            for (Json item : array.asArray()) {
                // Entries that are not objects, such as bare numbers, are dropped; asDict is
                // called twice, and each call wraps the same object anew.
                if (item.asDict() != null)
                    dicts.add(item.asDict());
            }
        }
        return dicts;
    }

    @NonNull
    public Rule getRuleAt(int index) {
        // Throws IndexOutOfBoundsException for an index outside 0 to size minus 1.
        return mRules.get(index);
    }

    public void addRule(@NonNull Rule rule) {
        mRules.add(rule);
    }

    @NonNull
    public Rules getRules() {
        return mRules;
    }
}
