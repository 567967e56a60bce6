/*
 * Builds the forms Activity from a JSON description passed in EXTRA_FORM and checks what it shows
 * and stores. The shared FORM holds four file widgets and one unknown widget, and some file
 * widgets are guarded by a condition. Rows are read by index from the first child of the content
 * view, and stored values come from a Storage named "forms". The tests cover conditional
 * visibility, picking and validating a file, ContainValidator on its own, and an action row that
 * schedules a test push notification.
 */
package cz.dorvezo.forms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Notification;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import cz.dorvezo.Phone;
import cz.dorvezo.ali.Json;
import cz.dorvezo.forms.condition.Condition;
import cz.dorvezo.forms.validator.ContainValidator;
import cz.dorvezo.forms.widget.FileWidget;
import cz.dorvezo.softphone.app.HomeActivity;
import cz.dorvezo.softphone.app.NotificationHandler;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class FormsTest {

    @Rule
    public Phone mPhone = new Phone(true);

    /**
     * Row order follows this list: cert, nfc, fb, mobile. The unknown widget adds no row, which is
     * why the count below is four.
     */
    private static final String FORM = "{\"items\":["
            + "{\"widget\":\"file\",\"key\":\"cert\",\"title\":\"Certificate\",\"description\":\"A PEM file\","
            + "\"type\":\"application/x-pem-file\",\"validator\":{\"type\":\"contain\",\"value\":\".PEM\"}},"
            + "{\"widget\":\"file\",\"key\":\"nfc\",\"title\":\"NFC tag\",\"condition\":{\"type\":\"hasNfc\"}},"
            + "{\"widget\":\"file\",\"key\":\"fb\",\"title\":\"Facebook\",\"condition\":{\"type\":\"hasFacebookInitialized\"}},"
            + "{\"widget\":\"file\",\"key\":\"mobile\",\"title\":\"Mobile\",\"condition\":{\"type\":\"hasCellularNetwork\"}},"
            + "{\"widget\":\"unknown\"}]}";

    /**
     * Each call builds a new activity, so a second open reads stored values afresh, which the last
     * check of the file test relies on.
     */
    private cz.dorvezo.forms.activity.Activity open() {
        return open(FORM);
    }

    private cz.dorvezo.forms.activity.Activity open(String form) {
        return Robolectric.buildActivity(cz.dorvezo.forms.activity.Activity.class,
                new Intent().putExtra(cz.dorvezo.forms.activity.Activity.EXTRA_FORM, form)).setup().get();
    }

    /** @return The form's row at the index. */
    private static View row(cz.dorvezo.forms.activity.Activity form, int index) {
        // Walks from the content view to its first child and then to the row. A layout that wraps
        // the rows differently breaks every lookup made through this helper.
        return ((android.view.ViewGroup) ((android.view.ViewGroup) form.getContentView()).getChildAt(0)).getChildAt(index);
    }

    private String stored(String key) {
        // String.valueOf turns a missing value into "null", which is what the rejected-file check
        // compares against.
        return String.valueOf(new cz.dorvezo.forms.storage.Storage(mPhone.app(), "forms").get(key));
    }

    @Test
    public void formShowsItsWidgetsUnderTheirConditions() {
        cz.dorvezo.forms.activity.Activity form = open();
        assertEquals(4, ((android.view.ViewGroup) ((android.view.ViewGroup) form.getContentView()).getChildAt(0)).getChildCount());
        View file = row(form, 0);
        assertEquals(View.VISIBLE, file.getVisibility());
        assertEquals("No file", ((TextView) ((LinearLayout) file).getChildAt(1)).getText().toString());
        // Rows whose condition fails are set to GONE rather than removed, so the row indexes stay
        // stable.
        assertEquals(View.GONE, row(form, 1).getVisibility());
        assertEquals(View.GONE, row(form, 2).getVisibility());
        assertEquals(View.VISIBLE, row(form, 3).getVisibility());

        ConnectivityManager connectivity = (ConnectivityManager) mPhone.app().getSystemService(ConnectivityManager.class);
        // Removing mobile network info makes hasCellularNetwork false. A condition built afresh
        // and bound to a plain view through ViewConditioner hides that view as soon as the
        // listener is added.
        Shadows.shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
        Condition mobile = cz.dorvezo.forms.activity.Activity.createCondition(Json.parse("{\"type\":\"hasCellularNetwork\"}").asDict());
        View row = new View(form);
        mobile.addListener(new ViewConditioner(row));
        assertEquals(View.GONE, row.getVisibility());
    }

    @Test
    public void fileWidgetPicksAValidFileAndStoresIt() throws Exception {
        cz.dorvezo.forms.activity.Activity form = open();
        LinearLayout file = (LinearLayout) row(form, 0);
        file.performClick();
        ShadowActivity.IntentForResult pick = Shadows.shadowOf(form).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
        // The picker asks for the MIME type declared by the widget.
        assertEquals("application/x-pem-file", pick.intent.getType());

        Uri bad = Uri.parse("content://files/notes.txt");
        // notes.txt fails the case-insensitive ".PEM" check, so nothing is stored. server.pem
        // passes even though its content "PEM" has no dot, so the check applies to the name or
        // path, not the content.
        Shadows.shadowOf(mPhone.app().getContentResolver()).registerInputStream(bad, new ByteArrayInputStream("x".getBytes()));
        Shadows.shadowOf(form).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(bad));
        assertEquals("null", stored("cert"));

        Uri pem = Uri.parse("content://files/server.pem");
        Shadows.shadowOf(mPhone.app().getContentResolver()).registerInputStream(pem, new ByteArrayInputStream("PEM".getBytes()));
        Shadows.shadowOf(form).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(pem));
        assertEquals("server.pem", ((TextView) file.getChildAt(1)).getText().toString());

        // The stored value is a path ending in the picked name, and a newly opened form shows that
        // name, so the choice persists.
        assertTrue(stored("cert").endsWith("/server.pem"));
        assertEquals("server.pem", ((TextView) ((LinearLayout) row(open(), 0)).getChildAt(1)).getText().toString());
    }

    @Test
    public void containValidatorMatchesWithAndWithoutCase() {
        // Without caseSensitive, case is ignored, so "Sip" is found in "my SIP log".
        ContainValidator insensitive = new ContainValidator(Json.parse("{\"value\":\"Sip\"}").asDict());
        assertTrue(insensitive.doValidate("my SIP log"));
        assertFalse(insensitive.doValidate("my log"));
        // A null value is rejected instead of throwing.
        assertFalse(insensitive.doValidate(null));
        ContainValidator sensitive = new ContainValidator(Json.parse("{\"value\":\"Sip\",\"caseSensitive\":true}").asDict());
        assertFalse(sensitive.doValidate("my SIP log"));
        // doValidate also accepts a Json value, and a JSON string "Sip" matches exactly.
        assertTrue(sensitive.doValidate(Json.parse("\"Sip\"")));
    }

    @Test
    public void pressingAPushTestRowSchedulesATestPush() {
        Robolectric.buildActivity(HomeActivity.class).setup();
        View row = row(open("{\"items\":[{\"title\":\"Test push\",\"description\":\"Arrives in 2 s\","
                + "\"action\":{\"type\":\"pushTest\",\"delay\":2}}]}"), 0);
        assertEquals("Test push", ((TextView) ((LinearLayout) row).getChildAt(0)).getText().toString());
        row.performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("Push test scheduled", ShadowToast.getTextOfLatestToast());
        // The action's delay of 2 counts in seconds: after 1 s there is no missed-call push
        // notification yet, and after 2 s there is.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertNull(mPhone.notification(NotificationHandler.ID_MISSED_CALL_PUSH));
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        Notification arrived = mPhone.notification(NotificationHandler.ID_MISSED_CALL_PUSH);
        assertEquals("Test push notification arrived", arrived.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The arrival is announced by a toast as well.
        assertEquals("Push notifications work", ShadowToast.getTextOfLatestToast());
    }
}
