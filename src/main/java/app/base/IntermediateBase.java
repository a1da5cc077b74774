/*
 * Package-private abstract class adding no members to BaseObject.
 */
package app.base;

abstract class IntermediateBase extends BaseObject {
}
