/*
 * Supplies collection views over a subclass's array storage, which it reaches only through the
 * abstract col* hooks and indexOfKey. keySet caches a single KeySetView, which reads column 0
 * through colGetValue, tests membership with indexOfKey and removes through colRemoveAt.
 * KeyIterator walks indices from 0 up to colSize() against the same hooks. toArray2 and
 * toObjectArray copy one column out by index, and the only state kept here is the cached view.
 */
package app.handover.callerid;

import java.lang.reflect.Array;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

abstract class AbstractArrayMap<K, V> {


    /**
     * Copies the values at the given offset into the array, allocating a
     * larger array of the same type if it is too small.
     */
    public <T> T[] toArray2(T[] array, int offset) {
        // The size is read once. When the given array is too short, a new array with the same
        // runtime component type and exactly count slots is filled and returned, and the caller's
        // array is not written to.
        final int count = colSize();
        if (array.length < count) {
            @SuppressWarnings("unchecked") T[] newArray = (T[]) Array.newInstance(
                    array.getClass().getComponentType(), count);
            array = newArray;
        }
        for (int i = 0; i < count; i++) {
            array[i] = (T) colGetValue(i, offset);
        }
        // With spare room, the slot right after the last copied element is set to null, as
        // Collection.toArray(T[]) does. For example, with count 2 and an array of length 5, index
        // 2 becomes null and indices 3 and 4 keep their old contents.
        if (array.length > count) {
            array[count] = null;
        }
        return array;
    }
    public Object[] toObjectArray(int offset) {
        final int count = colSize();
        // Always allocates exactly colSize() slots, so an empty map yields a zero-length array.
        Object[] result = new Object[count];
        for (int i = 0; i < count; i++) {
            result[i] = colGetValue(i, offset);
        }
        return result;
    }



    /**
     * Returns a view of the map's keys.
     */
    public Set<K> keySet() {
        // The view is built on the first call and reused afterwards, so every call returns the
        // same object backed by the live storage.
        return (keySetView != null) ? keySetView : (keySetView = new KeySetView());
    }
    KeySetView keySetView;

    /**
     * Reads column offset at indices 0 to size-1. size is captured at construction and is changed
     * only by this iterator's own remove.
     */
    final class KeyIterator<T> implements Iterator<T> {

        KeyIterator(int offset) {
            this.offset = offset;
            size = colSize();
        }

        final int offset;

        int size;

        int index;

        boolean canRemove = false;

        @Override
        public boolean hasNext() {
            return index < size;
        }

        @Override
        public T next() {
            @SuppressWarnings("unchecked")
            T res = (T) colGetValue(index, offset);
            index++;
            canRemove = true;
            return res;
        }

        @Override
        public void remove() {
            // Allows one remove per next(): next sets the flag and remove clears it, so a second
            // remove, or a remove before any next, throws.
            if (!canRemove) {
                throw new IllegalStateException();
            }
            // The element returned by next() sits at index-1. Stepping index back makes the
            // following next() read that slot again, and size drops by one to match. For example,
            // with size 3, after one next() index is 1; remove sets index to 0 and size to 2, then
            // deletes slot 0.
            index--;
            size--;
            canRemove = false;
            colRemoveAt(index);
        }
    }

    final class KeySetView implements Set<K> {

        @Override
        public boolean add(K object) {
            throw new UnsupportedOperationException();
        }

        @Override
        public boolean addAll(Collection<? extends K> collection) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void clear() {
            colClear();
        }

        @Override
        public boolean contains(Object object) {
            // indexOfKey reports absence with a negative value, so any non-negative index means
            // present.
            return indexOfKey(object) >= 0;
        }

        @Override
        public boolean containsAll(Collection<?> collection) {
            colGetMap();
            throw null;
        }

        @Override
        public boolean equals(Object object) {
            return equalsSet(this, object);
        }

        @Override
        public int hashCode() {
            int result = 0;
            // Sums the element hash codes from column 0 and counts null as 0, as the Set.hashCode
            // contract requires.
            for (int i = colSize() - 1; i >= 0; i--) {
                Object obj = colGetValue(i, 0);
                result += obj == null ? 0 : obj.hashCode();
            }
            return result;
        }

        @Override
        public boolean isEmpty() {
            return colSize() == 0;
        }

        @Override
        public Iterator<K> iterator() {
            // Offset 0 selects the key column.
            return new KeyIterator<K>(0);
        }

        @Override
        public boolean remove(Object object) {
            // Returns false and changes nothing when the key is absent.
            int index = indexOfKey(object);
            if (index >= 0) {
                colRemoveAt(index);
                return true;
            }
            return false;
        }

        @Override
        public boolean removeAll(Collection<?> collection) {
            colGetMap();
            throw null;
        }

        @Override
        public boolean retainAll(Collection<?> collection) {
            colGetMap();
            throw null;
        }

        @Override
        public int size() {
            return colSize();
        }

        @Override
        public Object[] toArray() {
            // Both toArray forms copy column 0, the keys.
            return toObjectArray(0);
        }

        @Override
        public <T> T[] toArray(T[] array) {
            return toArray2(array, 0);
        }
    }
    /**
     * Returns true if object is a set of the same size that contains all
     * elements of the given set.
     */
    public static <T> boolean equalsSet(Set<T> set, Object object) {
        // The same reference is equal at once. Otherwise the other object must be a Set of the
        // same size whose elements are all contained here. A NullPointerException or
        // ClassCastException from containsAll is turned into false rather than propagated.
        if (set == object) {
            return true;
        }
        if (object instanceof Set) {
            Set<?> s = (Set<?>) object;
            try {
                return set.size() == s.size() && set.containsAll(s);
            } catch (NullPointerException ignored) {
                return false;
            } catch (ClassCastException ignored) {
                return false;
            }
        }
        return false;
    }


    /*
     * Subclass implements these methods to provide a map view of a part of the
     * array elements.
     */
    protected abstract void colClear();
    protected abstract Map<K, V> colGetMap();
    /**
     * offset picks which column of the entry to read; the key views here always pass 0.
     */
    protected abstract Object colGetValue(int index, int offset);
    protected abstract int colSize();
    protected abstract void colRemoveAt(int index);
    /**
     * Must return a negative number for a missing key, because contains and remove treat any
     * negative result as absent.
     */
    protected abstract int indexOfKey(Object key);
}
