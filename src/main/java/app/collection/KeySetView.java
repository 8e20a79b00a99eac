/*
 * Live Set view of an ArrayMap's keys. Reads, removals and clear go straight to the map, while add
 * and addAll throw UnsupportedOperationException. Iteration uses ContainerIterator in key mode.
 * Equality and hash code follow the java.util.Set rules, so the view equals any set with the same
 * elements in any order.
 */
package app.collection;

import java.lang.reflect.Array;
import java.util.Collection;
import java.util.Iterator;
import java.util.Set;

public final class KeySetView implements Set {
    public final ArrayMap map;

    public KeySetView(ArrayMap arrayMap) {
        this.map = arrayMap;
    }

    @Override // java.util.Collection, java.util.Set
    public final boolean add(Object obj) {
        throw new UnsupportedOperationException();
    }

    @Override // java.util.Collection, java.util.Set
    public final boolean addAll(Collection collection) {
        throw new UnsupportedOperationException();
    }

    @Override // java.util.Collection, java.util.Set
    public final void clear() {
        this.map.clear();
    }

    @Override // java.util.Collection, java.util.Set
    public final boolean contains(Object obj) {
        return this.map.containsKey(obj);
    }

    @Override // java.util.Collection, java.util.Set
    public final boolean containsAll(Collection collection) {
        return this.map.containsAllKeys(collection);
    }

    @Override // java.util.Set, java.util.Collection
    public final boolean equals(Object obj) {
        // Identity returns true at once. Otherwise another set is equal when sizes match and every
        // element is a key here; e.g. keys {a,b} equal {b,a} but not {a} or {a,c}.
        if (this != obj) {
            if (!(obj instanceof Set)) {
                return false;
            }
            Set set = (Set) obj;
            try {
                if (this.map.size != set.size() || !this.map.containsAllKeys(set)) {
                    return false;
                }
            } catch (ClassCastException | NullPointerException ignored) {
                return false;
            }
        }
        return true;
    }

    @Override // java.util.Set, java.util.Collection
    public final int hashCode() {
        ArrayMap arrayMap = this.map;
        // Sums key hash codes, with null counting as 0, so equal sets hash alike whatever their
        // order; int overflow simply wraps.
        int hash = 0;
        for (int i = arrayMap.size - 1; i >= 0; i--) {
            Object key = arrayMap.keyAt(i);
            hash += key == null ? 0 : key.hashCode();
        }
        return hash;
    }

    @Override // java.util.Collection, java.util.Set
    public final boolean isEmpty() {
        return this.map.isEmpty();
    }

    @Override // java.util.Collection, java.util.Set, java.lang.Iterable
    public final Iterator iterator() {
        // Kind 0 makes the iterator read keyAt, and its remove deletes the whole mapping.
        return new ContainerIterator(this.map, 0);
    }

    @Override // java.util.Collection, java.util.Set
    public final boolean remove(Object obj) {
        ArrayMap arrayMap = this.map;
        // Removing a key removes its value too; a negative index means the key is absent and
        // nothing changes.
        int index = arrayMap.indexOfKey(obj);
        if (index < 0) {
            return false;
        }
        arrayMap.removeAt(index);
        return true;
    }

    @Override // java.util.Collection, java.util.Set
    public final boolean removeAll(Collection collection) {
        return this.map.removeAllKeys(collection);
    }

    @Override // java.util.Collection, java.util.Set
    public final boolean retainAll(Collection collection) {
        return this.map.retainAllKeys(collection);
    }

    @Override // java.util.Collection, java.util.Set
    public final int size() {
        return this.map.size;
    }

    @Override // java.util.Collection, java.util.Set
    public final Object[] toArray() {
        ArrayMap arrayMap = this.map;
        int count = arrayMap.size;
        Object[] array = new Object[count];
        for (int i = 0; i < count; i++) {
            array[i] = arrayMap.keyAt(i);
        }
        return array;
    }

    @Override // java.util.Collection, java.util.Set
    public final Object[] toArray(Object[] array) {
        ArrayMap arrayMap = this.map;
        int count = arrayMap.size;
        // A too-small array is replaced by a new one of the same component type sized to fit; e.g.
        // passing String[0] for 3 keys returns a fresh String[3].
        if (array.length < count) {
            array = (Object[]) Array.newInstance(array.getClass().getComponentType(), count);
        }
        for (int i = 0; i < count; i++) {
            array[i] = arrayMap.keyAt(i);
        }
        // When the given array is longer, the slot after the last key is set to null; e.g. 2 keys
        // in an array of 5 leave index 2 null and indices 3 and 4 untouched.
        if (array.length > count) {
            array[count] = null;
        }
        return array;
    }
}
