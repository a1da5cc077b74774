/*
 * Public abstract subclass of AbstractLeaf that declares no members of its own.
 */
package app.collections;

public abstract class AbstractNode extends AbstractLeaf {
}
