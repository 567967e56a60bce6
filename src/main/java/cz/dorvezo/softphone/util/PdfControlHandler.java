/*
 * Wires a page counter and back/forward buttons to a WebView showing a PDF. The buttons call the
 * WebView's page moves, and its page-change callback updates the counter and reveals the controls.
 * initializePdfViewControls must run before any page change arrives.
 */
package cz.dorvezo.softphone.util;

import android.view.View;
import android.webkit.WebSettings;
import android.widget.ImageView;
import android.widget.TextView;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.softphone.widget.WebView;

public class PdfControlHandler {
    private ImageView mBackwardView, mForwardView;
    private TextView mPageCountView;
    private View mControlsView;

    public PdfControlHandler() {
    }

    public void initializePdfViewControls(View view, WebView webView){
        mPageCountView = view.findViewById(R.id.page_count);
        mBackwardView = view.findViewById(R.id.btn_back);
        mForwardView = view.findViewById(R.id.btn_forward);
        mControlsView = view.findViewById(R.id.controlsContainer);
        // Controls start hidden; pageChanged shows them only once a document reports more than one
        // page, and nothing here hides them again.
        mControlsView.setVisibility(View.GONE);

        mBackwardView.setOnClickListener(v -> webView.moveBack());
        mForwardView.setOnClickListener(v -> webView.moveNext());

        WebSettings webSettings=webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setSavePassword(false);

        webView.setOnPdfPageChangeListener((pageIndex, pageCount) -> pageChanged(pageIndex, pageCount));
    }

    private void pageChanged(int pageIndex, int pageCount){
        // Posted through AndroidUtil.handler so the views are updated on that handler's thread
        // rather than on the thread that fires the callback; for example, index 2 of 5 shows "2 /
        // 5".
        AndroidUtil.handler.post(() -> {
            mPageCountView.setText(pageIndex+" / "+pageCount);
            if(mControlsView.getVisibility() == View.GONE && pageCount > 1){
                mControlsView.setVisibility(View.VISIBLE);
            }
        });

    }

}
