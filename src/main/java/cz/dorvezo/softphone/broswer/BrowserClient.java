/*
 * Supplies the WebView callbacks for the in-app browser, with one subclass per API level, each
 * extending the one before it. Api16 routes link clicks: with no network it shows a bundled
 * offline page, web links stay in the view, and any other scheme goes to an outside app after an
 * optional newtab prefix is removed. It also swaps failed or untrusted loads for local pages, and
 * it shows a loading dialog while the static visibility flag is set. Api19 adds a bundled script
 * that runs after each page, and Api23 uses the newer per-request error callback.
 */
package cz.dorvezo.softphone.broswer;

import android.annotation.TargetApi;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.support.annotation.NonNull;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.Log;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.network.Network;
import cz.dorvezo.util.Conversions;

import java.io.IOException;
import java.util.List;

@SuppressWarnings({"deprecation"})
public class BrowserClient extends WebViewClient {
    @NonNull
    public static BrowserClient create(@NonNull Context context) {
        // Picks the newest subclass the device supports; for example, SDK 21 fails the first test,
        // passes the second and gets Api19, while SDK 16 to 18 get Api16.
        return Build.VERSION.SDK_INT >= 23
                ? new Api23(context)
                : Build.VERSION.SDK_INT >= 19
                ? new Api19(context)
                : new Api16(context);
    }
    public static void setBrowserVisible(boolean isVisible){
        sIsBrowserVisible = isVisible;

    }
    // Shared by every instance; the fragment sets it on tab selection, so a page loading in a
    // hidden tab shows no dialog.
    private static boolean sIsBrowserVisible = false;
    private static final Log LOG = new Log(BrowserClient.class);

    public static final String URL_ERROR_LOCAL = "file:///android_asset/defaults/errorPage.html";
    public static final String URL_ERROR_LOCAL_SSL = "file:///android_asset/defaults/sslErrorPage.html";
    public static final String URL_ERROR_LOADING = "about:blank";

    // Private, so only the nested subclasses can be created, through create.
    private BrowserClient() {
    }
    public static class Api16 extends BrowserClient {
        @NonNull protected final Context mContext;
        public Api16(@NonNull Context context) {
            mContext = context;
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Checked before the scheme, so with no network every link, web or not, lands on the
            // bundled offline page.
            if (Instance.Network.get() == Network.None) {
                view.stopLoading();

                view.loadUrl(URL_ERROR_LOCAL);
            } else if (url.startsWith("http") || url.startsWith("https")) {
                view.loadUrl(url);
            } else {

                // Skips the six letters and one more character, so newtab:mailto:x opens mailto:x.
                if(url.startsWith("newtab"))
                {
                    openUrl(url.substring(7));

                }else
                {
                    openUrl(url);
                }
            }
            // Returning true tells the WebView the load is handled here, since each branch starts
            // its own load or activity.
            return true;
        }

        private void openUrl(@NonNull String url) {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            if (isCallableIntent(intent)) {
                mContext.startActivity(intent);
            } else {
                Toast.makeText(mContext, mContext.getString(R.string.error_loading_app), Toast.LENGTH_SHORT).show();
            }
        }

        /**
         * Only activities matching the default category count, so an empty list means no app can
         * open the URL and startActivity would throw.
         */
        private boolean isCallableIntent(@NonNull Intent intent) {
            List<ResolveInfo> list = AndroidUtil.getApplicationContext().getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
            return list.size() > 0;
        }

        @Override public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            super.onReceivedSslError(view, handler, error);
            // After the base handling runs, the bundled SSL error page replaces what the view was
            // loading.
            view.loadUrl(URL_ERROR_LOCAL_SSL);
        }

        @Override public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
            view.stopLoading();
            // A blank page replaces the WebView's own error page before the toast explains the
            // failure.
            view.loadUrl(URL_ERROR_LOADING);
            Toast.makeText(mContext, mContext.getString(R.string.error_loading_page), Toast.LENGTH_SHORT).show();
        }
        protected ProgressDialog mLoading = null;
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // The check keeps redirects, which start several pages, down to a single dialog; a
            // dialog the user cancelled gives way to a new one.
            if ((mLoading == null || !mLoading.isShowing()) && sIsBrowserVisible) {
                mLoading = ProgressDialog.show(mContext, null, mContext.getString(R.string.loading), true, true);
            }
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            try {
                // Dismissal is guarded by a try block, and the field is cleared so a later page
                // start can open a fresh dialog.
                if (mLoading != null && mLoading.isShowing()) {
                    mLoading.dismiss();
                    mLoading = null;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @TargetApi(19)
    public static class Api19 extends Api16 {
        private final String mJavascript;
        public Api19(@NonNull Context context) {
            super(context);
            String javascript = null;
            try {
                // Read once here and reused for every page; if reading fails, the field stays null
                // and pages get no script.
                javascript = Conversions.toString(context.getAssets().open("browser.js"));
            } catch (IOException e) {
                LOG.fail("Failed to read browser JavaScript: %s", e);
            }
            mJavascript = javascript;
        }

        @Override public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            if (mJavascript != null) {
                // Runs after the base class has closed the loading dialog; the null callback
                // discards the script's result.
                view.evaluateJavascript(mJavascript, null);
            }
        }
    }

    @AndroidUtil.ReflectionApi(Build.VERSION_CODES.M)
    @TargetApi(23)
    public static class Api23 extends Api19 {
        public Api23(@NonNull Context context) {
            super(context);
        }

        /**
         * On API 23 this overload is called for the page and each resource of it; only a failed
         * page is replaced. The four-argument handler is not called too, and unlike it, the
         * running load is not stopped first.
         */
        @Override public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            if (request.isForMainFrame()) {
                view.loadUrl(URL_ERROR_LOADING);
                Toast.makeText(mContext, mContext.getString(R.string.error_loading_page), Toast.LENGTH_SHORT).show();
            }
        }
    }
}
