package cz.dorvezo.data.nrewrite;

import android.support.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;

/**
 * A rewriting rule: when all its conditions hold, its actions are applied in order.
 */
public class Rule {

    private final List<RuleCondition> mConditions = new ArrayList<>();
    private final List<RuleAction> mActions = new ArrayList<>();

    @NonNull
    public List<RuleCondition> getConditions() {
        return mConditions;
    }

    @NonNull
    public List<RuleAction> getActions() {
        return mActions;
    }
}
