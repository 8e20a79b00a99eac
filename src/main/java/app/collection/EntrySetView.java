/*
 * A Set view over an ArrayMap whose iterator yields entries by position and reads the map's size
 * anew on each step. Removing through the iterator steps its index back, so the entry that shifts
 * into the freed slot comes next. setValue on a returned entry writes to the map with put.
 */
package app.collection;

import java.util.AbstractMap;
import java.util.AbstractSet;
import java.util.Iterator;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Objects;

/**
 * Live Set of an ArrayMap's entries (kind 1). Entries write setValue through to the map, and
 * removals through the set or its iterator remove them from the map; adds are refused.
 */
public final class EntrySetView extends AbstractSet {
    public final ArrayMap map;
    public final int kind;

    public EntrySetView(ArrayMap map, int kind) {
        this.map = map;
        this.kind = kind;
    }

    @Override
    public int size() {
        return this.map.size;
    }

    @Override
    public boolean contains(Object obj) {
        if (!(obj instanceof Map.Entry)) {
            return false;
        }
        Map.Entry entry = (Map.Entry) obj;
        // An entry counts only if its key is present and the values match, null values included.
        int index = this.map.indexOfKey(entry.getKey());
        return index >= 0 && Objects.equals(this.map.valueAt(index), entry.getValue());
    }

    @Override
    public Iterator iterator() {
        return new Iterator() {
            int index;
            boolean canRemove;

            @Override
            public boolean hasNext() {
                return this.index < map.size;
            }

            @Override
            public Object next() {
                if (!hasNext()) {
                    throw new NoSuchElementException();
                }
                int position = this.index++;
                this.canRemove = true;
                // Each next returns a fresh entry with a snapshot of key and value; only its own
                // setValue reaches the map.
                return new AbstractMap.SimpleEntry(map.keyAt(position), map.valueAt(position)) {
                    @Override
                    public Object setValue(Object value) {
                        map.put(getKey(), value);
                        return super.setValue(value);
                    }
                };
            }

            @Override
            public void remove() {
                if (!this.canRemove) {
                    throw new IllegalStateException("Call next() before removing an element.");
                }
                // After next returns position p, index is p + 1; --index goes back to p and
                // removes it, so the entry now at p comes next. A second remove without a next
                // throws.
                map.removeAt(--this.index);
                this.canRemove = false;
            }
        };
    }
}
