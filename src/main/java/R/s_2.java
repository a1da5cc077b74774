/*
 * Exposes the shared UnitValue instance through a static constant field.
 */
package R;

/** Holds the unit value; a is its one instance. */
public abstract class s_2 {
    public static final UnitValue a = UnitValue.INSTANCE;
}
