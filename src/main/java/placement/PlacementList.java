package placement;

import java.util.ArrayList;

/**
 * The places an image is shown at, in the order given.
 */
public class PlacementList extends ArrayList<Placement> {
}
