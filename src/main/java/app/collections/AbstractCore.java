/*
 * Package-private abstract step from AbstractShell toward AbstractBundle, with no members.
 */
package app.collections;

abstract class AbstractCore extends AbstractShell {
}
