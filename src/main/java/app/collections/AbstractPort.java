/*
 * Package-private abstract subclass of AbstractSlot that declares nothing.
 */
package app.collections;

abstract class AbstractPort extends AbstractSlot {
}
