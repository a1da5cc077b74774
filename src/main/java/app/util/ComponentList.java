/*
 * Keeps component names and the highest SDK that any of them asked for; require only ever raises
 * minSdk, which starts at 0.
 */
package app.util;

import java.util.ArrayList;

/**
 * The components an app needs, by name, and the lowest Android SDK that runs them all.
 */
public class ComponentList extends ArrayList<String> {
    private int minSdk = 0;

    public int getMinSdk() {
        return minSdk;
    }

    void require(int sdk) {
        minSdk = Math.max(minSdk, sdk);
    }
}
