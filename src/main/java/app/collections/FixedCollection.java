/*
 * Collection base whose size is final and delegates to computeSize, so a subclass provides its
 * count there and its elements through iterator.
 */
package app.collections;

import java.util.AbstractCollection;
import java.util.Collection;

import markers.CollectionMarker;

public abstract class FixedCollection extends AbstractCollection
        implements Collection, CollectionMarker {

    protected FixedCollection() {
    }

    @Override
    public final int size() {
        return this.computeSize();
    }

    public abstract int computeSize();
}
