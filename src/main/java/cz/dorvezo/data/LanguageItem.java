/*
 * Pairs a display title with a language code, both set once in the constructor with no setters;
 * toString returns the title, so the item shows as its title wherever it is rendered as text.
 */
package cz.dorvezo.data;

public class LanguageItem {
    private String mTitle;
    private String mCode;

    public LanguageItem(String title, String code) {
        mTitle = title;
        mCode = code;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getCode() {
        return mCode;
    }

    /**
     * Returns the title of the language.
     */
    @Override
    public String toString() {
        return mTitle;
    }
}
