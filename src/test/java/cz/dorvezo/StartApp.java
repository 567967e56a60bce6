/*
 * Boots the app under Robolectric using system properties and then reports what it shows. It
 * copies the provisioning first, and optionally sends one broadcast and runs the main looper. It
 * then builds and focuses the chosen activity with an intent that carries the optional data and
 * extras. Each account's registrar is made to accept, and the looper advances one second. Finally
 * it prints the view tree, each account's registration state and the text of notification 1, and
 * renders the decor view to a PNG.
 */
package cz.dorvezo;

import android.app.Activity;
import android.app.Notification;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.softphone.app.HomeActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

/**
 * The start command (not a test: Surefire's patterns leave it out). It starts the program in
 * Robolectric as a phone's launcher would, prints the screen and saves it as target/screen.png.
 * <pre>
 * mvn -B test -Dtest=StartApp [-Dstart.provisioning=FILE] [-Dstart.activity=CLASS]
 *     [-Dstart.action=ACTION] [-Dstart.data=URI] [-Dstart.extras=key=value,key=value]
 *     [-Dstart.broadcast=ACTION]
 * </pre>
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    /**
     * Created unprovisioned, so the start.provisioning property below picks the file instead of
     * the rule.
     */
    @Rule
    public Phone mPhone = new Phone(false);

    @Test
    public void start() throws Exception {
        // Done before any broadcast or activity, so the app finds the provisioning when it starts.
        mPhone.provision(new File(System.getProperty("start.provisioning", "examples/provisioning.xml")));
        final String broadcast = System.getProperty("start.broadcast");
        if (broadcast != null) {
            // Sent before the activity exists; idling the looper lets its receivers run first.
            mPhone.app().sendBroadcast(intent(new Intent(broadcast)));
            ShadowLooper.idleMainLooper();
            System.out.println("Broadcast " + broadcast + " sent");
        }
        final Class<?> cls = Class.forName(System.getProperty("start.activity", HomeActivity.class.getName()));
        final Intent intent = intent(new Intent(System.getProperty("start.action", Intent.ACTION_MAIN)));
        // The cast is unchecked; the named class must be an Activity subclass for the build to
        // work.
        @SuppressWarnings("unchecked")
        final Activity activity = Robolectric.buildActivity((Class<? extends Activity>) cls, intent)
                .setup().windowFocusChanged(true).get();
        // The network: each registrar accepts its account.
        for (int i = 0; i < Instance.Registration.getAccountCount(); i++)
            Instance.Registration.answer(Instance.Registration.getAccountId(i), true);
        // Runs main-looper tasks due within one simulated second, so registration results and UI
        // updates settle before the screen is read.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);

        System.out.println("Screen of " + activity.getClass().getName() + ":");
        final View root = activity.getWindow().getDecorView();
        print(root, "  ");
        for (int i = 0; i < Instance.Registration.getAccountCount(); i++) {
            final String id = Instance.Registration.getAccountId(i);
            System.out.println("Account " + id + ": " + Instance.Registration.getRegistrationState(id));
        }
        // Looks only at the notification posted with id 1; if there is none, nothing is printed.
        final Notification status = mPhone.notification(1);
        if (status != null)
            System.out.println("Notification: " + status.extras.getCharSequence(Notification.EXTRA_TEXT));

        // Kept to at least 1x1, because createBitmap rejects a zero size, such as a root that was
        // never laid out.
        final Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1),
                                                  Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Saved target/screen.png");
    }

    private static Intent intent(Intent intent) {
        final String data = System.getProperty("start.data");
        if (data != null)
            intent.setData(Uri.parse(data));
        // Splits on commas and then at each entry's first '=': "a=1,b=x=y" gives a to "1" and b to
        // "x=y"; the empty default and entries with no key are skipped.
        final String extras = System.getProperty("start.extras", "");
        for (String extra : extras.split(",")) {
            final int eq = extra.indexOf('=');
            if (eq > 0)
                intent.putExtra(extra.substring(0, eq), extra.substring(eq + 1));
        }
        return intent;
    }

    private static void print(View view, String indent) {
        String id = "";
        if (view.getId() != View.NO_ID) {
            try {
                // Ids with no resource entry make this throw, and the raw number is printed
                // instead.
                id = " #" + view.getResources().getResourceEntryName(view.getId());
            } catch (Exception x) {
                id = " #" + view.getId();
            }
        }
        final String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
        System.out.println(indent + view.getClass().getName() + id + text);
        if (view instanceof ViewGroup) {
            // Recurses with two more spaces of indent per level.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                print(((ViewGroup) view).getChildAt(i), indent + "  ");
        }
    }
}
