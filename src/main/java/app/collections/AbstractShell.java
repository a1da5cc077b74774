/*
 * Package-private abstract level over AbstractFrame, extended by AbstractCore, with no members.
 */
package app.collections;

abstract class AbstractShell extends AbstractFrame {
}
