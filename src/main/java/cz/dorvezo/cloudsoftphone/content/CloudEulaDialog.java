/*
 * Shows the licence agreement from the URL held in CloudphoneContext inside a web view with PDF
 * page controls. Agreeing records both the agreed and shown flags, and disagreeing resets the app
 * through ResetActivity.
 */
package cz.dorvezo.cloudsoftphone.content;

import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.cloudsoftphone.R;
import cz.dorvezo.content.EulaDialogBase;
import cz.dorvezo.forms.activity.ResetActivity;
import cz.dorvezo.softphone.util.PdfControlHandler;
import cz.dorvezo.softphone.widget.WebView;

public class CloudEulaDialog extends EulaDialogBase {
	private WebView mWebView;

	@Override
	protected View getEulaView() {
		LayoutInflater inflater = getActivity().getLayoutInflater();
		View view = inflater.inflate(R.layout.eula_web, null);
		mWebView = (WebView) view.findViewById(R.id.eula_web_web);
		PdfControlHandler pdfControlHandler = new PdfControlHandler();
		pdfControlHandler.initializePdfViewControls(view, mWebView);
		final ProgressBar progressBar = (ProgressBar) view.findViewById(R.id.progress_bar);

		// The progress bar is hidden 100 ms after each page finishes loading, posted on the shared
		// main handler.
		mWebView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(android.webkit.WebView view, String url) {
				super.onPageFinished(view, url);

				AndroidUtil.handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						progressBar.setVisibility(View.GONE);
					}
				}, 100);
			}
		});

		// The client is set before loading starts, so the page-finished callback for this load is
		// not missed.
		mWebView.loadUrl(CloudphoneContext.instance().eulaUrl.get());
		return view;
	}

	@Override
	protected int getTitle() {
		return 0;
	}

	@Override
	protected void onAgreed() {
		CloudphoneContext.instance().eulaAgreed.set(true);
		CloudphoneContext.instance().eulaShown.set(true);
	}

	@Override
	protected void onDisagreed() {
		ResetActivity.reset();
	}
}
