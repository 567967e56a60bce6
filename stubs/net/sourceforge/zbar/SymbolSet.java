/*
 * STAND-IN for ZBar's SymbolSet (the ZBar Android library is not served here): the codes found
 * in the last scanned image.
 */
package net.sourceforge.zbar;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class SymbolSet implements Iterable<Symbol> {

    final List<Symbol> mSymbols = new ArrayList<>();

    @Override
    public Iterator<Symbol> iterator() {
        return mSymbols.iterator();
    }
}
