/*
 * Stand-in for hongyang's FileProvider7 helper (com.zhy.base.fileprovider, not served): the Uri of a
 * local file that another app (the camera, a share target) may open. From Android 7 on that is a
 * content Uri of the app's FileProvider with the authority "<package>.android7.fileprovider" (the one
 * the app's own code names), before that a plain file Uri.
 */
package com.zhy.base.fileprovider;

import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.support.v4.content.FileProvider;

import java.io.File;

public class FileProvider7 {

    public static Uri getUriForFile(Context context, File file) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return FileProvider.getUriForFile(context, context.getPackageName() + ".android7.fileprovider", file);
        }
        return Uri.fromFile(file);
    }
}
