/*
 * Set base whose final size delegates to computeSize; subclasses implement that method and
 * iterator.
 */
package app.collections;

import java.util.AbstractSet;
import java.util.Set;

import markers.CollectionMarker;

public abstract class FixedSet extends AbstractSet implements Set, CollectionMarker {

    protected FixedSet() {
    }

    @Override
    public final int size() {
        return this.computeSize();
    }

    public abstract int computeSize();
}
