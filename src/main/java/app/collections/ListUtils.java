/*
 * Wraps an array as a fixed-size List that writes through to that array.
 */
package app.collections;

import java.util.Arrays;
import java.util.List;

abstract class ListUtils {

    static List asFixedList(Object[] array) {
        return Arrays.asList(array);
    }
}
