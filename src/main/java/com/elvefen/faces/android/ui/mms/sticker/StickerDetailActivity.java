/*
 * Shows one sticker package's details and lets the user start its download. The package name comes
 * from the launching intent. Each onResume looks the package up in StickerManager; if it is not
 * held locally, it asks the server and waits for a MSG_GET_STICKER_PKG_INFO event. While resumed,
 * the activity receives UI events in handleMessage and HTTP download progress in
 * downloadCallBackListener, and onPause drops both. initData sets the button and progress bar from
 * the package status and any download request StickerManager tracks, and updateImageStatus fills
 * the two images.
 */
package com.elvefen.faces.android.ui.mms.sticker;

import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.elvefen.faces.android.R;
import com.elvefen.faces.android.entity.StickerPackage;
import com.elvefen.faces.android.http.FileDownloadProgress;
import com.elvefen.faces.android.http.HttpDownloadCallbackListener;
import com.elvefen.faces.android.http.NIMHttpCallbackManager;
import com.elvefen.faces.android.http.ProgressCache;
import com.elvefen.faces.android.manager.impl.StickerManager;
import com.elvefen.faces.android.manager.impl.UiEventCenter;
import com.elvefen.faces.android.manager.message.StickerUiMessage;
import com.elvefen.faces.android.ui.base.BaseActivity;
import com.elvefen.faces.android.utility.ImageUtil;
import com.elvefen.faces.android.utility.Print;
import com.elvefen.faces.android.utility.ThemeUtils;

