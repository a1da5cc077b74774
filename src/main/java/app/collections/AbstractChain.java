/*
 * Package-private abstract level between AbstractHub and AbstractLink; it declares nothing.
 */
package app.collections;

abstract class AbstractChain extends AbstractHub {
}
