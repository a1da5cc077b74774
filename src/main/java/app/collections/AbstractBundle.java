/*
 * Public abstract subclass of the package-private AbstractCore; it adds no members.
 */
package app.collections;

public abstract class AbstractBundle extends AbstractCore {
}
