/*
 * Handles a broadcast that may carry DownloadManager download ids from a clicked notification. It
 * queries DownloadManager for those ids and, when the first matching download has succeeded, opens
 * its local file with a viewer for its media type. Missing ids, an empty query, an unfinished or
 * failed download, absent columns or any other status fall back to openDownloadPage, which opens
 * the system downloads list. Both paths start activities from a receiver context, so each intent
 * carries FLAG_ACTIVITY_NEW_TASK.
 */
package com.elvefen.faces.android.ui.webview;

import android.annotation.TargetApi;
import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;

import com.elvefen.faces.android.utility.Print;

import java.io.File;
import java.util.Arrays;

public class OpenDownloadReceiver extends BroadcastReceiver {

    /**
     * Set per instance from the runtime class, so a subclass logs under its own name.
     */
    private String TAG = getClass().getSimpleName();

    @TargetApi(Build.VERSION_CODES.GINGERBREAD)
    @Override
    public void onReceive(Context context, Intent intent) {
        Print.i(TAG, "onReceive action = "+ intent.getAction());
        // DownloadManager and its query API arrived in API level 9 (Gingerbread); older devices
        // only log a warning.
        if (Build.VERSION.SDK_INT >= 9) {
            long[] ids = intent.getLongArrayExtra(DownloadManager.EXTRA_NOTIFICATION_CLICK_DOWNLOAD_IDS);
            // A broadcast without notification-click ids, such as one with another action, goes
            // straight to the downloads list.
            if (null == ids) {
                openDownloadPage(context);
                return;
            }

            Print.i(TAG, Arrays.toString(ids));

            DownloadManager dm = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
            DownloadManager.Query query = new DownloadManager.Query();
            query.setFilterById(ids);
            Cursor cursor = dm.query(query);
            // Only the first matching row decides the outcome, so when several ids are clicked
            // together the rest are not looked at.
            if (cursor.moveToFirst()) {
                int res = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
                // Paused, pending and running have no break, so each falls through the labels
                // below it; a paused download logs all four status names and then opens the
                // downloads list, as a failed one does.
                switch (res) {
                    case DownloadManager.STATUS_PAUSED:
                        Print.d(TAG, "STATUS_PAUSED");
                    case DownloadManager.STATUS_PENDING:
                        Print.d(TAG, "STATUS_PENDING");
                    case DownloadManager.STATUS_RUNNING:
                        Print.d(TAG, "STATUS_RUNNING");
                    case DownloadManager.STATUS_FAILED:
                        Print.d(TAG, "STATUS_FAILED");
                        openDownloadPage(context);
                        break;

                    case DownloadManager.STATUS_SUCCESSFUL:
                        Print.d(TAG, "STATUS_SUCCESSFUL");
                        int columnIndex = cursor.getColumnIndex(
                                DownloadManager.COLUMN_LOCAL_FILENAME);
                        int idx = cursor.getColumnIndex(
                                DownloadManager.COLUMN_MEDIA_TYPE);
                        // getColumnIndex returns -1 for a missing column, so both the file name
                        // and the media type must exist before a viewer intent is built.
                        if (-1 != columnIndex && -1 != idx) {
                            String mediaType = cursor.getString(idx);
                            String path = cursor.getString(columnIndex);
                            Intent i = new Intent();
                            i.setAction(android.content.Intent.ACTION_VIEW);
                            Uri uri = Uri.parse(path);
                            // A plain path such as "/storage/file.apk" parses with no scheme, so
                            // it is wrapped as a file URI; a value that already has a scheme is
                            // kept as is.
                            if (uri.getScheme() == null) {
                                uri = Uri.fromFile(new File(path));
                            }
                            i.setDataAndType(uri, mediaType);
                            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            try {
                                context.startActivity(i);
                            } catch (ActivityNotFoundException e) {
                                e.printStackTrace();
                            }
                        } else {
                            openDownloadPage(context);
                        }
                        break;

                    default:
                        openDownloadPage(context);
                        break;
                }
            } else {
                openDownloadPage(context);
            }
            // Closed after whichever status branch ran, but only when the query and the branches
            // above return without throwing.
            cursor.close();
        } else {
            Print.w(TAG, "The device sdk was so old!");
        }
    }

    /**
     * Opens the system list of downloads; if no activity handles that action, the error is only
     * printed.
     */
    private void openDownloadPage(Context context) {
        Intent i = new Intent();
        i.setAction(DownloadManager.ACTION_VIEW_DOWNLOADS);
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(i);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }
}
