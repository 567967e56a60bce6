package cz.dorvezo.data.nrewrite;

import android.support.annotation.Nullable;

/**
 * An action of a rule: a type code and its parameter, such as 2 ("prepend") and "+420".
 */
public class RuleAction {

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
