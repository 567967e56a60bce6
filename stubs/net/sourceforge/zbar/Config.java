/*
 * STAND-IN for ZBar's Config (the ZBar Android library is not served here): the scanner
 * settings QRCodeActivity sets. The decoding is ZXing's, which always scans every line.
 */
package net.sourceforge.zbar;

public class Config {
    public static final int X_DENSITY = 256;
    public static final int Y_DENSITY = 257;
}
