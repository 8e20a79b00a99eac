package app.collection;

import arrays.ArrayCopies;

/**
 * Elements kept in one array; ContainerIterator walks and removes them by index.
 */
public final class ArraySet {
    public Object[] array = new Object[0];
    public int size;

    public Object removeAt(int index) {
        Object removed = this.array[index];
        ArrayCopies.copyObjects(index, index + 1, this.size, this.array, this.array);
        this.size--;
        this.array[this.size] = null;
        return removed;
    }
}
