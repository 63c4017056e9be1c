/*
 * Checks update responses from the server, prompts the user to upgrade, and downloads and installs
 * a new APK through the system DownloadManager. callBackListener handles response type 10017. It
 * records in the common config whether the running version is below min_version. It then either
 * returns early while an earlier download is still running or starts the upgrade activity through
 * onUpgrade. downloadNewVersionApk reuses, installs or replaces the download tracked in
 * m_downloadApkDbId, and the receiver registered in the constructor installs the file when that
 * same id completes. Before any install, hasSameSigner requires the archive to carry this app's
 * package name and signature set, and failures reach the UI as UiEventCenter messages.
 */
package com.quarovex.freeppmobile.android.manager.impl;

import android.annotation.SuppressLint;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Message;
import android.provider.MediaStore;

import com.quarovex.freeppmobile.android.http.HttpCallbackListener;
import com.quarovex.freeppmobile.android.http.ReqResponse;
import com.quarovex.freeppmobile.android.system.Freepp;
import com.quarovex.freeppmobile.android.system.SystemInfo;
import com.quarovex.freeppmobile.android.utility.Print;
import com.quarovex.freeppmobile.android.utility.SDCardUtil;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;

public class UpgradeManager  implements HttpCallbackListener {

	private static final String TAG = UpgradeManager.class.getSimpleName();

	/**
	 * Fixed target path for every download started here, resolved once at class load from
	 * SDCardUtil.getESDString() followed by /freepp/FreePP.apk; an old APK is replaced by deleting
	 * and rewriting this one path.
	 */
	private static final String UPGRADE_APK_PATH = String.format("%s%s%s", SDCardUtil.getESDString(),"/freepp/","FreePP.apk");
	/**
	 * Created eagerly when the class loads, so the constructor's receiver registration runs then,
	 * and Freepp.context must be set before UpgradeManager is first touched.
	 */
	private static final UpgradeManager m_upgradeManager = new UpgradeManager();

	public static UpgradeManager getInstances(){

		return m_upgradeManager;
	}


	/**
	 * Registers m_downloadReciver for DOWNLOAD_COMPLETE on Freepp.context; the single instance
	 * keeps it registered, and the receiver filters completions by the tracked id.
	 */
	private UpgradeManager(){

		IntentFilter filter = new IntentFilter();  
		filter.addAction(DownloadManager.ACTION_DOWNLOAD_COMPLETE);  
		Freepp.context.registerReceiver(m_downloadReciver, filter);  

	}
	
	@Override
	public void callBackListener(ReqResponse reqResponse)
    {
        // Only response types 10017 and 10039 are handled; any other type falls through to the
        // return.
        switch (reqResponse.getType())
        {
          case 10017:
            // On result 0 the response map must hold min_version, download_url, file_size and
            // file_name, and the transmission map must hold needRemind. file_size goes through
            // Long.parseLong, so a missing or non-numeric value throws out of this callback.
            if (reqResponse.getResultCode() == 0){
            	
              String minVer = (String) reqResponse.getHttpValue().get("min_version");

              // The flag is true only when the running version is below min_version, e.g. 2.3
              // against 2.4. Any other response still reaches onUpgrade with the normal action but
              // leaves the flag false.
              if (isForceUpgrade(minVer)) {
            	  Freepp.getCommonConfig().put("key.is.have.update", true);
			  } else {
				  Freepp.getCommonConfig().put("key.is.have.update", false);
			  }

              boolean isFromSetting = (Boolean) reqResponse.getTransmissionValue().get("needRemind");
              // With needRemind false and a download id recorded, a download still in
              // STATUS_RUNNING suppresses the prompt; with needRemind true the prompt is always
              // shown.
              if((!isFromSetting) && (m_downloadApkDbId > -1)){
            	  int status = getAndPrintDownloadStatus(Freepp.context,m_downloadApkDbId);
            	  if(DownloadManager.STATUS_RUNNING == status){
            		  Print.i(TAG, "current apk download was running. so callBackListener checkupdate return.");
                	  return;
                  }
              }
              
              String url = (String) reqResponse.getHttpValue().get("download_url");
              long fileSize = Long.parseLong((String) reqResponse.getHttpValue().get("file_size"));
              String fileName = (String) reqResponse.getHttpValue().get("file_name");
              String desc = (String) reqResponse.getHttpValue().get("update_description");

              onUpgrade(fileName,url,fileSize,desc,minVer);
            }else{
            	
            	// -9999 maps to reason 1 and keeps the stored flag; any other failure clears the
            	// flag and maps to reason 2.
            	if(reqResponse.getResultCode() == -9999){
            		sendUiMsg(reqResponse,1);
            	}else{
            		Freepp.getCommonConfig().put("key.is.have.update", false);
            		sendUiMsg(reqResponse,2);
            	}
            }
            
            break;
          case 10039:
            // For type 10039 only failures are reported, as message 9020001 with arg1 1; success
            // posts nothing.
            if (reqResponse.getResultCode() != 0){
              sendUiMessage(9020001, 1);
            }
            break;
        }
        return;
    }
	
