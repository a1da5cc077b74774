package app.model2;

import java.util.ArrayList;

/**
 * One row of input buttons: the text each button types.
 */
public class NavigationGroup extends ArrayList<String> {
}
