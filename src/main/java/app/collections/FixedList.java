package app.collections;

import java.util.AbstractList;
import java.util.List;

import markers.ListMarker;

/**
 * Base list that routes size() and remove(int) to abstract methods.
 */
public abstract class FixedList extends AbstractList implements List, ListMarker {

    protected FixedList() {
    }

    /**
     * Removes the element at the index.
     *
     * @param index the index
     * @return the removed element
     */
    @Override
    public final Object remove(int index) {
        // AbstractList's iterator remove also calls remove(int), so iterator removals end up in
        // removeAt too.
        return this.removeAt(index);
    }

    /**
     * Get the size.
     *
     * @return the size
     */
    @Override
    public final int size() {
        // Final; subclasses give their size only through computeSize.
        return this.computeSize();
    }

    /**
     * Abstract method to remove element at the index.
     *
     * @param index the index
     * @return the removed element
     */
    public abstract Object removeAt(int index);

    /**
     * Abstract method to get the size.
     *
     * @return the size
     */
    public abstract int computeSize();
}
