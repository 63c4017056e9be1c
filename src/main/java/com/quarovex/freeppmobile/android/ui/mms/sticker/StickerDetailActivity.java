/*
 * Shows one sticker package's details and lets the user download it, keeping the button and
 * progress bar in step with the download. onResume reloads the package by the name passed in the
 * intent and fills the views. It then subscribes to the event center and download progress, and
 * sets the button from the package status and any in-flight request. Progress callbacks are
 * filtered by the stored request id, while result messages arrive through handleMessage and either
 * reset or finish the button. Header and snapshot images come from the image loader cache and from
 * its completion callback, matched by key.
 */
package com.quarovex.freeppmobile.android.ui.mms.sticker;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.quarovex.freeppmobile.android.R;
import com.quarovex.freeppmobile.android.entity.StickerPackage;
import com.quarovex.freeppmobile.android.http.FileDownloadProgress;
import com.quarovex.freeppmobile.android.http.HttpCallbackManager;
import com.quarovex.freeppmobile.android.http.HttpDownloadCallbackListener;
import com.quarovex.freeppmobile.android.http.ProgressCache;
import com.quarovex.freeppmobile.android.manager.impl.StickerManager;
import com.quarovex.freeppmobile.android.manager.impl.UiEventCenter;
import com.quarovex.freeppmobile.android.ui.BaseActivity;
import com.quarovex.freeppmobile.android.utility.ImageAsyncLoader;
import com.quarovex.freeppmobile.android.utility.ImageRequest;
import com.quarovex.freeppmobile.android.utility.ImageResult;
import com.quarovex.freeppmobile.android.utility.Print;

public class StickerDetailActivity extends BaseActivity implements View.OnClickListener, HttpDownloadCallbackListener, Handler.Callback, ImageAsyncLoader.ImageLoadedComplete {
	private static final String TAG = StickerDetailActivity.class.getSimpleName();
	private TextView title;
	/**
	 * Id of the package's download request; progress for other ids is ignored. It stays null until
	 * initView or a click finds a request.
	 */
	private String requestId;
	private Button downloadButton;
	private ProgressBar downloadProgress;
	private StickerPackage m_stickerPackage;
	private String m_stickerPkgName;

