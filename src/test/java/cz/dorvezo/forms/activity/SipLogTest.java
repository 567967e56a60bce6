/*
 * Drives the screen that sends or saves the SIP log against a loopback HTTP server started for
 * each test. setUp records each upload's headers and body in fields and points the activity's
 * static upload URL at that server. It also makes paused AsyncTasks run inline and captures the
 * log text the log screen shows. Each test opens the dialog through open, fills its single text
 * field and confirms through answer, then reads the message of the dialog that follows. The
 * server's reply status comes from mStatus, so a test can change it between uploads.
 */
package cz.dorvezo.forms.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import cz.dorvezo.Phone;
import cz.dorvezo.gui.R;
import cz.dorvezo.libsoftphone.Instance;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class SipLogTest {

    /**
     * Supplies the application used below for the cache directory.
     */
    @Rule
    public Phone mPhone = new Phone(true);

    private HttpServer mServer;
    /**
     * Status the handler replies with; it stays 200 unless a test changes it before the next
     * upload, as the 500 case does.
     */
    private int mStatus = 200;
    /**
     * This field and the next two are set by the handler before it sends its reply, so they are
     * filled by the time the upload's request returns.
     */
    private String mBody;
    private String mType;
    private String mAgent;
    /**
     * Log text as the log screen displays it; both the uploaded body and the saved file are
     * compared against it.
     */
    private String mLog;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free loopback port, which is read back into the upload URL
        // below; backlog 0 takes the default.
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        mServer.createContext("/upload", exchange -> {
            mType = exchange.getRequestHeaders().getFirst("Content-Type");
            mAgent = exchange.getRequestHeaders().getFirst("User-Agent");
            try (InputStream in = exchange.getRequestBody()) {
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                // Copies the request body in 4096-byte chunks until the stream ends.
                for (int n; (n = in.read(buffer)) > 0; )
                    body.write(buffer, 0, n);
                // Decoded as UTF-8 so it can be compared with the expected Java string.
                mBody = body.toString("UTF-8");
            }
            // A response length of -1 sends no body, so the client sees only the status.
            exchange.sendResponseHeaders(mStatus, -1);
            exchange.close();
        });
        mServer.start();
        // Rewritten in every setUp, so each test uploads to its own server and port.
        ShareSaveSipLogActivity.SIP_LOG_URL = "http://127.0.0.1:" + mServer.getAddress().getPort() + "/upload";
        // Runs AsyncTask work on the calling thread, so an upload completes inside the click that
        // starts it.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);

        SipLogActivity log = Robolectric.buildActivity(SipLogActivity.class).setup().get();
        mLog = ((TextView) log.findViewById(R.id.sip_log_text)).getText().toString();
        // Guards the later comparisons: the captured log must already contain the registration
        // request.
        assertTrue(mLog.contains("REGISTER sip:1001@sip.example.com"));
    }

    @After
    public void tearDown() {
        // Delay 0 stops the server at once without waiting for open exchanges.
        mServer.stop(0);
    }

    /**
     * Passes the action in the "action_state" extra and takes the newest dialog to be the one this
     * activity showed.
     */
    private AlertDialog open(int action) {
        Robolectric.buildActivity(ShareSaveSipLogActivity.class, new Intent().putExtra("action_state", action)).setup();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /**
     * Depth-first search for the first EditText in a view tree; returns null when there is none,
     * which answer does not handle.
     */
    private static EditText edit(View view) {
        if (view instanceof EditText)
            return (EditText) view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            EditText found = edit(((ViewGroup) view).getChildAt(i));
            if (found != null)
                return found;
        }
        return null;
    }

    /**
     * Drains the main looper after confirming so the follow-up dialog is shown before it is
     * fetched as the newest one.
     */
    private AlertDialog answer(AlertDialog dialog, String text) {
        edit(dialog.getWindow().getDecorView()).setText(text);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private String message(AlertDialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void uploadPostsTheDescriptionAndTheLog() {
        AlertDialog done = answer(open(SipLogActivity.ACTION_SEND), "No audio");
        assertEquals("The SIP log was sent. Thank you.", message(done));
        // The body is the description, a newline, a dash separator line, a newline, then the whole
        // log.
        assertEquals("No audio\n------------------------------------------------------------\n" + mLog, mBody);
        assertEquals("text/plain", mType);
        // The User-Agent header must equal the user agent stored in the preferences.
        assertEquals(Instance.preferences.userAgent.get(), mAgent);

        // From here uploads get a 500, which must give the same failure message as an unreachable
        // server.
        mStatus = 500;
        assertEquals("The SIP log could not be sent.", message(answer(open(SipLogActivity.ACTION_SEND), "Again")));
        // With the server stopped the next upload cannot connect at all.
        mServer.stop(0);
        assertEquals("The SIP log could not be sent.", message(answer(open(SipLogActivity.ACTION_SEND), "No server")));
    }

    @Test
    public void uploadResultReachesTheScreenTurnedMeanwhile() {
        java.util.List<Runnable> upload = new java.util.ArrayList<>();
        // Queues the upload instead of running it, so the screen can be turned while the upload is
        // still pending.
        ShadowPausedAsyncTask.overrideExecutor(upload::add);
        org.robolectric.android.controller.ActivityController<ShareSaveSipLogActivity> screen = Robolectric.buildActivity(
                ShareSaveSipLogActivity.class, new Intent().putExtra("action_state", SipLogActivity.ACTION_SEND)).setup();
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // Landscape copy of the current configuration with width and height swapped, as a real
        // rotation gives.
        android.content.res.Configuration turned = new android.content.res.Configuration(screen.get().getResources().getConfiguration());
        turned.orientation = android.content.res.Configuration.ORIENTATION_LANDSCAPE;
        int width = turned.screenWidthDp;
        turned.screenWidthDp = turned.screenHeightDp;
        turned.screenHeightDp = width;
        // Recreates the activity before the upload has run.
        screen.configurationChange(turned);
        // Runs the queued upload only now; its result dialog must belong to the recreated
        // activity, not the one it was started from.
        upload.get(0).run();
        ShadowLooper.idleMainLooper();
        AlertDialog done = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("The SIP log was sent. Thank you.", message(done));
        assertEquals(screen.get(), done.getOwnerActivity());
    }

    @Test
    public void saveWritesTheLogOrReportsTheBadPath() throws Exception {
        AlertDialog ask = open(SipLogActivity.ACTION_SAVE);
        // The save dialog's field comes pre-filled with a path ending in /sip.txt.
        assertTrue(edit(ask.getWindow().getDecorView()).getText().toString().endsWith("/sip.txt"));
        File file = new File(mPhone.app().getCacheDir(), "log.txt");
        AlertDialog done = answer(ask, file.getPath());
        assertEquals("The SIP log was saved to " + file.getPath(), message(done));
        assertEquals(mLog, new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));

        // A path under the file just written, so its parent directories cannot exist and the save
        // must fail, naming the path.
        String bad = new File(file, "no/such/dir.txt").getPath();
        assertEquals("The SIP log could not be saved to " + bad, message(answer(open(SipLogActivity.ACTION_SAVE), bad)));
    }

    @Test
    public void otherActionsShowNoDialog() {
        // Clears earlier dialogs so that a null latest dialog proves action 3 opened none.
        ShadowDialog.reset();
        Robolectric.buildActivity(ShareSaveSipLogActivity.class, new Intent().putExtra("action_state", 3)).setup();
        assertNull(ShadowDialog.getLatestDialog());
    }
}
