/*
 * STAND-IN for ZBar's ImageScanner (the ZBar Android library is not served here): it hands the
 * decoding of the Y800 frame on to ZXing.
 */
package net.sourceforge.zbar;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.NotFoundException;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.multi.qrcode.QRCodeMultiReader;

public class ImageScanner {

    private SymbolSet mResults = new SymbolSet();

    /**
     * Accepts a scanner setting; ZXing needs none.
     */
    public void setConfig(int symbology, int config, int value) {
    }

    /**
     * Scans a Y800 image for QR codes.
     *
     * @return The number of codes found
     */
    public int scanImage(Image image) {
        mResults = new SymbolSet();
        if (!"Y800".equals(image.mFormat) || image.mData == null || image.mData.length < image.mWidth * image.mHeight)
            return 0;
        final BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(new PlanarYUVLuminanceSource(
                image.mData, image.mWidth, image.mHeight, 0, 0, image.mWidth, image.mHeight, false)));
        try {
            // Only QR codes are found here, unlike ZBar, which by default reads other symbologies
            // too.
            for (Result result : new QRCodeMultiReader().decodeMultiple(bitmap))
                mResults.mSymbols.add(new Symbol(result.getText()));
        } catch (NotFoundException x) {
            // no code in the frame
        }
        return mResults.mSymbols.size();
    }

    public SymbolSet getResults() {
        return mResults;
    }
}
