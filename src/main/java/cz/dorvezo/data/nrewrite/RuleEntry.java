package cz.dorvezo.data.nrewrite;

import android.support.annotation.Nullable;

/**
 * A condition or action of a rule: a type code and its parameter.
 */
public abstract class RuleEntry {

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
