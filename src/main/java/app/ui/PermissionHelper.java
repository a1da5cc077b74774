/*
 * Runs the runtime permission checks for one activity. Every check goes through ensure, which asks
 * only when a permission is needed and not yet held, so a false answer always means a request is
 * now pending. Which permission is needed depends on the request code and the Android version.
 * Answers arrive in the activity's onRequestPermissionsResult under the same code.
 */
package app.ui;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import app.model2.Asset;
import app.publication.ScriptureReader;
import app.util.Permission;

/**
 * Asks for the runtime permissions that sharing, saving and picking media need. Each request code
 * stands for one task: 210 picks an image from the device, and the others (202 to 209) read or
 * write shared media files. A check gives true when the permission is held or not needed on this
 * Android version; otherwise it asks for it and gives false, and the activity gets the answer in
 * onRequestPermissionsResult with the same code.
 */
public class PermissionHelper {
    private final Activity activity;

    public PermissionHelper(Activity activity) {
        this.activity = activity;
    }

    public boolean hasPermission(Permission permission) {
        // Only checks; it never asks.
        return isGranted(permission.getName());
    }

    public void requestPermission(Permission permission, int requestCode) {
        // Asks without checking first, even when the permission is already held.
        ActivityCompat.requestPermissions(this.activity, new String[] {permission.getName()}, requestCode);
    }

    public boolean checkPermission(int requestCode) {
        return ensure(permissionFor(requestCode), requestCode);
    }

    public boolean requestPermission(int requestCode) {
        // Same as checkPermission: it asks only when needed and returns at once.
        return checkPermission(requestCode);
    }

    public boolean requestReadPermission(int requestCode) {
        // From API 33 on, image reading uses READ_MEDIA_IMAGES. Earlier versions use
        // READ_EXTERNAL_STORAGE.
        return ensure(Build.VERSION.SDK_INT >= 33 ? Manifest.permission.READ_MEDIA_IMAGES : Manifest.permission.READ_EXTERNAL_STORAGE, requestCode);
    }

    /**
     * Writing downloads to shared storage needs a permission only before Android 10.
     */
    public boolean checkStoragePermission(int requestCode) {
        return ensure(Build.VERSION.SDK_INT < 29 ? Manifest.permission.WRITE_EXTERNAL_STORAGE : null, requestCode);
    }

    /**
     * The files of a media source (a folder or downloads) are read and written in shared storage:
     * the storage permission is asked with the request code. The feature id names what needs them
     * (501 a video).
     */
    public boolean checkAccess(ScriptureReader library, Asset source, int requestCode, int featureId) {
        // The answer comes from checkStoragePermission with the given request code.
        return checkStoragePermission(requestCode);
    }

    private String permissionFor(int requestCode) {
        // Example: code 210 on API 34 gives READ_MEDIA_IMAGES. Code 205 on API 31 gives null, so
        // ensure answers true without asking.
        if (requestCode == 210) {
            return Build.VERSION.SDK_INT >= 33 ? Manifest.permission.READ_MEDIA_IMAGES : Manifest.permission.READ_EXTERNAL_STORAGE;
        }
        return Build.VERSION.SDK_INT < 29 ? Manifest.permission.WRITE_EXTERNAL_STORAGE : null;
    }

    private boolean isGranted(String permission) {
        return ContextCompat.checkSelfPermission(this.activity, permission) == PackageManager.PERMISSION_GRANTED;
    }

    private boolean ensure(String permission, int requestCode) {
        // A null permission means none is needed on this version, so the check passes without a
        // request.
        if (permission == null || isGranted(permission)) {
            return true;
        }
        ActivityCompat.requestPermissions(this.activity, new String[] {permission}, requestCode);
        // The request has only been started at this point; the user's answer arrives later.
        return false;
    }
}
