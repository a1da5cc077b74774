/*
 * Holds a string given at construction and returns it unchanged from toString.
 */
package q0;

/** A named marker object. */
public final class F_2 {
    private final String symbol;

    public F_2(String symbol) {
        this.symbol = symbol;
    }

    @Override
    public String toString() {
        return symbol;
    }
}
