/*
 * Checks the app's small XML and JSON readers against literal documents. Xml.parse and
 * AndroidUtil.toXml must give a tree that can be walked by child name, index and attribute, and
 * Json.parse must give a value that can be viewed as a dict, an array or a string. Each test also
 * fixes the failure answers: null for absent children, attributes and keys, for a JSON null, for
 * malformed input and for asDict on a string, while asArray on a string gives an empty list.
 */
package cz.dorvezo.ali;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class XmlJsonTest {

    @Test
    public void xmlReadsChildrenAttributesAndRefusesBadInput() {
        Xml xml = Xml.parse("<reply><error>0</error><addons><addon id=\"a\"/><addon id=\"b\"/></addons></reply>");
        assertEquals("0", xml.getChildValue("error"));
        assertNull(xml.getChildValue("message"));
        Xml[] addons = xml.getChild("addons").getChildren();
        assertEquals(2, addons.length);
        assertEquals("addon", addons[1].getName());
        assertEquals("b", addons[1].getAttribute("id"));
        assertNull(addons[1].getAttribute("name"));

        // An unclosed element makes parse return null instead of a partial tree, and the stream
        // overload does the same for text that is not XML at all.
        assertNull(Xml.parse("<reply><error>"));
        assertNull(Xml.parse(new java.io.ByteArrayInputStream("not xml".getBytes())));
    }

    @Test
    public void toXmlMakesAChildOfEachEntry() {
        Xml push = AndroidUtil.toXml("pushMessage", Collections.singletonMap("type", "call"));
        assertEquals("pushMessage", push.getName());
        assertEquals("call", push.getChildValue("type"));
    }

    @Test
    public void jsonGivesDictsArraysAndNullForMissingOrOtherKinds() {
        Json json = Json.parse("{\"name\":\"Ann\",\"entries\":[{\"uri\":\"123\"},{\"uri\":\"456\"}],\"none\":null}");
        Json.Dict dict = json.asDict();
        assertEquals("Ann", dict.get("name").asString());
        assertNull(dict.get("name").asDict());
        assertNull(dict.get("missing"));
        assertNull(dict.get("none"));
        List<Json> entries = dict.get("entries").asArray();
        assertEquals("456", entries.get(1).asDict().get("uri").asString());
        assertEquals(0, dict.get("name").asArray().size());
        assertNull(Json.parse("{broken"));
    }
}
