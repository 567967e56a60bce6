package cz.dorvezo.softphone.quickdial;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.Log;
import cz.dorvezo.ali.PeerAddress;
import cz.dorvezo.ali.Xml;
import cz.dorvezo.theme.Theme;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * The quick-dial entries, kept in the app's data as an XML file of
 * {@code <item id name label callee photo/>} elements.
 */
public class QuickDialUtil {

    private static final Log LOG = new Log(QuickDialUtil.class);

    /** One quick-dial entry. */
    public static class QuickDialItem {
        private final int mId;
        private final String mName;
        private final String mLabel;
        private final PeerAddress mCallee;
        /** The photo's file, or null. */
        private final String mPhoto;

        /**
         * Any field but the id may be null.
         */
        public QuickDialItem(int id, String name, String label, PeerAddress callee, String photo) {
            mId = id;
            mName = name;
            mLabel = label;
            mCallee = callee;
            mPhoto = photo;
        }

        public int getId() {
            return mId;
        }

        public String getName() {
            return mName;
        }

        public String getLabel() {
            return mLabel;
        }

        public PeerAddress getCallee() {
            return mCallee;
        }

        /**
         * @return The photo's file, or null.
         */
        public String getPhoto() {
            return mPhoto;
        }
    }

    /** The entries in their order on the screen; null until read from the file. */
    private static List<QuickDialItem> sItems;

    @NonNull
    public static String getFilePath(@NonNull Context context) {
        return new File(context.getFilesDir(), "quickdial.xml").getPath();
    }

    @NonNull
    private static List<QuickDialItem> items() {
        if (sItems == null) {
            sItems = new ArrayList<>();
            // A missing file raises FileNotFoundException, an IOException, so it leaves the list
            // empty.
            try (InputStream in = new FileInputStream(getFilePath(AndroidUtil.getContext()))) {
                read(Xml.parse(in));
            } catch (IOException x) {
                // no entries yet
            }
        }
        return sItems;
    }

    private static void read(@Nullable Xml xml) {
        // The list is replaced, not cleared, so lists handed out earlier keep the old entries. A
        // null XML gives no entries.
        sItems = new ArrayList<>();
        if (xml == null)
            return;
        for (Xml item : xml.getChildren()) {
            final String callee = item.getAttribute("callee");
            // A missing or non-numeric id makes parseInt throw NumberFormatException, which is not
            // caught here or in items().
            sItems.add(new QuickDialItem(Integer.parseInt(item.getAttribute("id")), item.getAttribute("name"),
                    item.getAttribute("label"), callee == null ? null : new PeerAddress(callee),
                    item.getAttribute("photo")));
        }
    }

    @Nullable
    public static QuickDialItem queryById(int id) {
        // This is a linear scan, and the first entry with the id wins.
        for (QuickDialItem item : items()) {
            if (item.getId() == id)
                return item;
        }
        return null;
    }

    @Nullable
    public static QuickDialItem queryByCallee(@NonNull PeerAddress callee) {
        for (QuickDialItem item : items()) {
            // The address strings are compared, not the PeerAddress objects. Entries without a
            // callee never match.
            if (item.getCallee() != null && item.getCallee().get().equals(callee.get()))
                return item;
        }
        return null;
    }

    /**
     * @return The entries in their order on the screen.
     */
    @NonNull
    public static List<QuickDialItem> getItems() {
        return items();
    }

    /**
     * Adds an entry, or replaces the one with its id, and stores the entries.
     */
    public static void save(@NonNull QuickDialItem item) {
        final List<QuickDialItem> items = items();
        // indexOf uses equals, which QuickDialItem does not override, so it finds old by identity.
        // old comes from the same list.
        final QuickDialItem old = queryById(item.getId());
        if (old == null)
            items.add(item);
        else
            items.set(items.indexOf(old), item);
        onChanged();
    }

    /**
     * Swaps the places of two entries and stores the entries.
     */
    public static void swap(@NonNull QuickDialItem a, @NonNull QuickDialItem b) {
        final List<QuickDialItem> items = items();
        // Entries are matched by identity. An item from a list read before a reload is not found,
        // and the swap then does nothing.
        final int i = items.indexOf(a), j = items.indexOf(b);
        if (i < 0 || j < 0)
            return;
        items.set(i, b);
        items.set(j, a);
        onChanged();
    }

    /**
     * @return An id no entry has.
     */
    public static int nextId() {
        // The result is one more than the largest id, and at least 1. Example: ids 2 and 7 give 8,
        // and no entries give 1. Gaps are not reused.
        int id = 1;
        for (QuickDialItem item : items())
            id = Math.max(id, item.getId() + 1);
        return id;
    }

    /**
     * Replaces the entries with those of the XML and stores them.
     */
    public static void loadFromXml(@Nullable Xml xml, @NonNull Context context) {
        // The XML's entries replace all current ones.
        read(xml);
        save(context);
    }

    /**
     * Stores the entries after a change.
     */
    public static void onChanged() {
        save(AndroidUtil.getContext());
    }

    /**
     * Moves the quick-dial entries the theme brings (quickdial.xml) into the user's store, once:
     * only while the store does not exist yet.
     */
    public static void migrate(@NonNull Context context) {
        // This runs only while quickdial.xml is absent. Any stored file, even an empty list, stops
        // it for good.
        if (new File(getFilePath(context)).exists())
            return;
        // A null stream means the theme brings no entries, and nothing is written.
        final InputStream in = Theme.instance().open(null, "quickdial", new String[] {"xml"});
        if (in != null) {
            try {
                loadFromXml(Xml.parse(in), context);
            } finally {
                // A failed close is ignored, because the entries are already read and stored.
                try {
                    in.close();
                } catch (IOException x) {
                    // read already
                }
            }
        }
    }

    /**
     * The whole file is rewritten from the list each time. A failed write is only logged, and the
     * list in memory keeps the change.
     */
    private static void save(@NonNull Context context) {
        final StringBuilder xml = new StringBuilder("<quickdial>");
        for (QuickDialItem item : items()) {
            xml.append("<item");
            attribute(xml, "id", String.valueOf(item.getId()));
            attribute(xml, "name", item.getName());
            attribute(xml, "label", item.getLabel());
            attribute(xml, "callee", item.getCallee() == null ? null : item.getCallee().get());
            attribute(xml, "photo", item.getPhoto());
            xml.append("/>");
        }
        xml.append("</quickdial>");
        // The stream is opened without append, so the old content is replaced.
        try (Writer out = new OutputStreamWriter(new FileOutputStream(getFilePath(context)), StandardCharsets.UTF_8)) {
            out.write(xml.toString());
        } catch (IOException x) {
            LOG.error("Failed to store quick dial: %s", x);
        }
    }

    private static void attribute(@NonNull StringBuilder xml, @NonNull String name, @Nullable String value) {
        // A null value leaves the attribute out, so null fields are stored as absent attributes.
        if (value != null) {
            // & is replaced first, so the & of the later entities is not escaped again. Example:
            // a"b becomes a&quot;b.
            xml.append(' ').append(name).append("=\"").append(value.replace("&", "&amp;").replace("\"", "&quot;")
                    .replace("<", "&lt;")).append('"');
        }
    }
}
