/*
 * Index-based iterator shared by the key view, the values view and ArraySet, reading by position
 * from the container that kind selects. The size is captured at creation and lowered only by this
 * iterator's own remove, so only removals made through it move its end.
 */
package app.collection;

import java.util.Iterator;
import java.util.NoSuchElementException;

import kotlin.jvm.internal.markers.KMappedMarker;

public final class ContainerIterator implements Iterator, KMappedMarker {
    public int index;
    public boolean canRemove;
    public int size;
    // 0 walks the map's keys, 1 the map's values, 2 the set's elements
    public int kind;
    public Object container;

    public ContainerIterator(ArrayMap arrayMap, int kind) {
        this(arrayMap.size);
        this.kind = kind;
        this.container = arrayMap;
    }

    @Override // java.util.Iterator
    public final boolean hasNext() {
        return this.index < this.size;
    }

    @Override // java.util.Iterator
    public final Object next() {
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        int position = this.index;
        Object element;
        switch (this.kind) {
            case 0:
                element = ((ArrayMap) this.container).keyAt(position);
                break;
            case 1:
                element = ((ArrayMap) this.container).valueAt(position);
                break;
            default:
                element = ((ArraySet) this.container).array[position];
                break;
        }
        // canRemove allows exactly one remove per call to next.
        this.index++;
        this.canRemove = true;
        return element;
    }

    @Override // java.util.Iterator
    public final void remove() {
        if (!this.canRemove) {
            throw new IllegalStateException("Call next() before removing an element.");
        }
        // Steps back to the element just returned. Because removeAt shifts later elements down,
        // the following next reads the one that came after it; e.g. after returning index 2,
        // remove deletes index 2 and next returns the old index 3, now at index 2.
        this.index--;
        int position = this.index;
        switch (this.kind) {
            case 0:
                ((ArrayMap) this.container).removeAt(position);
                break;
            case 1:
                ((ArrayMap) this.container).removeAt(position);
                break;
            default:
                ((ArraySet) this.container).removeAt(position);
                break;
        }
        this.size--;
        this.canRemove = false;
    }

    public ContainerIterator(int size) {
        this.size = size;
    }

    public ContainerIterator(ArraySet arraySet) {
        this(arraySet.size);
        this.kind = 2;
        this.container = arraySet;
    }
}
