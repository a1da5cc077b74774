/*
 * A plain list of extra buttons; isEnabled asks only whether it holds any.
 */
package app.model2;

import java.util.ArrayList;

/**
 * The extra buttons of the app; they are on when there are any.
 */
public class ButtonSet extends ArrayList {
    public boolean isEnabled() {
        return !isEmpty();
    }
}
