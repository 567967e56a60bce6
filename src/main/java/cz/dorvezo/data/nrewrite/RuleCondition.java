package cz.dorvezo.data.nrewrite;

import android.support.annotation.Nullable;

/**
 * A condition of a rule: a type code and its parameter, such as 1 ("starts with") and "00".
 */
public class RuleCondition {

    private int mType;
    @Nullable
    private String mParam;

    public int getType() {
        return mType;
    }

    public void setType(int type) {
        mType = type;
    }

    @Nullable
    public String getParam() {
        return mParam;
    }

    public void setParam(@Nullable String param) {
        mParam = param;
    }
}
