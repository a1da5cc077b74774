/*
 * A raw list of stations, searched by id in insertion order.
 */
package app.items;

import java.util.ArrayList;

/**
 * The radio stations of the app.
 */
public class RadioStationList extends ArrayList {
    /**
     * The station with this id, or null.
     */
    public RadioStation find(String id) {
        for (Object item : this) {
            // Each element is cast, so anything other than a RadioStation in the list makes find
            // throw. The first station with an equal id is returned.
            RadioStation station = (RadioStation) item;
            if (station.getId().equals(id)) {
                return station;
            }
        }
        return null;
    }
}
