/*
 * Package-private abstract class adding no members to IntermediateBase.
 */
package app.base;

abstract class ParentBase extends IntermediateBase {
}
