package app.collection;

import kotlin.collections.ArraysKt;

/**
 * Elements kept in one array; ContainerIterator walks and removes them by index.
 */
public final class ArraySet {
    public Object[] array = new Object[0];
    public int size;

    public Object removeAt(int index) {
        Object removed = this.array[index];
        // Shift the tail left over index, then null the freed slot so the removed element is not
        // held.
        ArraysKt.copyInto(this.array, this.array, index, index + 1, this.size);
        this.size--;
        this.array[this.size] = null;
        return removed;
    }
}
