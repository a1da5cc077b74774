package app.publication;

import java.util.ArrayList;

/**
 * The phrase labels of a verse: the n-th phrase (from 0) is labelled "a", "b", ... "z", "aa",
 * "ab", ...
 */
public class LevelMap extends ArrayList {

    public static String toLabel(int index) {
        StringBuilder label = new StringBuilder();
        int n = index;
        do {
            label.insert(0, (char) ('a' + n % 26));
            n = n / 26 - 1;
        } while (n >= 0);
        return label.toString();
    }
}
