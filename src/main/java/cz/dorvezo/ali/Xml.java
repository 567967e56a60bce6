package cz.dorvezo.ali;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import java.io.InputStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

/**
 * An XML element.
 */
public class Xml {

    @NonNull
    private final Element mElement;

    private Xml(@NonNull Element element) {
        mElement = element;
    }

    /**
     * @return The document element, or null if the stream does not hold well-formed XML.
     */
    @Nullable
    public static Xml parse(@NonNull InputStream stream) {
        return parse(new InputSource(stream));
    }

    /**
     * @return The document element, or null if the string is not well-formed XML.
     */
    @Nullable
    public static Xml parse(@NonNull String string) {
        return parse(new InputSource(new StringReader(string)));
    }

    @Nullable
    private static Xml parse(@NonNull InputSource source) {
        try {
            // Any failure gives null and the cause is dropped: I/O, malformed text or parser
            // setup. The default factory is not namespace-aware, so tag names keep any prefix as
            // written.
            return new Xml(newBuilder().parse(source).getDocumentElement());
        } catch (Exception x) {
            return null;
        }
    }

    /**
     * @return A new empty element of a new document.
     */
    @NonNull
    static Xml create(@NonNull String name) {
        try {
            final Document document = newBuilder().newDocument();
            final Element root = document.createElement(name);
            document.appendChild(root);
            return new Xml(root);
        } catch (Exception x) {
            // An invalid element name also lands here, because createElement throws a runtime
            // DOMException.
            throw new IllegalStateException(x);
        }
    }

    @NonNull
    private static DocumentBuilder newBuilder() throws Exception {
        // Each call gets its own factory and builder. A DocumentBuilder is not thread-safe, and no
        // instance is shared between calls.
        return DocumentBuilderFactory.newInstance().newDocumentBuilder();
    }

    /**
     * Appends a child element holding the text.
     */
    void addChild(@NonNull String name, @NonNull String text) {
        final Element child = mElement.getOwnerDocument().createElement(name);
        // This replaces any content of the new element with a single text node. Markup characters
        // such as "<" are escaped on output, not parsed.
        child.setTextContent(text);
        mElement.appendChild(child);
    }

    @NonNull
    public String getName() {
        return mElement.getTagName();
    }

    /**
     * @return The attribute's value, or null if the element has no such attribute.
     */
    @Nullable
    public String getAttribute(@NonNull String name) {
        // getAttribute returns "" for a missing attribute. hasAttribute tells absent from empty.
        return mElement.hasAttribute(name) ? mElement.getAttribute(name) : null;
    }

    /**
     * @return The text of this element.
     */
    @NonNull
    public String getValue() {
        // This is the text of all descendants joined together: <a>x<b>y</b></a> gives "xy".
        return mElement.getTextContent();
    }

    /**
     * @return The first child element with the name, or null.
     */
    @Nullable
    public Xml getChild(@NonNull String name) {
        for (Node node = mElement.getFirstChild(); node != null; node = node.getNextSibling()) {
            // Only direct children are searched. Text and comment nodes are skipped.
            if (node instanceof Element && name.equals(((Element) node).getTagName()))
                return new Xml((Element) node);
        }
        return null;
    }

    /**
     * @return The text of the first child element with the name, or null.
     */
    @Nullable
    public String getChildValue(@NonNull String name) {
        final Xml child = getChild(name);
        return child == null ? null : child.getValue();
    }

    /**
     * @return The child elements in document order.
     */
    @NonNull
    public Xml[] getChildren() {
        final List<Xml> children = new ArrayList<>();
        final NodeList nodes = mElement.getChildNodes();
        for (int i = 0; i < nodes.getLength(); i++) {
            // Text, comment and processing-instruction nodes are left out.
            if (nodes.item(i) instanceof Element)
                children.add(new Xml((Element) nodes.item(i)));
        }
        return children.toArray(new Xml[0]);
    }
}
