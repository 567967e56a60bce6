/*
 * Adapts QuickDialUtil's lookups and storage for callers that use string record ids, where an id
 * is the item's integer id in decimal form.
 */
package cz.dorvezo.softphone.quickdial;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.PeerAddress;
import cz.dorvezo.ali.Xml;

public class QuickDialInterface {

    /**
     * Integer.parseInt throws NumberFormatException on a non-numeric id, including the "" that
     * findRecordIdForCallee returns when there is no match.
     */
    public QuickDialRecord findQuickDialRecordForId(String id) {
        QuickDialUtil.QuickDialItem item = QuickDialUtil.queryById(Integer.parseInt(id));
        return item != null ? new QuickDialRecord(String.valueOf(item.getId()), item.getName(), item.getLabel(), item.getCallee()) : null;
    }

    public String findRecordIdForCallee(PeerAddress callee) {
        QuickDialUtil.QuickDialItem item = QuickDialUtil.queryByCallee(callee);
        return item == null ? "" : String.valueOf(item.getId());
    }

    public String getStoragePath() {
        return QuickDialUtil.getFilePath(AndroidUtil.getContext());
    }

    public boolean loadFromXml(Xml xml) {
        QuickDialUtil.loadFromXml(xml, AndroidUtil.getContext());
        // Listeners are notified after every load, and the method always returns true.
        QuickDialUtil.onChanged();
        return true;
    }
}
