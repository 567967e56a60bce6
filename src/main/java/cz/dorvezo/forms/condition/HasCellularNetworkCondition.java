package cz.dorvezo.forms.condition;

import android.content.Context;
import android.net.ConnectivityManager;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.Json;
import cz.dorvezo.forms.Item;

/**
 * The condition returns <code>true</code> if the device has cellular network.
 * This condition has no attribute.
 */
public class HasCellularNetworkCondition extends Condition {

    public HasCellularNetworkCondition(@Nullable Json.Dict source) {
        super(source);
    }

    /**
     * Evaluates this condition.
     * @return <code>true</code> if the device has cellular data
     */
    @Override
    protected boolean evaluate() {
        ConnectivityManager cm = (ConnectivityManager) AndroidUtil.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        // getNetworkInfo returns null only when the device has no mobile network type, so this
        // checks that cellular hardware is present, not that data is connected.
        return cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE) != null;
    }

    /**
     * This is no-op.
     */
    @Override
    public void bind(@NonNull Item item) {
    }
}
