/*
 * Empty abstract base class with no members or behavior of its own.
 */
package org.renvaren.app.lib.common.ai.gloo;

public abstract class GlooBase {
}
