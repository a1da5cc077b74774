/*
 * Holds two untyped values as one immutable object with public fields.
 */
package R;

/** Two values held together. */
public final class Pair {
    public final Object first;
    public final Object second;

    public Pair(Object first, Object second) {
        this.first = first;
        this.second = second;
    }
}
