/*
 * A raw list of menu items; whether the menus are enabled depends only on whether it is empty.
 */
package menus;

import java.util.ArrayList;

/**
 * The extra menu items of the app; the menus are on when there are any.
 */
public class MenuSet extends ArrayList {
    public boolean isEnabled() {
        return !isEmpty();
    }
}
