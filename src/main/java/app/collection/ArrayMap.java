/*
 * Map built on ArrayMapBase's arrays: a hash array and an object array with two slots per entry.
 * It adds the java.util.Map views and the bulk operations they rely on. Key, value and entry views
 * are created on first request and cached, so repeated calls return the same object backed by this
 * map. Bulk helpers work through the base class's lookup and removeAt.
 */
package app.collection;

import kotlin.collections.ArraysKt;

import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public final class ArrayMap extends ArrayMapBase implements Map {
    public EntrySetView entriesView;
    public KeySetView keysView;
    public ValuesView valuesView;

    /**
     * Copies every mapping of another base map, reserving room for all its entries first.
     */
    public ArrayMap(ArrayMapBase arrayMapBase) {
        super(0);
        int i = 0;
        int count = arrayMapBase.size;
        ensureCapacity(this.size + count);
        if (this.size != 0) {
            while (i < count) {
                put(arrayMapBase.keyAt(i), arrayMapBase.valueAt(i));
                i++;
            }
            return;
        }
        // empty map: copy the backing arrays directly
        if (count > 0) {
            ArraysKt.copyInto(arrayMapBase.hashes, this.hashes, 0, 0, count);
            ArraysKt.copyInto(arrayMapBase.array, this.array, 0, 0, count << 1);
            this.size = count;
        }
    }

    @Override // java.util.Map
    public final Set entrySet() {
        EntrySetView entries = this.entriesView;
        if (entries != null) {
            return entries;
        }
        EntrySetView created = new EntrySetView(this, 1);
        this.entriesView = created;
        return created;
    }

    /**
     * Stops at the first absent key; an empty collection gives true.
     */
    public final boolean containsAllKeys(Collection collection) {
        Iterator it = collection.iterator();
        while (it.hasNext()) {
            if (!super.containsKey(it.next())) {
                return false;
            }
        }
        return true;
    }

    /**
     * Returns true if at least one key was removed, judged by comparing sizes; absent keys are
     * ignored.
     */
    public final boolean removeAllKeys(Collection collection) {
        int previousSize = this.size;
        Iterator it = collection.iterator();
        while (it.hasNext()) {
            super.remove(it.next());
        }
        return previousSize != this.size;
    }

    @Override // java.util.Map
    public final Set keySet() {
        KeySetView keySetView = this.keysView;
        if (keySetView != null) {
            return keySetView;
        }
        KeySetView created = new KeySetView(this);
        this.keysView = created;
        return created;
    }

    /**
     * Walks indices from the end so that removeAt shifting later entries never skips an unchecked
     * one; e.g. size 3 checks 2, 1, 0.
     */
    public final boolean retainAllKeys(Collection collection) {
        int previousSize = this.size;
        for (int i = previousSize - 1; i >= 0; i--) {
            if (!collection.contains(keyAt(i))) {
                removeAt(i);
            }
        }
        return previousSize != this.size;
    }

    @Override // java.util.Map
    public final void putAll(Map map) {
        // Reserves room for both sizes up front; with duplicate keys this is an upper bound, so
        // the puts below need no further growth.
        int capacity = map.size() + this.size;
        ensureCapacity(capacity);
        for (Map.Entry entry : (Set<Map.Entry>) map.entrySet()) {
            put(entry.getKey(), entry.getValue());
        }
    }

    @Override // java.util.Map
    public final Collection values() {
        ValuesView valuesView = this.valuesView;
        if (valuesView != null) {
            return valuesView;
        }
        ValuesView created = new ValuesView(this);
        this.valuesView = created;
        return created;
    }

    public ArrayMap(int capacity) {
        super(capacity);
    }
}
