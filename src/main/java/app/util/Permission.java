/*
 * Lists the runtime permissions the app asks for; getName gives the platform permission string
 * each constant wraps.
 */
package app.util;

import android.Manifest;

/**
 * Permission — an Android runtime permission the app asks for.
 */
public enum Permission {
    WRITE_EXTERNAL_STORAGE(Manifest.permission.WRITE_EXTERNAL_STORAGE);

    private final String name;

    Permission(String name) {
        this.name = name;
    }

    public String getName() {
        return this.name;
    }
}
