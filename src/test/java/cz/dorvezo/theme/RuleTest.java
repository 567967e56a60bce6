/*
 * Checks that theme rules write a JSON string value to a TextView's text and to a view's content
 * description.
 */
package cz.dorvezo.theme;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.TextView;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.Json;
import cz.dorvezo.theme.rule.DescriptionRule;
import cz.dorvezo.theme.rule.TextRule;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RuleTest {

    @Test
    public void rulesSetTextAndDescriptionFromTheThemeValue() {
        // Gives AndroidUtil the test application as its context before any rule is applied.
        AndroidUtil.setContext(RuntimeEnvironment.getApplication());
        TextView text = new TextView(RuntimeEnvironment.getApplication());
        new TextRule(Json.parse("\"Hello\"")).apply(text);
        assertEquals("Hello", text.getText().toString());

        View view = new View(RuntimeEnvironment.getApplication());
        // A text rule applied to a plain View, which is not a TextView, must not throw; only the
        // description rule changes this view.
        new TextRule(Json.parse("\"ignored\"")).apply(view);
        new DescriptionRule(Json.parse("\"Call\"")).apply(view);
        assertEquals("Call", view.getContentDescription().toString());
    }
}
