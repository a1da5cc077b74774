package tracking;

import java.util.ArrayList;

/**
 * The records kept for the app that are still to be sent.
 */
public class Tracker extends ArrayList {
}