	/**
	 * DownloadManager is used only above API level 8; otherwise, or when enqueue throws, the URL
	 * goes to defaultDownloadApk. A repeat call while the tracked download runs does nothing, and
	 * one after it succeeded installs the existing file instead of downloading again.
	 */
	@SuppressLint("NewApi")
	public void downloadNewVersionApk(Context context,String downUrl){

		if(Build.VERSION.SDK_INT > 8){

			// Paused, pending, failed or missing downloads all fall through to a fresh download; a
			// missing id reads as STATUS_FAILED.
			if(m_downloadApkDbId > -1){
				Print.i(TAG, "print old status m_downloadApkDbId = " + m_downloadApkDbId);
				int status = getAndPrintDownloadStatus(context,m_downloadApkDbId);
				Print.i(TAG, "print old status end.");
				if(DownloadManager.STATUS_RUNNING == status){
					Print.i(TAG, "older download was running, so return.");
					return;
				}else if(DownloadManager.STATUS_SUCCESSFUL == status){
					String filePath = getDownloadFilePath(context,m_downloadApkDbId);
					Print.d(TAG, "downloadNewVersionApk sucess, install APK path = " + filePath);
					installNewApk(filePath);
					Print.i(TAG, "older download was sucess, so return.");
					return;
				}else{
					Print.d(TAG, "older download was some condition.");
				}
			}

			// delete returns false when no file exists at the path, which is only logged before
			// the new request targets that same path.
			File file = new File(UPGRADE_APK_PATH);
			boolean res = file.delete();
			Print.i(TAG, "delete older apk = " + res);

			DownloadManager downloadManager = (DownloadManager)context.getSystemService(Context.DOWNLOAD_SERVICE); 
			DownloadManager.Request request = new DownloadManager.Request(Uri.parse(downUrl)); 
			request.setMimeType("application/vnd.android.package-archive"); 
			request.setDestinationUri(Uri.fromFile(new File(UPGRADE_APK_PATH)));
			try {
				// The new id replaces the tracked one, so the receiver installs only this latest
				// download.
				m_downloadApkDbId = downloadManager.enqueue(request);
				Print.i(TAG, "start download tast m_downloadApkDbId = " + m_downloadApkDbId);
				getAndPrintDownloadStatus(context,m_downloadApkDbId);
			} catch (Exception e) {
				// fall back to opening the URL in another app
				m_downloadApkDbId = -1;
				defaultDownloadApk(context,downUrl);
			}
		}else{

			defaultDownloadApk(context,downUrl);
		}
	}

	/**
	 * Returns the local path only for a download that finished successfully, or null when the
	 * query finds no such row.
	 */
	@SuppressWarnings("deprecation")
	@SuppressLint("NewApi")
	private String getDownloadFilePath(Context context,long downId){

		String filePath = null;
		DownloadManager downloadManager = (DownloadManager)context.getSystemService(Context.DOWNLOAD_SERVICE);
		DownloadManager.Query query = new DownloadManager.Query().setFilterById(downId);
		query.setFilterByStatus(DownloadManager.STATUS_SUCCESSFUL);
		Cursor c = downloadManager.query(query);
		if (c.moveToFirst()) {
			int columnIndex = c.getColumnIndex(DownloadManager.COLUMN_LOCAL_FILENAME);
			// When COLUMN_LOCAL_FILENAME is absent from the cursor, getColumnIndex gives -1 and
			// the path is resolved from COLUMN_LOCAL_URI instead.
			if(columnIndex < 0){  

				columnIndex = c.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI);
				String uri = c.getString(columnIndex);
				Print.i(TAG, "uri = " + uri);
				filePath = getContentUri(context,uri);
			}else{

				filePath = c.getString(columnIndex);
			}
		}
		c.close();

