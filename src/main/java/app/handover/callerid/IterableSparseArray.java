/*
 * Makes a SparseArray usable in for-each loops by iterating its values in index order, as valueAt
 * returns them. The iterator re-reads size() on each hasNext and does not support removal.
 */
package app.handover.callerid;

import android.util.SparseArray;

import java.util.Iterator;

public class IterableSparseArray<E> extends SparseArray<E> implements Iterable<E> {

    private final class ValueIterator<T> implements Iterator<T> {

        private SparseArray<T> sparseArray;
        private int index=0;

        private ValueIterator(SparseArray<T> sparseArray){
            this.sparseArray=sparseArray;
        }

        @Override
        public boolean hasNext() {
            return this.index<this.sparseArray.size();
        }

        @Override
        public T next() {
            // Reads the value at the current index and then advances it, so each value is returned
            // once.
            return this.sparseArray.valueAt(this.index++);
        }

        @Override
        public void remove() {
            throw new UnsupportedOperationException();
        }

    };

    public IterableSparseArray(int capacity){
        super(capacity);
    }

    @Override
    public Iterator<E> iterator() {
        return new ValueIterator<E>(this);
    }
}
