/*
 * Package-private abstract subclass of AbstractChain with an empty body.
 */
package app.collections;

abstract class AbstractLink extends AbstractChain {

}
