package cz.dorvezo.ali;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import java.util.ArrayList;
import java.util.List;

/**
 * A parsed JSON value.
 */
public class Json {

    /** A JSONObject, JSONArray, String, Number or Boolean. */
    @NonNull
    private final Object mValue;

    public Json(@NonNull Object value) {
        mValue = value;
    }

    /**
     * @return The value parsed from the text, or null if the text is not JSON.
     */
    @Nullable
    public static Json parse(@NonNull String text) {
        try {
            final Object value = new JSONTokener(text).nextValue();
            // Only the first value is read, and text after it is not checked. A top-level JSON
            // null gives null, the same result as text that fails to parse.
            return value == null || value == JSONObject.NULL ? null : new Json(value);
        } catch (JSONException x) {
            return null;
        }
    }

    /**
     * @return The value as text; a dict or an array gives its JSON form.
     */
    @NonNull
    public String asString() {
        return mValue.toString();
    }

    /**
     * @return The dict, or null when the value is not a dict.
     */
    @Nullable
    public Dict asDict() {
        // Each call wraps the same JSONObject, so Dicts from repeated calls share one set of data.
        return mValue instanceof JSONObject ? new Dict((JSONObject) mValue) : null;
    }

    /**
     * @return The items of an array; an empty list when the value is not an array.
     */
    @NonNull
    public List<Json> asArray() {
        final List<Json> items = new ArrayList<>();
        if (mValue instanceof JSONArray) {
            final JSONArray array = (JSONArray) mValue;
            for (int i = 0; i < array.length(); i++) {
                final Object item = array.opt(i);
                // Null elements are dropped, so list indices can differ from the array's: [1,
                // null, 2] gives two items, and 2 is at index 1.
                if (item != null && item != JSONObject.NULL)
                    items.add(new Json(item));
            }
        }
        return items;
    }

    @Override
    public String toString() {
        return asString();
    }

    /**
     * A JSON object.
     */
    public static class Dict {

        @NonNull
        private final JSONObject mObject;

        public Dict(@NonNull JSONObject object) {
            mObject = object;
        }

        public boolean containsKey(@NonNull String key) {
            return mObject.has(key);
        }

        /**
         * @return The value of the key, or null when the key is absent or null.
         */
        @Nullable
        public Json get(@NonNull String key) {
            final Object value = mObject.opt(key);
            // An absent key and an explicit null both give null here. Use containsKey to tell them
            // apart.
            return value == null || value == JSONObject.NULL ? null : new Json(value);
        }

        @Override
        public String toString() {
            return mObject.toString();
        }
    }
}
