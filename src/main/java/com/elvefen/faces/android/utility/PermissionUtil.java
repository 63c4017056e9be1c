/*
 * Answers runtime-permission checks, choosing the support-library checker by the app's
 * targetSdkVersion: ActivityCompat when the target is 23 or higher, PermissionChecker below that.
 * isPermissionGranted tests one permission, while checkPermission collects the ones still not
 * granted so a caller can request them.
 */
package com.elvefen.faces.android.utility;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.PermissionChecker;

import java.util.ArrayList;
import java.util.List;

public class PermissionUtil {

    public static boolean isPermissionGranted(Context context, String permission) {
        // Stays 23 if the package lookup fails, so the ActivityCompat path is taken.
        int targetSdkVersion = 23;
        try {
            final PackageInfo info = context.getPackageManager().getPackageInfo(
                    context.getPackageName(), 0);
            targetSdkVersion = info.applicationInfo.targetSdkVersion;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // Tests the app's target, not the device version, so on a device below 23 one of the
        // checkers still runs.
        if (targetSdkVersion >= Build.VERSION_CODES.M) {
            // targetSdkVersion >= 23, we should use android.support.v4.app.ActivityCompat.
            if (ActivityCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED ) {
                return false;
            }
        } else {
            // targetSdkVersion < 23, use the compat PermissionChecker.
            if (PermissionChecker.checkSelfPermission(context, permission) != PermissionChecker.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /**
     * Returns a fresh list of the permissions not yet granted, in argument order, and an empty
     * list means there is nothing to request.
     */
    public static List<String> checkPermission(Context context, String... permissions) {
        List<String> requestPermissions = new ArrayList<String>();
        if (permissions.length == 0) {
            return requestPermissions;
        }

        // On devices below 23 the returned list is always empty, because runtime permissions exist
        // only from 23 on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int targetSdkVersion = 23;
            try {
                final PackageInfo info = context.getPackageManager().getPackageInfo(
                        context.getPackageName(), 0);
                targetSdkVersion = info.applicationInfo.targetSdkVersion;
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
            for (String permission : permissions) {
                if (targetSdkVersion >= Build.VERSION_CODES.M) {
                    // targetSdkVersion >= 23, we should use android.support.v4.app.ActivityCompat.
                    if (ActivityCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED ) {
                        requestPermissions.add(permission);
                    }
                } else {
                    // targetSdkVersion < 23, use the compat PermissionChecker.
                    if (PermissionChecker.checkSelfPermission(context, permission) != PermissionChecker.PERMISSION_GRANTED) {
                        requestPermissions.add(permission);
                    }
                }
            }
            return requestPermissions;
        } else {
            return requestPermissions;
        }
    }
}