	private ImageView mStickerHeadImage;
	private TextView mStickerPrice;
	private TextView mStickerSizeText;
	private TextView mStickerIntroduceText;
	private ImageView mStickerContextImage;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sticker_detail);
		// Only the name is read here; the package itself is fetched again on every onResume.
		m_stickerPkgName = getIntent().getStringExtra("StickerPackageName");
	}

	@Override
	protected void onResume() {
		super.onResume();
		m_stickerPackage = StickerManager.getInstances().getStickerPkgByPkgName(m_stickerPkgName);
		Print.d(TAG, "current stickerPkg name is " + m_stickerPkgName);
		// initData must run before initView and updateImageStatus, since it assigns the views they
		// use.
		initData();
		
		// Listeners are added on every resume; onPause removes the event center and download
		// listeners.
		UiEventCenter.subscribe("STICKER_IN_EVENT_CENTER", this);
		HttpCallbackManager.getInstance().registDownLoadListener(this);
		ImageAsyncLoader.registerListener(this);
		initView();
		updateImageStatus();
	}

	@Override
	protected void onPause() {
		super.onPause();
		UiEventCenter.unsubscribe("STICKER_IN_EVENT_CENTER", this);
		HttpCallbackManager.getInstance().unRegistDownLoadListener(this);
	}
	
	
	private void updateImageStatus(){
		// Both images are tried from the loader cache with type 509. On a miss the header shows a
		// placeholder and the snapshot keeps what it showed, until onLoadImageComplete delivers a
		// bitmap with a matching key.
		String topicPath = m_stickerPackage.topicImg;
		if(TextUtils.isEmpty(topicPath)){
			mStickerHeadImage.setImageResource(R.drawable.mms_more_photo_normal);
		}else{
			ImageRequest req = new ImageRequest();
			req.type = 509;
			req.key = topicPath;
			req.isReload = true;
			ImageResult result = ImageAsyncLoader.sendPendingRequestQuryCache(req);
			if(result != null && result.getBitmap() != null){
				mStickerHeadImage.setImageBitmap(result.getBitmap());
			}else{
				mStickerHeadImage.setImageResource(R.drawable.mms_more_photo_normal);
			}
		}
		String snapshotPath = m_stickerPackage.snapShort;
		if(!TextUtils.isEmpty(snapshotPath)){
			ImageRequest req = new ImageRequest();
			req.type = 509;
			req.key = snapshotPath;
			req.isReload = true;
			ImageResult result = ImageAsyncLoader.sendPendingRequestQuryCache(req);
			if(result != null && result.getBitmap() != null){
				mStickerContextImage.setImageBitmap(result.getBitmap());
			}
		}
	}
	
	private void initData() {
		mStickerHeadImage = (ImageView) findViewById(R.id.sticker_headimg);
		title = (TextView) findViewById(R.id.title);
		title.setText(m_stickerPackage.pkgLabel);
		mStickerPrice = (TextView) findViewById(R.id.sticker_price);
		if (m_stickerPackage.isFree())
			mStickerPrice.setText(getResources().getString(R.string.STR_FREE));
		else
			mStickerPrice.setText(String.valueOf(m_stickerPackage.pkgPrice));
		mStickerSizeText = (TextView) findViewById(R.id.sticker_size_text);
		// Reads as the size label, a colon, the size and M, for example label:3M for a size of 3.
		mStickerSizeText.setText(getResources().getString(R.string.STR_STICKER_SIZE) + ":" + String.valueOf(m_stickerPackage.getPkgSize()) + "M");
		mStickerIntroduceText = (TextView) findViewById(R.id.sticker_introduce_text);
		if (TextUtils.isEmpty(m_stickerPackage.pkgDetailSummary)) {
			mStickerIntroduceText.setVisibility(View.INVISIBLE);
		} else {
			mStickerIntroduceText.setVisibility(View.VISIBLE);
			mStickerIntroduceText.setText(m_stickerPackage.pkgDetailSummary);
		}
		mStickerContextImage = (ImageView) findViewById(R.id.sticker_context_img);

		// The new badge takes precedence: a package that is both new and hot shows only the new
		// badge.
		if (m_stickerPackage.isNew()) {
			setVisibility(View.VISIBLE, View.GONE);
		} else if (m_stickerPackage.isHot()) {
			setVisibility(View.GONE, View.VISIBLE);
		} else {
			setVisibility(View.GONE, View.GONE);
		}

		downloadButton = (Button) findViewById(R.id.sticker_download_button);
		downloadButton.setOnClickListener(this);
		downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
		// Progress runs on a 0 to 110 scale, so a value of 100 leaves the bar about 91 percent
		// full.
		downloadProgress.setMax(110);
		downloadProgress.setProgress(0);
	}
	

	private void initView() {
		// Status 0 offers the download and status 2 shows it as downloaded and disabled; any other
		// status is checked against the manager's request for this package.
		if (m_stickerPackage.pkgStatus == 0) {
			showUnDownloadInfo();
			downloadProgress.setVisibility(View.INVISIBLE);
		} else if (m_stickerPackage.pkgStatus == 2) {
			downloadButton.setText(getResources().getString(R.string.STR_DOWNLOADED));
			downloadButton.setEnabled(false);
			downloadProgress.setVisibility(View.INVISIBLE);
		} else {
			Print.d(TAG, "current stickerPkg status is not init or dowanload, stickerpkg name is" + m_stickerPkgName);
			requestId = StickerManager.getInstances().getStickerRequestId(m_stickerPackage.pkgName);
			Print.d(TAG, "current stickerPkg http request is " + requestId);

			if (!TextUtils.isEmpty(requestId)) {
				StickerManager.StickerStatus mStickerStatus = StickerManager.getInstances().getStickerZipPkgStatus(requestId);
				// A downloading request resumes from the cached percentage and an unzipping one is
				// shown at 100; for any other status the bar keeps its current value.
				if (StickerManager.StickerStatus.DOWNLOADING == mStickerStatus) {
					int process = ProgressCache.getInstances().getDownloadProgress(requestId);
					downloadProgress.setProgress(process);

				} else if (StickerManager.StickerStatus.UNZIP == mStickerStatus) {
					downloadProgress.setProgress(100);
				}
				downloadProgress.setVisibility(View.VISIBLE);
				downloadButton.setText(getResources().getString(R.string.STR_DOWNLOADING));
				downloadButton.setEnabled(false);
			} else {
				showUnDownloadInfo();
			}
		}
	}

	private void setVisibility(int newStatus, int hotStatus) {
		findViewById(R.id.sticker_store_isnew).setVisibility(newStatus);
		findViewById(R.id.sticker_store_ishot).setVisibility(hotStatus);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.sticker_download_button:

			// The request id is read after retriveZipPkg so that callbacks for the request just
			// started pass the filter in downloadCallBackListener.
			StickerManager.getInstances().retriveZipPkg(m_stickerPackage.pkgName, false);
			downloadButton.setText(getResources().getString(R.string.STR_DOWNLOADING));
			downloadButton.setEnabled(false);
			downloadProgress.setVisibility(View.VISIBLE);
			requestId = StickerManager.getInstances().getStickerRequestId(m_stickerPackage.pkgName);

			break;

		default:
			break;
		}
	}

	@Override
	public void downloadCallBackListener(FileDownloadProgress fileDownloadProgress) {
		// Called with every download's progress; because requestId is the argument of equals, a
		// null requestId rejects all callbacks.
		if (fileDownloadProgress.getRequestId().equals(requestId)) {
			int process = fileDownloadProgress.getPercentage();
			downloadProgress.setProgress(process);
		}
	}

	private void showUnDownloadInfo() {
		downloadButton.setText(getStringRes(R.string.STR_MMS_CLASSIC_DOWNLOAD));
		downloadButton.setEnabled(true);
		downloadProgress.setVisibility(View.INVISIBLE);

	}

	private String getStringRes(int resId) {
		return getResources().getString(resId);
	}

	@Override
	public boolean handleMessage(Message msg) {
		// Codes 9050001, 9050002, 9050005, 9050006 and 9050008 show an error toast and offer the
		// download again whichever package the message concerns; only 9050003 is checked against
		// this package's name.
		switch (msg.what) {
		case 9050001:
			Toast.makeText(this, getString(R.string.conv_send_mms_sd_error), Toast.LENGTH_SHORT).show();
			showUnDownloadInfo();

			break;
		case 9050002:
			Toast.makeText(this, getString(R.string.conv_send_mms_sd_error), Toast.LENGTH_SHORT).show();
			showUnDownloadInfo();

			break;
		case 9050003:
			if (msg.obj.equals(m_stickerPkgName)) {
				// An arg1 of -1 marks failure. Any other value hides the bar and shows the
				// downloaded text but does not re-enable the button, which the download start
				// disabled.
				if (msg.arg1 == -1) {
					Toast.makeText(this, getString(R.string.STR_MMS_PIC_STATUS_FAILED), Toast.LENGTH_SHORT).show();
					showUnDownloadInfo();
				} else {
					downloadProgress.setVisibility(View.INVISIBLE);
					downloadButton.setText(getString(R.string.STR_DOWNLOADED));
				}
			}
			break;
		case 9050005:
			Toast.makeText(this, getString(R.string.STR_DECOMPRESS_FAILED), Toast.LENGTH_SHORT).show();
			showUnDownloadInfo();

			break;
		case 9050006:
			Toast.makeText(this, getString(R.string.STR_MMS_PIC_STATUS_FAILED), Toast.LENGTH_SHORT).show();
			showUnDownloadInfo();

			break;
		case 9050008:
			Toast.makeText(this, getString(R.string.STR_NO_AUTHORIZED_DOWNLOAD), Toast.LENGTH_SHORT).show();
			showUnDownloadInfo();
			break;
		default:
			break;
		}
		// Returning false tells the Handler the message was not consumed, so its own handleMessage
		// still runs.
		return false;
	}

	@Override
	public void onLoadImageComplete(ImageResult result) {
		// The package is copied to a local so the null check and the key comparisons all use the
		// same object.
		StickerPackage stickerPackage = m_stickerPackage;
		if(isFinishing() || stickerPackage == null){
			return;
		}
		if(result.type == 509){
			if(result.getBitmap() == null){
				return;
			}
			
			// The topic image is matched first, so a key equal to both paths only updates the
			// header.
			if(!TextUtils.isEmpty(stickerPackage.topicImg) && stickerPackage.topicImg.equals(result.key)){
				mStickerHeadImage.setImageBitmap(result.getBitmap());
			}else if(!TextUtils.isEmpty(stickerPackage.snapShort) && stickerPackage.snapShort.equals(result.key)){
				mStickerContextImage.setImageBitmap(result.getBitmap());
			}
		}
	}
}
