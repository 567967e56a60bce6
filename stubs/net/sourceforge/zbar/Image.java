/*
 * STAND-IN for ZBar's Image (the ZBar Android library is not served here): a camera frame,
 * of which the Y800 (greyscale) plane is scanned.
 */
package net.sourceforge.zbar;

public class Image {

    final int mWidth;
    final int mHeight;
    final String mFormat;
    byte[] mData;

    public Image(int width, int height, String format) {
        mWidth = width;
        mHeight = height;
        mFormat = format;
    }

    public void setData(byte[] data) {
        mData = data;
    }
}
