/*
 * Uploads the latest-dated log files and tracks the server replies. A lazily created singleton
 * plugs gzip compression, AES encryption and a two-item heap filter into the base run, and
 * registers for HTTP callbacks and connectivity broadcasts. A run moves the state from IDLE or
 * DONE to UPLOADING and maps each request ID from http_kit to its file. Each reply of type 10086
 * for a known ID updates the persisted reupload flag and deletes that file, and the state becomes
 * DONE once none are pending. A connectivity change starts a new run while the flag is true.
 */
package com.quarovex.freeppmobile.android.analyze.uploadlog;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.quarovex.freeppmobile.android.R;
import com.quarovex.freeppmobile.android.http.HttpCallbackListener;
import com.quarovex.freeppmobile.android.http.HttpCallbackManager;
import com.quarovex.freeppmobile.android.http.ReqResponse;
import com.quarovex.freeppmobile.android.system.Freepp;
import com.quarovex.freeppmobile.android.utility.FileLog;
import com.quarovex.freeppmobile.android.utility.Print;
import com.quarovex.freeppmobile.android.utility.SharedPreferencesUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class UploadLogUtil extends UploadFileUtil<FileItem> implements HttpCallbackListener {

	private static final String TAG = UploadLogUtil.class.getSimpleName();

	private static UploadLogUtil uploadLogInstance = null;

	private volatile UploadState currentState = UploadState.IDLE;

	enum UploadState {IDLE, UPLOADING, DONE}

	public static final int UPLOAD_LOG_COUNT = 2;
	private Map<String, FileItem> uploadMap = new HashMap<String, FileItem>();
	private BroadcastReceiver mNetWorkBroadReciver;
	private SharedPreferencesUtil config;
	private static final int UPLOAD_FAIL_TIPS = 0;
	/**
	 * Bound to the main looper, so failure toasts appear on the UI thread whatever thread delivers
	 * the reply; it is built at class load, so Freepp.context must already be set.
	 */
	private static final Handler handler = new Handler(Freepp.context.getMainLooper()){
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case UPLOAD_FAIL_TIPS:
					int	resultCode = msg.arg1;
					switch (resultCode) {
						case -404:
							Toast.makeText(Freepp.context,Freepp.context.getString(R.string.STR_SYSTEM_BUSY_TIP),Toast.LENGTH_SHORT).show();
							break;

						default:
							Print.w(TAG,"http error: The OpCode returned by server is " + resultCode + "\n upload log failed");
							Toast.makeText(Freepp.context,"error code : " + resultCode ,Toast.LENGTH_SHORT).show();
							break;
					}

					break;

				default:
					break;
			}
		}
	};
	private static final String UPLOAD_SUFFIX = ".upload";

	/**
	 * Building the instance registers the HTTP listener and the connectivity receiver, so these
	 * registrations happen on the first call only.
	 */
	public static synchronized UploadFileUtil getDefInstance() {
		if (uploadLogInstance == null) {
			uploadLogInstance = new UploadLogUtil();
		}
		return uploadLogInstance;
	}

	private UploadLogUtil() {
		this(new GzipCompress(), new AESEncrypt(),
				new MinHeapFilter(UPLOAD_LOG_COUNT), FileLog.LOG_DIRECTOR);
	}

	private UploadLogUtil(ICompressBehavior commpress,
			IEncryptBeheavior encrypt, IFilterBeheavior filter, String filePath) {
		this.compressBehavior = commpress;
		this.encryptBeheavior = encrypt;
		this.filterBeheavior = filter;
		this.filePath = filePath;
		// 监听注册
		HttpCallbackManager.getInstance().registListener(this);
		this.config = Freepp.getConfig();
		mNetWorkBroadReciver = new NetWorkBroadCastReciver();
		Freepp.context.registerReceiver(mNetWorkBroadReciver, new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE"));
	}

	private class NetWorkBroadCastReciver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// callBackListener writes this flag; a -9999 result sets it, so the next connectivity
			// change retries.
			boolean uploadValue = config.getBoolean("key.reupload.log", false);
			if(uploadValue){
				UploadLogUtil.getDefInstance().uploadFilesToServer();
			}
		}

	}

	/**
	 * Compares the text from the last dot onward, so "a.gz.upload" matches; a name with no dot
	 * throws, because lastIndexOf returns -1.
	 */
	private boolean isUploadFile(File file){
		String name = file.getName();
		String nameSuffix = name.substring(name.lastIndexOf("."),name.length());
		return UPLOAD_SUFFIX.equals(nameSuffix);
	}

	@Override
	public List findFiles(String filePath) {
		File root = new File(filePath);
		File[] allFiles = root.listFiles();
		List<FileItem> lists = new ArrayList<FileItem>();
		// listFiles returns null when the path is not a directory, so the log directory must exist
		// before a run.
		for (File item : allFiles) {
			if (item.isFile()) {
				if(!isUploadFile(item)){
					lists.add(new FileItem(item));
				}else{
					// Leftover ".upload" output is deleted here rather than uploaded again.
					item.delete();
				}
			}
		}
		return lists;
	}

	private void changeUploadState(UploadState state){
		currentState = state;
	}

	@Override
	public synchronized void uploadFilesToServer() {
		switch (currentState){
			case IDLE:
			case DONE:
				// The state changes before the work is queued, and the synchronized method
				// keeps two runs from overlapping.
				changeUploadState(UploadState.UPLOADING);
				super.uploadFilesToServer();
				break;
			case UPLOADING:
				Print.w(TAG,"current upload state is uploading");
				break;
		}

	}

	@Override
	public void uploadFiles(List<FileItem> uploadList) {
		// With nothing sent, no reply will arrive, so the state is closed here; otherwise it stays
		// UPLOADING until replies empty uploadMap.
		if (uploadList.isEmpty()) {
			changeUploadState(UploadState.DONE);
		}
		for (FileItem item : uploadList) {
			// The returned ID is the key callBackListener uses to find this item.
			String requestId = Freepp.http_kit.uploadLog(item.file);
			item.requestId = requestId;
			// 存入map中
			uploadMap.put(requestId, item);
		}

	}

	@Override
	public void callBackListener(ReqResponse reqResponse) {
		// Replies that arrive while nothing is pending are ignored, including the DONE transition
		// below.
		if (reqResponse != null && !uploadMap.isEmpty()) {
			int opCode = reqResponse.getType();
			switch (opCode) {
				case 10086:
					FileItem fileItem = uploadMap.get(reqResponse
							.getRequestId());
					if(fileItem == null){
						return;
					}
					int result = reqResponse.getResultCode();
					// The flag follows the last reply only: with two files, a -9999 and then a 0
					// leaves it false.
					switch (result) {
						case -9999:
							config.put("key.reupload.log",true);
							break;
						case 0:
							Print.w(TAG,"upload log "+fileItem.file.getName() + " success");
							config.put("key.reupload.log",false);
							break;
						default://上传失败
							config.put("key.reupload.log",false);
							Message msg = new Message();
							msg.what = UPLOAD_FAIL_TIPS;
							msg.arg1 = result;
							// The handler shows the system-busy text for -404 and the raw code for
							// anything else.
							handler.sendMessage(msg);
							Print.w(TAG,"upload log " + fileItem.file.getName() + " failed, result code : " + result);
							break;
					}
					boolean uploadValue = config.getBoolean("key.reupload.log",false);
					Print.w(TAG,"========== upload Value = " + uploadValue);
					// Every handled reply, success or failure, drops the item and deletes its
					// encrypted file.
					removeCurrentFile(fileItem);
					break;

				default:
					break;
			}
			if(uploadMap.isEmpty()){
				changeUploadState(UploadState.DONE);
			}
		}
	}

	private void removeCurrentFile(FileItem fileItem){
		// FileItem does not override equals, so uploadList.remove matches this exact instance.
		uploadMap.remove(fileItem.requestId);
		uploadList.remove(fileItem);
		fileItem.getFile().delete();

	}
}
