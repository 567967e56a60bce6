package cz.dorvezo.forms.condition;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.facebook.FacebookSdk;

import cz.dorvezo.ali.Json;
import cz.dorvezo.forms.Item;

/**
 * The condition returns <code>true</code> if the facebook sdk has been initialized.
 * This condition has no attribute.
 */
public class HasFacebookInitializedCondition extends Condition{

    public HasFacebookInitializedCondition(@Nullable Json.Dict source) {
        super(source);
    }

    @Override
    protected boolean evaluate() {
        // This is read on every evaluation, so the result turns true once the SDK finishes
        // initializing.
        return FacebookSdk.isInitialized();
    }

    /**
     * There are no attributes to bind.
     */
    @Override
    public void bind(@NonNull Item item) {

    }
}