public class StickerDetailActivity extends BaseActivity implements View.OnClickListener, HttpDownloadCallbackListener,
		Handler.Callback {

	private ImageView mStickerHeadImage;
	private ImageView mStickerContextImage;
	private ImageView ivBack;
	private TextView downloadButton;
	private TextView mStickerPrice;
	private TextView mStickerSizeText;
	private TextView mStickerIntroduceText;
	private TextView title;

	private ProgressBar downloadProgress;

	private String m_stickerPkgName;

	static private final String TAG = "StickerDetailActivity";

	private int requestId; // 请求ID，为了在下载回调检查进度
	private StickerPackage m_stickerPackage;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sticker_detail);
		// 获取当前贴图包
		m_stickerPkgName = getIntent().getStringExtra("StickerPackageName");
	}

	@Override
	protected void onResume() {

		super.onResume();
		// The progress dialog stays up until the package is found locally below, or until
		// handleMessage receives the info reply for this package name.
		showProDlg(null);
		m_stickerPackage = StickerManager.getInstance().getStickerPkgByPkgName(m_stickerPkgName);
		Print.d(TAG, "current stickerPkg name is " + m_stickerPkgName);

		// These registrations are paired with the removals in onPause, so events that arrive while
		// paused are not delivered. The screen state is rebuilt from StickerManager on the next
		// resume instead.
		UiEventCenter.subscribe("STICKER_IN_EVENT_CENTER", this);
		NIMHttpCallbackManager.getInstance().registDownLoadListener(this);

		// initView runs on every resume and must come before initData and updateImageStatus, which
		// write into the views it looks up. It also resets the progress bar to 0.
		initView();
		if (m_stickerPackage != null) {
			initData();
			updateImageStatus();
			hideProDlg();
		} else {
			// 本地没有详细信息，向服务器请求
			StickerManager.getInstance().getStickerPkgInfo(m_stickerPkgName);
		}

	}

	@Override
	protected void onPause() {
		super.onPause();
		UiEventCenter.unSubscribe("STICKER_IN_EVENT_CENTER", this);
		NIMHttpCallbackManager.getInstance().unRegistDownLoadListener(this);

	}

	/**
	 * For each image, a non-empty local path wins; otherwise the image is loaded from its URL,
	 * with gallery_image_error as the fallback drawable. This requires m_stickerPackage to be
	 * non-null.
	 */
	private void updateImageStatus() {

		if (TextUtils.isEmpty(m_stickerPackage.topicImg)) {
			ImageUtil.imageLoaderDisplayUrl(TAG, mStickerHeadImage, m_stickerPackage.topicImgUrl, R.drawable.gallery_image_error);
		} else {
			ImageUtil.imageLoaderDisplayByPath(TAG, mStickerHeadImage, m_stickerPackage.topicImg, R.drawable.gallery_image_error);
		}
		if (TextUtils.isEmpty(m_stickerPackage.snapShort)) {
			ImageUtil.imageLoaderDisplayUrl(TAG, mStickerContextImage, m_stickerPackage.snapShortUrl, R.drawable.gallery_image_error);
		} else {
			ImageUtil.imageLoaderDisplayByPath(TAG, mStickerContextImage, m_stickerPackage.snapShort, R.drawable.gallery_image_error);
		}

	}

	private void initData() {

		// 贴图包的下载状态
		if (m_stickerPackage.pkgStatus == 0) {
			showUnDownloadInfo();
			downloadProgress.setVisibility(View.INVISIBLE);
		} else if (m_stickerPackage.pkgStatus == 2) {
			downloadButton.setText(getResources().getString(R.string.STRID_059_003));
			downloadButton.setEnabled(false);

			downloadProgress.setVisibility(View.INVISIBLE);
		} else {
			Print.d(TAG, "current stickerPkg status is not init or dowanload, stickerpkg name is" + m_stickerPkgName);
			requestId = StickerManager.getInstance().getStickerRequestId(m_stickerPackage.pkgName);
			StickerManager.getInstance().getStickerZipPkgStatus(requestId);
			Print.d(TAG, "current stickerPkg http request is " + requestId);
			// -1 means no tracked request, so the download button is offered again. Otherwise the
			// bar shows the cached percentage while downloading, or 100 while unzipping, and the
			// button stays disabled.
			if (requestId != -1) {
				StickerManager.StickerStatus stickerStatus = StickerManager.getInstance().getStickerZipPkgStatus(requestId);
				if (StickerManager.StickerStatus.DOWNLOADING == stickerStatus) {
					int downloadProgress = ProgressCache.getInstances().getDownloadProgress(requestId);
					this.downloadProgress.setProgress(downloadProgress);
				} else if (StickerManager.StickerStatus.UNZIP == stickerStatus) {
					this.downloadProgress.setProgress(100);
				}
				this.downloadProgress.setVisibility(View.VISIBLE);
				downloadButton.setText(getResources().getString(R.string.STRID_059_004));
				downloadButton.setEnabled(false);
			} else {
				showUnDownloadInfo();
			}
		}

		title.setText(m_stickerPackage.pkgLabel);
		// Free packages show STRID_059_002; others show the numeric pkgPrice as text.
		if (m_stickerPackage.isFree()) {
			mStickerPrice.setText(getResources().getString(R.string.STRID_059_002));
		} else {
			mStickerPrice.setText(String.valueOf(m_stickerPackage.pkgPrice));
		}

		mStickerSizeText.setText(m_stickerPackage.pkgLabel);
		if (TextUtils.isEmpty(m_stickerPackage.pkgDetailSummary)) {
			mStickerIntroduceText.setVisibility(View.INVISIBLE);
		} else {
			mStickerIntroduceText.setVisibility(View.VISIBLE);
			mStickerIntroduceText.setText(m_stickerPackage.pkgDetailSummary);
		}

		// At most one badge is shown, and isNew takes precedence over isHot.
		if (m_stickerPackage.isNew()) {
			setVisibility(View.VISIBLE, View.GONE);
		} else if (m_stickerPackage.isHot()) {
			setVisibility(View.GONE, View.VISIBLE);
		} else {
			setVisibility(View.GONE, View.GONE);
		}
	}

	private void initView() {
		findViewById(R.id.rl_title).setBackgroundColor(ThemeUtils.getColorByIndex());
		mStickerHeadImage = (ImageView) findViewById(R.id.sticker_headimg);
		title = (TextView) findViewById(R.id.title);
		mStickerPrice = (TextView) findViewById(R.id.sticker_price);
		mStickerSizeText = (TextView) findViewById(R.id.sticker_size_text);
		mStickerIntroduceText = (TextView) findViewById(R.id.sticker_introduce_text);
		mStickerContextImage = (ImageView) findViewById(R.id.sticker_context_img);

		ivBack = (ImageView) findViewById(R.id.ivBack);
		ivBack.setOnClickListener(this);
		downloadButton = (TextView) findViewById(R.id.sticker_download_button);
		downloadButton.setBackgroundColor(ThemeUtils.getColorByIndex());
		downloadButton.setOnClickListener(this);
		downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
		downloadProgress.getProgressDrawable().setColorFilter(ThemeUtils.getSubColorByIndex(), PorterDuff.Mode.SRC_ATOP);
		downloadProgress.setMax(110);
		downloadProgress.setProgress(0);

	}

	private void setVisibility(int isNewVisibility, int isHotVisibility) {
		findViewById(R.id.sticker_store_isnew).setVisibility(isNewVisibility);
		findViewById(R.id.sticker_store_ishot).setVisibility(isHotVisibility);

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ivBack:
			onBackPressed();
			break;
		case R.id.sticker_download_button:
			// 下载贴图包
			requestId = StickerManager.getInstance().retriveZipPkg(m_stickerPkgName, false);
			downloadButton.setText(getResources().getString(R.string.STRID_059_004));
			downloadButton.setEnabled(false);
			downloadProgress.setVisibility(View.VISIBLE);
			break;
		default:
			break;
		}
	}

	@Override
	public void downloadCallBackListener(FileDownloadProgress progress) {

		Print.d(TAG,
				"[Sticker]fRequestId=" + progress.getRequestId() + ", requestId=" + requestId + ", progress="
						+ progress.getPercentage());

		// Progress callbacks for every download arrive here; only those whose type equals the id
		// StickerManager maps from the current requestId move this bar.
		if (progress.getType() == StickerManager.getInstance().getStickerDownloadId(requestId)) {
			int percentage = progress.getPercentage();
			downloadProgress.setProgress(percentage);
		}
	}

	private void showUnDownloadInfo() {

		downloadButton.setText(getStringRes(R.string.STRID_059_005));
		downloadButton.setEnabled(true);
		downloadProgress.setVisibility(View.INVISIBLE);

	}

	private String getStringRes(int id) {

		return getResources().getString(id);

	}

	@Override
	public boolean handleMessage(Message message) {
		// Messages whose obj is a package name are ignored unless it equals m_stickerPkgName, and
		// arg1 of -1 marks a failed request. The SD card, unzip, failure and permission cases are
		// not filtered by name; each one toasts and resets the button to the downloadable state.
		switch (message.what) {
		case StickerUiMessage.MSG_STICKER_SD_NOT_EXIST:
			Toast.makeText(this, getString(R.string.STRID_000_051), Toast.LENGTH_SHORT).show();
			showUnDownloadInfo();
			break;
		case StickerUiMessage.MSG_STICKER_SD_ERROR:
			Toast.makeText(this, getString(R.string.STRID_000_051), Toast.LENGTH_SHORT).show();
			showUnDownloadInfo();
			break;
		case StickerUiMessage.MSG_STICKER_PKG_DOWALOAD:

			if (!m_stickerPkgName.equals(message.obj)) {
				break;
			}

			if (-1 == message.arg1) {
				Toast.makeText(this, getString(R.string.STRID_059_006), Toast.LENGTH_SHORT).show();
				showUnDownloadInfo();
				break;
			}
			// On a successful download the bar is hidden and the button shows STRID_059_003, the
			// same label initData uses for status 2.
			downloadProgress.setVisibility(View.INVISIBLE);
			downloadButton.setText(getString(R.string.STRID_059_003));
			break;

		case StickerUiMessage.MSG_STICKER_UNZIP:

			Toast.makeText(this, getString(R.string.STRID_059_008), Toast.LENGTH_SHORT).show();
			showUnDownloadInfo();
			break;

		case StickerUiMessage.MSG_STICKER_DOWALOAD_FAILURE:
			Toast.makeText(this, getString(R.string.STRID_059_006), Toast.LENGTH_SHORT).show();
			showUnDownloadInfo();
			break;
		case StickerUiMessage.MSG_DOWNLOAD_STICKER_NO_PERMISSIONS:
			Toast.makeText(this, getString(R.string.STRID_059_007), Toast.LENGTH_SHORT).show();
			showUnDownloadInfo();
			break;
		case StickerUiMessage.MSG_DOWNLOAD_STICKER_SNAPSHOT:
		case StickerUiMessage.MSG_DOWNLOAD_STICKER_TOPIC:

			if (!m_stickerPkgName.equals(message.obj)) {
				break;
			}

			if (-1 == message.arg1) {
				Toast.makeText(this, getString(R.string.STRID_059_006), Toast.LENGTH_SHORT).show();
				showUnDownloadInfo();
				break;
			}
			// A snapshot or topic image finished downloading, so both images are reloaded and now
			// prefer their local paths.
			updateImageStatus();
			break;

		case StickerUiMessage.MSG_GET_STICKER_PKG_INFO:

			if (!m_stickerPkgName.equals(message.obj)) {
				break;
			}
			// The dialog is dismissed before the arg1 check so that a failed info request does not
			// leave it up.
			hideProDlg();
			if (-1 == message.arg1) {
				Toast.makeText(this, getString(R.string.STRID_059_006), Toast.LENGTH_SHORT).show();
				showUnDownloadInfo();
				break;
			}
			// The package is re-read from StickerManager, then the views are filled the same way
			// onResume does for a locally held package.
			m_stickerPackage = StickerManager.getInstance().getStickerPkgByPkgName(m_stickerPkgName);
			initData();
			updateImageStatus();
			break;
		default:
			break;
		}
		// Returning false lets the Handler's own handleMessage run as well.
		return false;
	}

}
