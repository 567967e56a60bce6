package cz.dorvezo.softphone.widget;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.AttributeSet;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.widget.Toast;

import cz.dorvezo.gui.softphone.R;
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
        // The user agent is read only here, so later preference changes do not reach an existing
        // view.
        settings.setUserAgentString( Instance.preferences.userAgent.get() );
        // The bundled PDF viewer is a file page that fetches the PDF from its server, so it keeps
        // universal access; file access is off, so no page reads the device's files, and the
        // viewer runs no script from the PDF (see PDF.js/index.html).
        settings.setAllowUniversalAccessFromFileURLs(true);
        settings.setAllowFileAccess(false);

        // The viewer page calls back through the name "JSInterface"; renaming it stops the page
        // counter.
        addJavascriptInterface(new WebViewJavaScriptInterface(), "JSInterface");
        // PDFs are shown with the bundled PDF.js viewer, other downloads go to an external app
        setDownloadListener((url, userAgent, contentDisposition, mimeType, contentLength) -> {
            if ( MIME_PDF.equals(mimeType) ) {
                // The PDF URL is handed to the bundled viewer, encoded, as the page's query
                // string.
                loadUrl("file:///android_asset/PDF.js/index.html?" + Uri.encode(url));
            } else {
                try {
                    context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                } catch (ActivityNotFoundException e) {
                    // As for links of the web tab, no installed app opens this type
                    Toast.makeText(context, R.string.error_loading_app, Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * goNext and goPrevious must be defined by the loaded viewer page.
     */
    public void moveNext() {
        loadUrl("javascript:goNext()");
    }

    public void moveBack() {
        loadUrl("javascript:goPrevious()");
    }

    public class WebViewJavaScriptInterface {
        /**
         * Called from script on a WebView thread, not the UI thread, so a listener has to post any
         * UI work to the main thread.
         */
        @JavascriptInterface
        public void updatePageCounts(int currentPage, int totalCount) {
            if (mOnPdfPageChangeListener != null) {
                mOnPdfPageChangeListener.onPageChanged(currentPage, totalCount);
            }
        }
    }
}
