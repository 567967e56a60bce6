/*
 * Iterates a list backward with one ListIterator placed after the last element, mapping hasNext,
 * next and remove to hasPrevious, previous and remove.
 */
package cz.dorvezo.ali.support;

import android.support.annotation.NonNull;

import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

/**
 * Walks a list from its last element to its first.
 */
public class ReverseListIterator<T> implements Iterable<T>, Iterator<T> {

    @NonNull
    private final ListIterator<T> mIterator;

    public ReverseListIterator(@NonNull List<T> list) {
        mIterator = list.listIterator(list.size());
    }

    @NonNull
    @Override
    public Iterator<T> iterator() {
        // Returns itself, so a second for-each loop over the same object finds nothing left.
        return this;
    }

    @Override
    public boolean hasNext() {
        return mIterator.hasPrevious();
    }

    @Override
    public T next() {
        return mIterator.previous();
    }

    @Override
    public void remove() {
        mIterator.remove();
    }
}
