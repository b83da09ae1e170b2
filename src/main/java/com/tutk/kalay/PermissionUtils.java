/*
 * Checks runtime permissions. Below API 23 (M), PERMISSIONS is empty and every check passes,
 * because permissions are granted at install there. From M on, PERMISSIONS holds only
 * RECORD_AUDIO, and hasPermissions asks ContextCompat about each permission passed.
 */
package com.tutk.kalay;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import androidx.core.content.ContextCompat;

public class PermissionUtils {
    public static String PERMISSIONS[] = null;

    static {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
            PERMISSIONS = new String[]{};
        else
            PERMISSIONS = new String[]{
                    Manifest.permission.RECORD_AUDIO,
            };
    }

    /**
     * Returns false at the first permission not granted, and true when none are passed.
     */
    public static boolean hasPermissions(Context context, String... permissions) {

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            Log.w("Permission", "hasPermissions: API version < M, returning true by default");
            return true;
        } else {
            for (String perm : permissions) {
                int permissionCheck = ContextCompat.checkSelfPermission(context, perm);
                boolean hasPerm = (permissionCheck == PackageManager.PERMISSION_GRANTED);

                if (!hasPerm) {
                    return false;
                }
            }

            return true;
        }


    }
}
