/*
 * Handles a broadcast by opening a finished download with an activity that views its media type,
 * or else by showing the system downloads list. The IDs come from the intent's notification-click
 * extra and are looked up through DownloadManager. Only the first matching row's status decides
 * the outcome. A missing extra, an empty query result, missing columns and every status other than
 * successful all end at openDownloadPage.
 */
package com.quarovex.freeppmobile.android.ui.webview;

import android.annotation.TargetApi;
import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;

import com.quarovex.freeppmobile.android.utility.Print;

import java.io.File;
import java.util.Arrays;

//注册,读取系统的下载数据，通过intent传值打开他
public class OpenDownloadReceiver extends BroadcastReceiver
{
    /**
     * Taken from the runtime class, so a subclass logs under its own simple name.
     */
    private String TAG = getClass().getSimpleName();

    @TargetApi(9)
	@Override
    public void onReceive(Context context, Intent intent)
    {
    	
    	Print.i(TAG, "onReceive action = " + intent.getAction());
    	// DownloadManager needs API 9, so older devices only log a warning and nothing is opened.
    	if (Build.VERSION.SDK_INT < 9) {
    		Print.w(TAG, "The device sdk was so old!");
    	} else {
    		long[] ids = intent.getLongArrayExtra(DownloadManager.EXTRA_NOTIFICATION_CLICK_DOWNLOAD_IDS);
	    	// A broadcast without click IDs names no download to open, so the downloads list is
	    	// shown instead.
	    	if (null == ids) {
	    		
	    		openDownloadPage(context);
	    		
	    	} else {
	    	
		        Print.i(TAG, Arrays.toString(ids));
		        DownloadManager dm = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);//通过DownloadManager，使用Intent给dm传值，让他做个过滤
		        DownloadManager.Query query = new DownloadManager.Query();
		        query.setFilterById(ids);
		        Cursor cur = dm.query(query);
		        // The cursor is empty when none of the IDs still exist in DownloadManager, and
		        // that case also falls back to the list.
		        if (cur.moveToFirst()) {
		        	int status = cur.getInt(cur.getColumnIndex(DownloadManager.COLUMN_STATUS));
		        	switch(status) {
		        	case DownloadManager.STATUS_SUCCESSFUL:
		        		Print.d(TAG, "STATUS_SUCCESSFUL");
		                 int nameIndex = cur.getColumnIndex(DownloadManager.COLUMN_LOCAL_FILENAME);
		                 int typeIndex = cur.getColumnIndex(DownloadManager.COLUMN_MEDIA_TYPE);
		                 // getColumnIndex returns -1 for an absent column, and both the file name
		                 // and the media type are needed to build the view intent.
		                 if ((-1 != nameIndex) && (-1 != typeIndex)) {
		                 	String type = cur.getString(typeIndex);
		                 	String name = cur.getString(nameIndex);
		                 	Intent installIntent = new Intent(Intent.ACTION_VIEW);
		                 	Uri uri = Uri.parse(name);
		                 	// A plain path such as /sdcard/Download/a.apk parses with a null
		                 	// scheme, so it is rebuilt as a file URI. A name that already has a
		                 	// scheme is used as it is.
		                 	if (null == uri.getScheme()) {
		                 		uri = Uri.fromFile(new File(name));
		                 	}
		                 	installIntent.setDataAndType(uri, type);
		                 	// NEW_TASK is required because the receiver's context is not an
		                 	// activity.
		                 	installIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		                 	try {
		                 		context.startActivity(installIntent);
		                 	} catch (ActivityNotFoundException e) {
		                 		e.printStackTrace();
		                 	}
		                 	
		                 } else {
		                 	openDownloadPage(context);
		                 }
		        		break;
		        		
		        	// With no break, the paused, pending and running cases each run on into the
		        	// failed case, so all four reach openDownloadPage.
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
	        		default:
		        		openDownloadPage(context);
		        		break;
		        	}
		        } else {
		        	openDownloadPage(context);
		        }
		        // The cursor is closed after any status branch has finished.
		        cur.close();
	    	}
    	}
    }
    
    /**
     * Opens the system downloads list; if no activity handles it, only a stack trace is printed.
     */
    private void openDownloadPage(Context context) {
    	Intent intent = new Intent(DownloadManager.ACTION_VIEW_DOWNLOADS);
    	intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    	try {
    		context.startActivity(intent);
    	} catch (ActivityNotFoundException e) {
    		e.printStackTrace();
    	}
    }
}
