/*
 * Checks a whole group of runtime permissions through the support library's ContextCompat, which
 * answers the same way on platform versions without runtime permissions.
 */
package com.jallerel.streetfood.shared.utils;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.support.v4.content.ContextCompat;

public class PermissionUtils {
    public static final String[] PERMISSIONS_PHONE = {Manifest.permission.CALL_PHONE};

    /**
     * True only when every permission of the group is granted.
     */
    public static boolean isGroupPermissionGranted(Activity activity, String[] permissions) {
        for (String permission : permissions) {
            // Returns at the first permission not granted; an empty array returns true.
            if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }
}
