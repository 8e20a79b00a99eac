/*
 * A map kept in parallel arrays instead of hash buckets. Lookups binary-search the sorted hash
 * array, then scan the run of equal hashes and compare keys with Objects.equals. put and removeAt
 * shift the tail of both arrays to keep that order, so each insert and removal costs linear time.
 * Callers can also walk entries by position, from 0 to size - 1, through keyAt, valueAt and
 * removeAt.
 */
package app.collection;

import kotlin.collections.ArraysKt;

import java.util.Arrays;
import java.util.Map;
import java.util.Objects;

/**
 * Keys sorted by hash code in hashes; array holds each entry's key and value side by side, so entry
 * i sits at array[2i] and array[2i + 1].
 */
public class ArrayMapBase {
    /**
     * Sorted ascending; only the first size slots count, and the rest is spare capacity.
     */
    public int[] hashes;
    public Object[] array;
    public int size;

    public ArrayMapBase(int capacity) {
        this.hashes = new int[capacity];
        this.array = new Object[capacity << 1];
    }

    // The index of key, or the bitwise complement of where it would be inserted.
    private int indexOf(Object key, int hash) {
        int index = Arrays.binarySearch(this.hashes, 0, this.size, hash);
        if (index < 0) {
            return index;
        }
        // Keys with the same hash sit next to each other: look on both sides of the one found.
        int end = index;
        // The forward scan leaves end just past the run of equal hashes, so a missing key is
        // inserted after them.
        while (end < this.size && this.hashes[end] == hash) {
            if (Objects.equals(key, this.array[end << 1])) {
                return end;
            }
            end++;
        }
        for (int i = index - 1; i >= 0 && this.hashes[i] == hash; i--) {
            if (Objects.equals(key, this.array[i << 1])) {
                return i;
            }
        }
        // Example: with hashes [3,5,5,9] and an absent key of hash 5, end stops at 3, this returns
        // ~3 = -4, and put inserts at index 3.
        return ~end;
    }

    public int indexOfKey(Object key) {
        // A null key hashes to 0 and matches only a stored null key.
        return indexOf(key, key == null ? 0 : key.hashCode());
    }

    public int indexOfValue(Object value) {
        // Linear scan in hash order that returns the first matching value, or -1 when there is
        // none.
        for (int i = 0; i < this.size; i++) {
            if (Objects.equals(value, this.array[(i << 1) + 1])) {
                return i;
            }
        }
        return -1;
    }

    public Object keyAt(int index) {
        return this.array[index << 1];
    }

    public Object valueAt(int index) {
        return this.array[(index << 1) + 1];
    }

    /**
     * Never shrinks; array gets twice the capacity because each entry takes two slots.
     */
    public void ensureCapacity(int capacity) {
        if (this.hashes.length < capacity) {
            this.hashes = Arrays.copyOf(this.hashes, capacity);
            this.array = Arrays.copyOf(this.array, capacity << 1);
        }
    }

    public Object put(Object key, Object value) {
        int hash = key == null ? 0 : key.hashCode();
        int index = indexOf(key, hash);
        // An existing key keeps its position; only its value is replaced, and the old value is
        // returned.
        if (index >= 0) {
            Object old = this.array[(index << 1) + 1];
            this.array[(index << 1) + 1] = value;
            return old;
        }
        index = ~index;
        // Grows to 4 while small, otherwise by half: a full map of 8 grows to capacity 12.
        if (this.size >= this.hashes.length) {
            ensureCapacity(this.size < 4 ? 4 : this.size + (this.size >> 1));
        }
        // Move the entries from index to size one place right in both arrays to open the slot.
        ArraysKt.copyInto(this.hashes, this.hashes, index + 1, index, this.size);
        ArraysKt.copyInto(this.array, this.array, (index + 1) << 1, index << 1, this.size << 1);
        this.hashes[index] = hash;
        this.array[index << 1] = key;
        this.array[(index << 1) + 1] = value;
        this.size++;
        return null;
    }

    public Object removeAt(int index) {
        Object old = this.array[(index << 1) + 1];
        // Pull the tail one place left over the removed entry, then null the last pair so the
        // array keeps no references past size.
        ArraysKt.copyInto(this.hashes, this.hashes, index, index + 1, this.size);
        ArraysKt.copyInto(this.array, this.array, index << 1, (index + 1) << 1, this.size << 1);
        this.size--;
        this.array[this.size << 1] = null;
        this.array[(this.size << 1) + 1] = null;
        return old;
    }

    public Object remove(Object key) {
        // Returns null both when the key is absent and when its value was null.
        int index = indexOfKey(key);
        return index >= 0 ? removeAt(index) : null;
    }

    public Object get(Object key) {
        int index = indexOfKey(key);
        return index >= 0 ? this.array[(index << 1) + 1] : null;
    }

    public boolean containsKey(Object key) {
        return indexOfKey(key) >= 0;
    }

    public boolean containsValue(Object value) {
        return indexOfValue(value) >= 0;
    }

    public boolean isEmpty() {
        return this.size <= 0;
    }

    public int size() {
        return this.size;
    }

    public void clear() {
        // Only the key/value pairs are cleared; hashes beyond size are ignored, and the capacity
        // is kept.
        Arrays.fill(this.array, 0, this.size << 1, null);
        this.size = 0;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        // Any Map of the same size can compare equal.
        if (!(obj instanceof Map) || ((Map) obj).size() != this.size) {
            return false;
        }
        Map map = (Map) obj;
        try {
            for (int i = 0; i < this.size; i++) {
                Object key = keyAt(i);
                Object value = valueAt(i);
                // A null value also needs containsKey, because get returns null for an absent key
                // as well.
                if (value == null ? map.get(key) != null || !map.containsKey(key) : !value.equals(map.get(key))) {
                    return false;
                }
            }
        } catch (ClassCastException | NullPointerException ignored) {
            // A map that rejects this map's key types may throw from get or containsKey, and that
            // counts as unequal.
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        int hash = 0;
        for (int i = 0; i < this.size; i++) {
            Object value = valueAt(i);
            // Sums key hash XOR value hash over the entries, as the java.util.Map contract
            // requires, so equal maps of other kinds hash alike.
            hash += this.hashes[i] ^ (value == null ? 0 : value.hashCode());
        }
        return hash;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder("{");
        for (int i = 0; i < this.size; i++) {
            if (i > 0) {
                builder.append(", ");
            }
            builder.append(keyAt(i)).append('=').append(valueAt(i));
        }
        return builder.append('}').toString();
    }
}
