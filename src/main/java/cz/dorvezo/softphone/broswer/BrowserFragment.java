/*
 * Hosts a WebView tab that loads a base URL taken from Utils.getTabUrl and records it in shared
 * preferences, so onResume reloads only when that URL has changed. Navigation and errors go
 * through BrowserClient, and the tab's selection state switches its loading dialog on and off.
 * Downloads are handed to the system DownloadManager, and file inputs open a chooser whose result
 * comes back through onActivityResult to the static sFileUriCallback set by either chrome client.
 * A network change reloads the base URL only while the offline page is showing, and back steps
 * through page history before the host handles it.
 */
package cz.dorvezo.softphone.broswer;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.DownloadListener;
import android.webkit.URLUtil;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.Toast;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.libsoftphone.network.Network;
import cz.dorvezo.libsoftphone.support.Listeners;
import cz.dorvezo.softphone.app.HomeFragment;
import cz.dorvezo.softphone.util.Utils;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

@SuppressWarnings("deprecation")
public class BrowserFragment extends HomeFragment implements Listeners.OnNetworkChangeDetected {

    /**
     * Names of the preference file and key that hold the last base URL loaded, which onResume
     * reads again.
     */
    protected static final String PREFERENCES_NAME = "BrowserActivity";
    protected static final String LAST_BASE_URL = "LAST_BASE_URL";

    private BrowserClient mBrowserClient;

    /**
     * Time of the last ACTION_DOWN, compared on ACTION_UP to tell a long touch from a tap.
     */
    private long mTimeTouched = 0;

    @Override public void onCreate(@Nullable Bundle savedState) {
        super.onCreate(savedState);
        // Without this, the fragment's options menu callbacks are not called.
        setHasOptionsMenu(true);
    }

    protected WebView mWebView;

