/*
 * Mutable holder for one quick-dial entry as QuickDialInterface returns it, with id carrying the
 * numeric item id as a string.
 */
package cz.dorvezo.softphone.quickdial;

import cz.dorvezo.ali.PeerAddress;

public class QuickDialRecord {
    public String id;
    public String displayName;
    public String label;
    public PeerAddress callee;

    public QuickDialRecord() {
    }

    public QuickDialRecord(String id, String displayName, String label, PeerAddress callee) {
        this.id = id;
        this.displayName = displayName;
        this.label = label;
        this.callee = callee;
    }
}
