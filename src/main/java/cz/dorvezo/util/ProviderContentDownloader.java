/*
 * Downloads one URL, fixed at construction, over HTTP with the given User-Agent, and decodes the
 * body as a bitmap or as XML. Both download methods build the URL, open it while following
 * redirects, decode the body, close the stream and return the result. On any failure they log a
 * warning and return null, so callers need only check for null.
 */
package cz.dorvezo.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.annotation.NonNull;

import cz.dorvezo.ali.Log;
import cz.dorvezo.ali.Xml;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class ProviderContentDownloader {
    private final static Log LOG = new Log(ProviderContentDownloader.class);

    @NonNull
    private final String mUserAgent;
    @NonNull
    private String mUrl;

    public ProviderContentDownloader(@NonNull String url, @NonNull String userAgent) {
        mUrl = url;
        mUserAgent = userAgent;
    }

    /**
     * Statuses 301, 302 and 303 are handled by requesting the Location header again;
     * setInstanceFollowRedirects does not follow redirects that change protocol, such as http to
     * https, and this loop covers those. Any other status ends with null.
     */
    private InputStream open(URL url) {
        InputStream inputStream = null;

        if (url != null) {
            try {
                boolean resolved;
                do {
                    HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                    conn.setInstanceFollowRedirects(true);
                    conn.setRequestProperty("User-Agent", mUserAgent);
                    // Timeouts are in milliseconds: 15 s to connect and 10 s of waiting between
                    // reads.
                    conn.setReadTimeout(10000);
                    conn.setConnectTimeout(15000);
                    conn.connect();

                    int response = conn.getResponseCode();
                    switch (response) {
                        case HttpURLConnection.HTTP_OK:
                            inputStream = conn.getInputStream();
                            resolved = true;
                            break;

                        case HttpURLConnection.HTTP_MOVED_TEMP:
                        case HttpURLConnection.HTTP_MOVED_PERM:
                        case HttpURLConnection.HTTP_SEE_OTHER:
                            // A missing or unparsable Location header makes the URL constructor
                            // throw, which ends the loop through the catch below with a null
                            // result.
                            url = new URL(conn.getHeaderField("Location"));
                            resolved = false;
                            break;

                        default:
                            inputStream = null;
                            resolved = true;
                            LOG.warning("HTTP %d while downloading URL <%s>", response, url);
                            break;
                    }
                } while (!resolved);
            } catch (Exception exception) {
                // Any exception, including a timeout, leaves a null result; the URL logged is the
                // last one tried, which may be a redirect target.
                LOG.warning("Failed to download URL <%s>: %s", url, exception);
            }
        }

        return inputStream;
    }

    private URL getUrl() {
        URL url = null;

        try {
            // A malformed mUrl gives null, and open treats a null URL as nothing to download.
            url = new URL(mUrl);
        } catch (MalformedURLException malformedURLException) {
            LOG.warning("Malformed URL: %s", mUrl);
        }

        return url;
    }

    public Bitmap downloadBitmap() {
        Bitmap bitmap = null;

        try {
            InputStream inputStream = open(getUrl());

            if (inputStream != null) {
                Bitmap decoded;
                // The finally block closes the stream even when decoding throws; the outer catch
                // then logs the failure and the method returns null.
                try {
                    decoded = BitmapFactory.decodeStream(inputStream);
                } finally {
                    inputStream.close();
                }
                bitmap = decoded;
            }
        } catch (Exception exception) {
            LOG.warning("Failed to download bitmap <%s>: %s", mUrl, exception);
        }

        return bitmap;
    }

    public Xml downloadXml() {
        Xml xml = null;

        try {
            InputStream inputStream = open(getUrl());

            if (inputStream != null) {
                Xml parsed;
                try {
                    // Same pattern as downloadBitmap: the stream is closed in finally, and any
                    // parse or I/O failure is logged and returned as null.
                    parsed = Xml.parse(inputStream);
                } finally {
                    inputStream.close();
                }
                xml = parsed;
            }
        } catch (Exception exception) {
            LOG.warning("Failed to download XML <%s>: %s", mUrl, exception);
        }

        return xml;
    }
}
