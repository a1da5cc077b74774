/*
 * Public abstract subclass of AbstractTrait with no members of its own.
 */
package app.collections;

public abstract class AbstractRecord extends AbstractTrait {
}
