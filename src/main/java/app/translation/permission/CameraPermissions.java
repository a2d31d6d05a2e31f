/*
 * Android permissions listed for camera use: camera access plus external storage read and write.
 */
package app.translation.permission;

import android.Manifest;

public final class CameraPermissions {
    public static final String[] REQUIRED_PERMISSIONS = new String[]{
            Manifest.permission.CAMERA,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE
    };
}