    @Override public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.browser_layout, container, false);
        mWebView = (WebView) view.findViewById(R.id.webView);
        // Scripts and DOM storage are enabled both for pages and for the script the client runs
        // after each load.
        mWebView.getSettings().setJavaScriptEnabled(true);

        // create picks the subclass for the running API level.
        mBrowserClient = BrowserClient.create(getContext());
        mWebView.setWebViewClient(mBrowserClient);

        mWebView.setWebChromeClient(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? new ChromeClient21() : new ChromeClient16());
        mWebView.getSettings().setDomStorageEnabled(true);

        // Loading here also stores the URL, so onResume finds it unchanged on the first resume.
        loadBaseURL();

        mWebView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                switch( event.getAction() ) {
                    case MotionEvent.ACTION_DOWN:
                        mTimeTouched = System.currentTimeMillis();
                        break;
                    case MotionEvent.ACTION_UP:
                        // For example, with a tap timeout of 100 ms, a press held for 150 ms
                        // counts as long and, while mNoInternetConnection is set, reloads the base
                        // URL.
                        if (System.currentTimeMillis() - mTimeTouched >= ViewConfiguration.getTapTimeout()) {
                            //long touch!
                            if (mNoInternetConnection) {
                                loadBaseURL();
                            }
                        }
                        break;
                }
                // Returning false leaves the event to the WebView, so scrolling and taps still
                // reach the page.
                return false;
            }
        });

        mWebView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
                // Looks for a filename= part in the Content-Disposition header; for attachment;
                // filename=report.pdf the name is report.pdf.
                String[] contents = contentDisposition.split(";");
                String fileName = "";

                for(String content : contents){
                    if(content.trim().startsWith("filename="))
                    {
                        // baseName keeps only the part after the last slash, so ../x.pdf is saved
                        // as x.pdf in Downloads.
                        fileName = baseName(content.trim().split("=")[1]);
                        break;
                    }
                }

                if(TextUtils.isEmpty(fileName)) {
                    Uri uri = Uri.parse(url);
                    // Falls back to the last path segment of the URL when the header gives no
                    // usable name.
                    fileName = baseName(uri.getLastPathSegment());
                }
                // With no name in the URL either, the platform makes one up from the type.
                if(TextUtils.isEmpty(fileName)) {
                    fileName = URLUtil.guessFileName(url, null, mimetype);
                }

                request.allowScanningByMediaScanner();
                request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                // The file goes to the public Downloads folder, and its notification stays after
                // the download completes.
                request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName);
                DownloadManager dm = (DownloadManager) getContext().getSystemService(Context.DOWNLOAD_SERVICE);
                dm.enqueue(request);
                Toast.makeText(getContext(), getString(R.string.downloading_file, fileName), Toast.LENGTH_LONG).show();
            }
        });

        return view;
    }

    private static String baseName(String name) {
        if (name == null) {
            return null;
        }
        // Cuts after the last forward or back slash; with neither, the max is -1 and the whole
        // name is kept. For a/b\c.txt the result is c.txt, and a bare . or .. becomes empty so the
        // next fallback applies.
        String base = name.substring(Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\')) + 1);
        return ".".equals(base) || "..".equals(base) ? "" : base;
    }

    /**
     * Request code of the file chooser; onActivityResult handles a result carrying it only while a
     * callback is pending.
     */
    public final static int INPUT_FILE_REQUEST_CODE = 1;
    public static final int REQUEST_SELECT_FILE = 100;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == INPUT_FILE_REQUEST_CODE && sFileUriCallback != null) {
            Uri result = null;

            // After a camera shot the result intent can be null, and the photo is then at the path
            // passed as EXTRA_OUTPUT; a gallery pick carries its URI as the data string.
            if(resultCode == Activity.RESULT_OK) {
                if (intent == null) {
                    if (mCameraPhotoPath != null)
                        result = mCameraPhotoPath;
                } else {
                    String dataString = intent.getDataString();
                    if (dataString != null) {
                        result = Uri.parse(dataString);
                    }
                }
            }
            // The callback gets a value on every outcome, null when cancelled, and is then cleared
            // so the next chooser starts fresh.
            sFileUriCallback.onReceiveValue(result);
            sFileUriCallback = null;

        } else {
            super.onActivityResult(requestCode, resultCode, intent);
        }

    }

    protected static String getLastBaseUrl() {
        return AndroidUtil.getContext().getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)
                .getString(LAST_BASE_URL, null);
    }

    /**
     * apply writes in the background, so the call returns before the value is on disk.
     */
    protected static void setLastBaseUrl(String url) {
        AndroidUtil.getContext().getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)
                .edit()
                .putString(LAST_BASE_URL, url)
                .apply();
    }

    protected void loadBaseURL() {
        String url = Utils.getTabUrl();
        // Stored even when empty, so onResume compares against exactly what getTabUrl last
        // returned.
        setLastBaseUrl(url);

        if(!TextUtils.isEmpty(url))
            mWebView.loadUrl(url);
    }

    /*
     * Handles the back button on the phone
     */
    @Override
    public boolean onBackPressed() {
        boolean handled = false;
        // Steps back through page history first; the host's back handling runs only once the
        // history is at its start.
        if (mWebView.canGoBack()) {
            mWebView.goBack();
            handled = true;
        } else {
            handled = super.onBackPressed();
        }
        return handled;
    }

    protected void onMenuHome() {
        loadBaseURL();
    }

    @Override public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.browser_menu, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        final int res = item.getItemId();
        // Only the home item is handled here; it reloads and re-stores the base URL.
        if (res == R.id.menu_browser_home) {
            onMenuHome();
            handled = true;
        } else {
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    boolean mNoInternetConnection = false;


    @AndroidUtil.ReflectionApi(Build.VERSION_CODES.M)
    @TargetApi(21)
    class ChromeClient21 extends WebChromeClient {

        private ChromeClient21() {
        }

        @Override
        public boolean onShowFileChooser(WebView webView, final ValueCallback<Uri[]> filePathCallback,
                                         FileChooserParams fileChooserParams) {

            // Double check that we don't have any existing callbacks
            if (sFileUriCallback != null) {
                sFileUriCallback.onReceiveValue(null);
                sFileUriCallback = null;
            }

            // Adapts the single-Uri callback used by onActivityResult to this API's array
            // callback; null stays null, so a cancel reaches the page.
            sFileUriCallback = new ValueCallback<Uri>() {
                @Override
                public void onReceiveValue(@Nullable Uri value) {
                    filePathCallback.onReceiveValue(value == null? null : new Uri[] { value });
                }
            };


            Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            // Ensure that there's a camera activity to handle the intent
            if (takePictureIntent.resolveActivity(getContext().getPackageManager()) != null) {
                // Create the File where the photo should go
                File photoFile = null;
                try {
                    photoFile = createImageFile();
                    takePictureIntent.putExtra("PhotoPath", mCameraPhotoPath);
                } catch (IOException ex) {
                    // Error occurred while creating the File
                    Toast.makeText(getContext(), "Exception creating file", Toast.LENGTH_SHORT).show();
                }
                // Offer the camera only if the File was successfully created
                if (photoFile != null) {
                    // Kept so onActivityResult can return the photo when the camera sends back no
                    // data.
                    mCameraPhotoPath = Uri.fromFile(photoFile);
                    takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT,
                            mCameraPhotoPath);
                } else {
                    takePictureIntent = null;
                }
            } else {
                takePictureIntent = null;
            }

            Intent contentSelectionIntent = new Intent(Intent.ACTION_GET_CONTENT);
            contentSelectionIntent.addCategory(Intent.CATEGORY_OPENABLE);
            contentSelectionIntent.setType("image/*");
            Intent[] intentArray;
            if (takePictureIntent != null) {
                intentArray = new Intent[] { takePictureIntent };
            } else {
                intentArray = new Intent[0];
            }

            Intent chooserIntent = new Intent(Intent.ACTION_CHOOSER);
            chooserIntent.putExtra(Intent.EXTRA_INTENT, contentSelectionIntent);
            chooserIntent.putExtra(Intent.EXTRA_TITLE, "File Browser");
            // When a camera is available, it is offered next to the content picker in one chooser.
            chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, intentArray);

            startActivityForResult(chooserIntent, INPUT_FILE_REQUEST_CODE);

            // Returning true tells the WebView that this client will deliver the chosen files.
            return true;
        }

        private File createImageFile() throws IOException {
            // Create an image file name
            String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
            String imageFileName = "JPEG_" + timeStamp + "_";
            File storageDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
            return File.createTempFile(imageFileName,  ".jpg", storageDir);
        }


    }

    private Uri mCameraPhotoPath;
    /**
     * Static and shared by both chrome clients and onActivityResult; it holds the page's pending
     * file request until a result arrives.
     */
    public static ValueCallback<Uri> sFileUriCallback;

    private class ChromeClient16 extends WebChromeClient {
        /**
         * Older WebViews call this hidden method; it takes no camera option and defaults to
         * images. It is hidden from the public SDK, so it carries no @Override.
         */
        public void openFileChooser(ValueCallback<Uri> uploadFile, String acceptType, String capture) {
            sFileUriCallback = uploadFile;

            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setType(acceptType == null ? "image/*" : acceptType);
            // Uses the same request code as the newer client, so onActivityResult serves both.
            startActivityForResult(Intent.createChooser(intent, "File Browser"), INPUT_FILE_REQUEST_CODE);
        }
    }

    @Override public void onNetworkChangeDetected(@NonNull Network network) {
        // Network changes can arrive before onCreateView has created the view.
        if (mWebView == null) {
            return;
        }

        final String url = mWebView.getUrl();

        // Only the offline page, which BrowserClient shows when a link is clicked with no network,
        // is replaced; other pages are left as they are.
        if (BrowserClient.URL_ERROR_LOCAL.equals(url)) {
            loadBaseURL();
        }
    }

    @Override public void onResume() {
        super.onResume();

        String currentBaseUrl = Utils.getTabUrl();
        // Reloads only if the tab URL changed while the fragment was away; TextUtils.equals treats
        // two nulls as equal.
        if (!TextUtils.equals(currentBaseUrl, getLastBaseUrl())) {
            loadBaseURL();
        }
    }
    @Override
    protected int getSoftInputMode() {
        // Resizing the window for the keyboard keeps page input fields visible above it.
        return WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE;
    }

    /** Page loads show the loading dialog only while this tab is shown. */
    @Override
    protected void onSelected() {
        super.onSelected();
        BrowserClient.setBrowserVisible(true);
    }

    @Override
    protected void onDeselected() {
        super.onDeselected();
        BrowserClient.setBrowserVisible(false);
    }

}
