/*
 * Drives the account dialogs inside a live HomeActivity under Robolectric and checks what each
 * answer leaves behind: the cloud and push EULA dialogs, reprovisioning and the purchase-restore
 * dialog. The show helper attaches a DialogFragment and flushes pending transactions and the main
 * looper so that getDialog has a dialog to return. The press helper clicks a button and flushes
 * the looper so that listeners and toasts have run before the assertions. Each test then reads
 * state from CloudphoneContext, GuiContext, the files directory, the registration count or the
 * latest toast.
 */
package cz.dorvezo.cloudsoftphone.content;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;

import cz.dorvezo.Phone;
import cz.dorvezo.cloudsoftphone.app.CloudphoneApplication;
import cz.dorvezo.content.GuiContext;
import cz.dorvezo.content.PushEulaDialog;
import cz.dorvezo.forms.widget.RestorePayPalDialog;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.softphone.app.HomeActivity;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class AccountScreensTest {

    @Rule
    public Phone mPhone = new Phone(true);

    private HomeActivity mHome;

    @Before
    public void start() {
        // setup() takes the activity through create, start and resume, and idling the looper then
        // runs anything it posted, so each test starts from a settled home screen.
        mHome = Robolectric.buildActivity(HomeActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
    }

    private AlertDialog show(android.support.v4.app.DialogFragment dialog) {
        dialog.show(mHome.getSupportFragmentManager(), "dialog");
        // show() commits the fragment asynchronously, so without executing pending transactions
        // getDialog() would still be null at the cast below.
        mHome.getSupportFragmentManager().executePendingTransactions();
        ShadowLooper.idleMainLooper();
        // The cast expects each fragment to build a support AlertDialog, and any other dialog type
        // throws ClassCastException here.
        return (AlertDialog) dialog.getDialog();
    }

    private static void press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        // Click handlers may post work, and idling makes their effects visible to the next
        // assertion.
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void agreeingToTheCloudEulaIsRemembered() {
        // With a blank page loaded, the page-count controls are expected to stay hidden, because
        // no page count has arrived.
        CloudphoneContext.instance().eulaUrl.set("about:blank");
        AlertDialog dialog = show(new CloudEulaDialog());
        assertEquals(View.GONE, dialog.findViewById(cz.dorvezo.cloudsoftphone.R.id.controlsContainer).getVisibility());
        press(dialog, AlertDialog.BUTTON_POSITIVE);
        assertTrue(CloudphoneContext.instance().eulaAgreed.get());
        assertTrue(CloudphoneContext.instance().eulaShown.get());
    }

    @Test
    public void pdfEulaShowsInTheViewerWithPageControls() {
        String url = "https://provider.example/eula.pdf";
        CloudphoneContext.instance().eulaUrl.set(url);
        AlertDialog dialog = show(new CloudEulaDialog());
        cz.dorvezo.softphone.widget.WebView web = dialog.findViewById(cz.dorvezo.cloudsoftphone.R.id.eula_web_web);
        org.robolectric.shadows.ShadowWebView shadow = org.robolectric.Shadows.shadowOf(web);
        assertEquals(url, shadow.getLastLoadedUrl());
        // A PDF download is expected to be redirected into the viewer page bundled in the app's
        // assets, with the original URL percent-encoded as its query string.
        shadow.getDownloadListener().onDownloadStart(url, "agent", null, cz.dorvezo.softphone.widget.WebView.MIME_PDF, 1000);
        assertEquals("file:///android_asset/PDF.js/index.html?" + android.net.Uri.encode(url), shadow.getLastLoadedUrl());
        // Other types go to an app, here none.
        org.robolectric.Shadows.shadowOf(mPhone.app()).checkActivities(true);
        shadow.getDownloadListener().onDownloadStart(url + ".zip", "agent", null, "application/zip", 1000);
        assertEquals("The app could not be loaded", ShadowToast.getTextOfLatestToast());

        ((cz.dorvezo.softphone.widget.WebView.WebViewJavaScriptInterface) shadow.getJavascriptInterface("JSInterface"))
                .updatePageCounts(1, 3);
        // updatePageCounts(1, 3) reports page 1 of 3, and the result is expected to reach the UI
        // through the main looper, hence the idle before "1 / 3" is read.
        ShadowLooper.idleMainLooper();
        assertEquals("1 / 3", ((android.widget.TextView) dialog.findViewById(cz.dorvezo.cloudsoftphone.R.id.page_count)).getText().toString());
        assertEquals(View.VISIBLE, dialog.findViewById(cz.dorvezo.cloudsoftphone.R.id.controlsContainer).getVisibility());
        // The forward button is expected to move the viewer by loading a javascript: URL into it.
        dialog.findViewById(cz.dorvezo.cloudsoftphone.R.id.btn_forward).performClick();
        assertEquals("javascript:goNext()", shadow.getLastLoadedUrl());
    }

    @Test
    public void decliningTheCloudEulaResetsTheApp() {
        // Declining is expected to finish the home activity, delete provisioning.xml and leave no
        // registered accounts.
        press(show(new CloudEulaDialog()), AlertDialog.BUTTON_NEGATIVE);
        // A further idle lets work posted while the decline is handled run before the checks.
        ShadowLooper.idleMainLooper();
        assertTrue(mHome.isFinishing());
        assertFalse(new File(mPhone.app().getFilesDir(), "provisioning.xml").exists());
        assertEquals(0, Instance.Registration.getAccountCount());
    }

    @Test
    public void pushEulaSetsTheIncomingCallsMode() {
        // Declining first and then accepting shows that the mode changes in both directions:
        // keepAwake with the EULA not agreed, then push with it agreed and shown.
        press(show(new PushEulaDialog()), AlertDialog.BUTTON_NEGATIVE);
        assertEquals("keepAwake", GuiContext.instance().incomingCallsMode.get());
        assertFalse(GuiContext.instance().eulaAgreed.get());
        press(show(new PushEulaDialog()), AlertDialog.BUTTON_POSITIVE);
        assertEquals("push", GuiContext.instance().incomingCallsMode.get());
        assertTrue(GuiContext.instance().eulaAgreed.get());
        assertTrue(GuiContext.instance().eulaShown.get());
    }

    @Test
    public void reprovisioningReadsTheProvisioningAgainAndTellsTheResult() throws Exception {
        File provisioning = new File(mPhone.app().getFilesDir(), "provisioning.xml");
        // The minimal provisioning holds exactly one account, which the count check relies on.
        Files.write(provisioning.toPath(), "<provisioning><accounts><account><title>New</title></account></accounts></provisioning>".getBytes());
        CloudphoneApplication.instance().reprovision();
        assertEquals("Settings updated", ShadowToast.getTextOfLatestToast());
        assertEquals(1, Instance.Registration.getAccountCount());

        // With the file removed, reprovisioning is expected to report failure by toast instead of
        // throwing.
        provisioning.delete();
        CloudphoneApplication.instance().reprovision();
        assertEquals("Settings could not be updated", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void restoringAPurchaseChecksTheIdAndShowsTheBillingAnswer() {
        AlertDialog dialog = show(new RestorePayPalDialog());
        EditText id = dialog.findViewById(cz.dorvezo.gui.R.id.transaction_number);
        // "123" is too short, so the dialog rejects it locally with a toast naming the required
        // length of 17 characters.
        id.setText("123");
        press(dialog, AlertDialog.BUTTON_POSITIVE);
        assertEquals("The PayPal transaction ID has 17 characters", ShadowToast.getTextOfLatestToast());

        // A 17-character ID passes the length check. The test then expects the billing error
        // toast, the progress bar hidden again and nothing stored in the add-ons preferences.
        id.setText("ABCDEFGHIJ1234567");
        press(dialog, AlertDialog.BUTTON_POSITIVE);
        assertEquals("Error: No payment found for this transaction", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, dialog.findViewById(cz.dorvezo.gui.R.id.progress_bar).getVisibility());
        assertTrue(mPhone.app().getSharedPreferences(cz.dorvezo.util.Util.ADDONS, 0).getAll().isEmpty());
    }
}