		return filePath;
	}


	/**
	 * file URIs map straight to their path. Any other scheme is queried through the content
	 * resolver and read from the MediaStore DATA column, giving null when no row comes back.
	 */
	private String getContentUri(Context c,String uriString){ 

		String pathName = null;
		Uri uri = Uri.parse(uriString);

		if("file".equals(uri.getScheme())){

			pathName =  new File(uri.getPath()).getAbsolutePath();
		}else{

			Cursor cursor = c.getContentResolver().query(uri, null, null, null, null);
			if(cursor.moveToFirst()) {

				int idx = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA);
				pathName = cursor.getString(idx);
				Print.i(TAG, "getContentUri path = " + pathName);
			}
			cursor.close();
		}
		
		return pathName;
	}

	/**
	 * Returns STATUS_FAILED when no row matches the id, e.g. for the initial id -1, so callers
	 * treat an unknown download like a failed one.
	 */
	@SuppressLint("NewApi")
	private int getAndPrintDownloadStatus(Context context,long downId){
		DownloadManager downloadManager = (DownloadManager)context.getSystemService(Context.DOWNLOAD_SERVICE);
		DownloadManager.Query query = new DownloadManager.Query().setFilterById(downId);
		Cursor c = downloadManager.query(query);
		int status = DownloadManager.STATUS_FAILED;
		if (c.moveToFirst()) { 
			status = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS));
			// paused and pending fall through to the following log lines
			switch (status) {
			case DownloadManager.STATUS_PAUSED:
				Print.d(TAG,"STATUS_PAUSED");
			case DownloadManager.STATUS_PENDING:
				Print.d(TAG,"STATUS_PENDING");
			case DownloadManager.STATUS_RUNNING:
				Print.d(TAG,"STATUS_RUNNING");
				break;
			case DownloadManager.STATUS_SUCCESSFUL:
				Print.d(TAG,"STATUS_SUCCESSFUL");
				break;
			case DownloadManager.STATUS_FAILED:
				Print.d(TAG,"STATUS_FAILED");
				break;
			default:
				break;
			}
		}
		c.close();
		return status;
	}

	/**
	 * Opens the URL in another app with ACTION_VIEW; if starting the activity throws, the
	 * exception is only logged.
	 */
	private void defaultDownloadApk(Context context,String downloadUrl){

		Intent intent = new Intent();
		intent.setAction("android.intent.action.VIEW");
		Uri content_url = Uri.parse(downloadUrl);
		intent.setData(content_url);
		try {
			context.startActivity(intent);
		} catch (Exception ex) {
			Print.w(TAG,"defaultDownloadApk Error." ,ex);
		}
	}

	/**
	 * Installs only when hasSameSigner accepts the file, which also rejects a null path.
	 * FLAG_ACTIVITY_NEW_TASK is added because Android requires it when the starting context is not
	 * an Activity.
	 */
	private void installNewApk(String apkLocalPath){

		Print.d(TAG, "installNewApk = " + apkLocalPath );
		if (!hasSameSigner(apkLocalPath)) {
			Print.w(TAG, "installNewApk signer mismatch, skip install.", new SecurityException(apkLocalPath));
			return;
		}
		Uri.parse(apkLocalPath);
		Intent i = new Intent(Intent.ACTION_VIEW);  
		i.setDataAndType(Uri.parse("file://" + apkLocalPath), "application/vnd.android.package-archive");  
		i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);  
		try {
			Freepp.context.startActivity(i);
		} catch (Exception ex) {
			Print.w(TAG,"installNewApk Error." ,ex);
		}
	}

	/**
	 * True only when the archive parses, declares this app's package name, and has exactly the
	 * same set of signatures as the installed app; set comparison ignores order and duplicates. A
	 * null path, empty signature arrays or any exception give false.
	 */
	private boolean hasSameSigner(String apkLocalPath){

		if (apkLocalPath == null) {
			return false;
		}
		try {
			PackageManager pm = Freepp.context.getPackageManager();
			String ownPackage = Freepp.context.getPackageName();
			PackageInfo archive = pm.getPackageArchiveInfo(apkLocalPath, PackageManager.GET_SIGNATURES);
			if (archive == null || archive.signatures == null || archive.signatures.length == 0
					|| !ownPackage.equals(archive.packageName)) {
				return false;
			}
			PackageInfo own = pm.getPackageInfo(ownPackage, PackageManager.GET_SIGNATURES);
			if (own.signatures == null || own.signatures.length == 0) {
				return false;
			}
			return new HashSet<Signature>(Arrays.asList(archive.signatures))
					.equals(new HashSet<Signature>(Arrays.asList(own.signatures)));
		} catch (Exception ex) {
			Print.w(TAG, "hasSameSigner Error.", ex);
			return false;
		}
	}

	/**
	 * Chooses the forced or normal action from the same min_version check and limits the intent to
	 * this app's package. URL, size and description travel as extras.
	 */
	private void onUpgrade(String appName,String url,long size,String desc,String minVersion)
    {
		Intent intent = new Intent();
		if (isForceUpgrade(minVersion)){
			intent.setAction("action.remind.force.upgrade");
		}
		else{
			intent.setAction("action.remind.upgrade");
		}

		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.putExtra("key.upgrade.desc",desc);
		intent.putExtra("key.upgrade.filesize",size);
		intent.putExtra("key.upgrade.url",url);
		intent.setPackage(Freepp.context.getPackageName());
		Freepp.context.startActivity(intent);
    }

	/**
	 * minVersion must not be null, because compareVersions splits it.
	 */
	private boolean isForceUpgrade(String minVersion)
    {
        String curVer = SystemInfo.getVersionName();
        if (compareVersions(curVer, minVersion) < 0)
          return true;

        return false;
    }
    
    // each dot-separated part takes four decimal digits; non-numeric parts are skipped
    private long getVersionNumber(String ver){
		String[] array = ver.split("\\.");
		long n = 0;
		for (String str : array) {
			try {
				int a = Integer.parseInt(str);
				n *= 10000;
				n += a;
			}catch(NumberFormatException ne) {
				ne.printStackTrace();
			}
		}
		return n;
	}

    // compares part by part; a missing part counts as 0 and only the leading digits of a part count
    private int compareVersions(String a, String b){
		String[] x = a.split("\\.");
		String[] y = b.split("\\.");
		// Parts compare first by digit count, then lexically, which matches numeric order once
		// leading zeros are gone. For 1.10 against 1.9 the result is 1 because 10 has more digits.
		// For 1.0 against 1 it is 0, since 0 strips to empty and the missing part is empty too. A
		// nonzero lexical result can be any size, so callers test only its sign.
		for (int i = 0; i < Math.max(x.length, y.length); i++) {
			String p = i < x.length ? leadingDigits(x[i]) : "";
			String q = i < y.length ? leadingDigits(y[i]) : "";
			if (p.length() != q.length()) {
				return p.length() < q.length() ? -1 : 1;
			}
			int c = p.compareTo(q);
			if (c != 0) {
				return c;
			}
		}
		return 0;
	}

    /**
     * Keeps the digit prefix without leading zeros: 3beta gives 3 and 007 gives 7, while 000 and
     * rc1 give the empty string.
     */
    private String leadingDigits(String part){
		int end = 0;
		while (end < part.length() && part.charAt(end) >= '0' && part.charAt(end) <= '9') {
			end++;
		}
		return part.substring(0, end).replaceFirst("^0+", "");
	}
    
    /**
     * Posts a new Message carrying only what and arg1 to the CHECK_APP_UPDATE_CENTER channel.
     */
    private void sendUiMessage(int msgWatch,int arg)
    {
		Message m = new Message();
		m.what = msgWatch;
		m.arg1 = arg;
		UiEventCenter.post("CHECK_APP_UPDATE_CENTER", m);
	}
    
    
    /**
     * Reason 1 posts 9020000 with arg1 1 and reason 2 posts it with arg1 0. Nothing is sent when
     * the transmission map is null or needRemind is false, and other reasons are ignored.
     */
    private void sendUiMsg(ReqResponse reqResponse,int reason){

    	Map<String, Object> obj = reqResponse.getTransmissionValue();
    	if(obj != null){

    		boolean isFromSetting = (Boolean) obj.get("needRemind");
    		if(isFromSetting){

    			switch (reason) {
    			case 1:
    				sendUiMessage(9020000, 1);
    				break;
    			case 2:
    				sendUiMessage(9020000, 0);
    				break;
    			default:
    				break;
    			}
    		}
    	}
    }
    
    /**
     * -1 means no download is tracked. downloadNewVersionApk writes it, callBackListener and the
     * receiver read it, and it returns to -1 only when enqueue throws.
     */
    private long m_downloadApkDbId = -1;
    
    /**
     * Installs only when the completed id equals the tracked id and its status is successful;
     * other completions are just logged.
     */
    private BroadcastReceiver m_downloadReciver = new BroadcastReceiver(){

		@SuppressLint("NewApi")
		@Override
		public void onReceive(Context context, Intent intent) {  

			// The default -1 equals the initial tracked id, but the status query for -1 finds no
			// row and reads as failed, so nothing is installed.
			long downId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
			Print.i(TAG,"onReceive action = "+intent.getAction()+", downId = " + downId);

			int status = getAndPrintDownloadStatus(context,downId);
			if(downId == m_downloadApkDbId){

				if(DownloadManager.STATUS_SUCCESSFUL == status){

					String filePath = getDownloadFilePath(context,downId);
					Print.d(TAG, "install APK path = " + filePath);
					installNewApk(filePath);
				}
				Print.i(TAG,"current download complete was current download.");

			}
		}  	
	};


}
