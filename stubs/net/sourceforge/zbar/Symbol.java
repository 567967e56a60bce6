/*
 * STAND-IN for ZBar's Symbol (the ZBar Android library is not served here): one decoded code.
 */
package net.sourceforge.zbar;

public class Symbol {

    private final String mData;

    Symbol(String data) {
        mData = data;
    }

    public String getData() {
        return mData;
    }
}
