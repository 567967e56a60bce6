package cz.dorvezo.softphone.widget;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.AttributeSet;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;

import cz.dorvezo.libsoftphone.Instance;

public class WebView extends android.webkit.WebView {
    public static final String MIME_PDF = "application/pdf";

    private OnPdfPageChangeListener mOnPdfPageChangeListener;
    public void setOnPdfPageChangeListener(OnPdfPageChangeListener l) {
        mOnPdfPageChangeListener = l;
    }

    public static interface OnPdfPageChangeListener {
        public void onPageChanged(int currentPage, int totalCount);
    }

    public WebView(Context context) {
        this(context, null);
    }

    public WebView(final Context context, AttributeSet attrs) {
        super(context, attrs);

        WebSettings settings = getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setBuiltInZoomControls(true);
        settings.setUserAgentString( Instance.preferences.userAgent.get() );
        settings.setAllowUniversalAccessFromFileURLs(true);

        addJavascriptInterface(new WebViewJavaScriptInterface(), "JSInterface");
        // PDFs are shown with the bundled PDF.js viewer, other downloads go to an external app
        setDownloadListener((url, userAgent, contentDisposition, mimeType, contentLength) -> {
            if ( MIME_PDF.equals(mimeType) ) {
                loadUrl("file:///android_asset/PDF.js/index.html?" + Uri.encode(url));
            } else {
                context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            }
        });
    }

    public void moveNext() {
        loadUrl("javascript:goNext()");
    }

    public void moveBack() {
        loadUrl("javascript:goPrevious()");
    }

    public class WebViewJavaScriptInterface {
        @JavascriptInterface
        public void updatePageCounts(int currentPage, int totalCount) {
            if (mOnPdfPageChangeListener != null) {
                mOnPdfPageChangeListener.onPageChanged(currentPage, totalCount);
            }
        }
    }
}
