/*
 * Public abstract subclass of AbstractRoot that adds no fields or methods.
 */
package app.collections;

public abstract class AbstractEntry extends AbstractRoot {
}
