/*
 * Package-private abstract subclass of AbstractCell, extended by AbstractPort, and otherwise
 * empty.
 */
package app.collections;

abstract class AbstractSlot extends AbstractCell {

}
