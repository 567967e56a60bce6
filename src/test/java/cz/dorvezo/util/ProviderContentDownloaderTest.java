/*
 * Runs the downloader against a local HTTP server, where /old answers with a 302 to /theme.xml,
 * which serves a small XML theme and records the User-Agent it got. The test checks that the
 * redirect is followed, that the body parses, and that the given agent reaches the final request.
 * A path with no handler, or a string that is not a URL, must give null.
 */
package cz.dorvezo.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.sun.net.httpserver.HttpServer;

import cz.dorvezo.ali.Xml;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class ProviderContentDownloaderTest {

    private HttpServer mServer;
    private String mBase;
    private String mUserAgent;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port, and the loopback address keeps the server
        // local; backlog 0 means the system default.
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        mServer.createContext("/old", exchange -> {
            // mBase is read only when a request arrives, after setUp has set it, so the Location
            // header carries the real port.
            exchange.getResponseHeaders().add("Location", mBase + "/theme.xml");
            // A length of -1 sends the 302 with no body.
            exchange.sendResponseHeaders(302, -1);
            exchange.close();
        });
        mServer.createContext("/theme.xml", exchange -> {
            // Recorded on the server's thread, then read by the test once downloadXml has
            // returned.
            mUserAgent = exchange.getRequestHeaders().getFirst("User-Agent");
            byte[] body = "<theme><color>#fff</color></theme>".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        mServer.start();
        mBase = "http://127.0.0.1:" + mServer.getAddress().getPort();
    }

    @After
    public void tearDown() {
        mServer.stop(0);
    }

    @Test
    public void followsRedirectsWithTheUserAgentAndGivesNullOnErrors() {
        Xml xml = new ProviderContentDownloader(mBase + "/old", "Softphone/1").downloadXml();
        assertEquals("#fff", xml.getChildValue("color"));
        assertEquals("Softphone/1", mUserAgent);

        assertNull(new ProviderContentDownloader(mBase + "/missing", "Softphone/1").downloadXml());
        assertNull(new ProviderContentDownloader("no url", "Softphone/1").downloadBitmap());
    }
}
