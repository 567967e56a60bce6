package cz.dorvezo.forms.condition;

import android.nfc.NfcAdapter;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.Json;
import cz.dorvezo.forms.Item;

/**
 * The condition returns <code>true</code> if the device has NFC Adapter.
 * This condition has no attribute.
 */
public class HasNfcCondition extends Condition{

    public HasNfcCondition(@Nullable Json.Dict source) {
        super(source);
    }

    @Override
    protected boolean evaluate() {
        // This is null only without NFC hardware; a present but disabled adapter still yields
        // true.
        return NfcAdapter.getDefaultAdapter(AndroidUtil.getContext()) != null;
    }

    @Override
    public void bind(@NonNull Item item) {

    }
}
