/*
 * Shows one message's image attachment full screen with pinch zoom, and downloads it first when it
 * is not yet on disk. onCreate unpacks the arguments that newInstance stores. onViewCreated binds
 * the views and subscribes to download progress and event-center messages, and only then can
 * onActivityCreated create the loader and call updateImageStatus. updateImageStatus re-queries the
 * message, shows a thumbnail, and then starts or resumes a download or loads the full image into
 * the zoomable view. Status events and tap events all pass through dispatcherEvent. onDestroyView
 * removes the subscriptions and releases the thumbnail bitmap.
 */
package com.quarovex.freeppmobile.android.ui.mms;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.quarovex.freeppmobile.android.R;
import com.quarovex.freeppmobile.android.entity.BaseMsg;
import com.quarovex.freeppmobile.android.entity.ConvMMSConstant;
import com.quarovex.freeppmobile.android.http.FileDownloadProgress;
import com.quarovex.freeppmobile.android.http.HttpCallbackManager;
import com.quarovex.freeppmobile.android.http.HttpDownloadCallbackListener;
import com.quarovex.freeppmobile.android.http.NewHttpKit;
import com.quarovex.freeppmobile.android.http.ProgressCache;
import com.quarovex.freeppmobile.android.manager.impl.MmsManager;
import com.quarovex.freeppmobile.android.manager.impl.UiEventCenter;
import com.quarovex.freeppmobile.android.system.Freepp;
import com.quarovex.freeppmobile.android.ui.BaseFragment;
import com.quarovex.freeppmobile.android.ui.gallery.widget.GalleryPhotoView;
import com.quarovex.freeppmobile.android.ui.gallery.widget.GalleryPhotoViewAttacher;
import com.quarovex.freeppmobile.android.ui.mms.doodle.GraffitiTabActivity;
import com.quarovex.freeppmobile.android.ui.mms.widget.ImageViewTouchBase;
import com.quarovex.freeppmobile.android.utility.GalleryAsyncImageLoader;
import com.quarovex.freeppmobile.android.utility.ImageUtil;
import com.quarovex.freeppmobile.android.utility.Print;
import com.quarovex.freeppmobile.android.utility.Util;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.Locale;

public class ViewImageFragment extends BaseFragment implements
		ImageViewTouchBase.Recycler, View.OnClickListener, HttpDownloadCallbackListener, Handler.Callback {
	private String m_messageId;
	private GalleryPhotoView m_imageView;
	private GalleryAsyncImageLoader m_asyncImageLoader;
	private String m_imagePath;
	private int m_screenWidth;
	private Bitmap m_tempBitmap;
	private Button m_saveButton;
	private BaseMsg m_msg;
	private View m_nodownloadComplete;
	private TextView m_downloadProcent;
	private ProgressBar m_progressBar;
	private ImageView m_tempImg;
	private ImageTouchStatusiblle m_imageTouchStatusiblle;
	private ImageView m_cover;
	/**
	 * Bound handed to the image loader, built from the stored screen width and height.
	 */
	private Point m_point;
	private Bitmap m_bitmap;
	private int m_screenHeight;
	private BaseMsg m_baseMsg;
	private GalleryPhotoViewAttacher m_photoViewAttacher;
	/**
	 * Display rectangle of the loaded image inside the attacher; m_handler divides by its width,
	 * and setUserVisibleHint shifts by its top.
	 */
	private RectF rect;
	private String TAG = "ViewImageFragment";
	/**
	 * Guards every method that touches the view fields: set at the end of ensureViewBound and
	 * cleared first in onDestroyView, so late events and callbacks are dropped.
	 */
	private volatile boolean isViewBound = false;
	/**
	 * Set on every onCreateView and cleared by download or retryDownload, so a status 14 message
	 * is retried automatically at most once per view creation.
	 */
	private boolean isRetryDownload = false;
	private Bundle m_bundle;
	private boolean m_isCache = false;

	/**
	 * Screen size comes from the common config and falls back to 0 when the keys are absent, which
	 * gives the loader a 0 by 0 bound.
	 */
	public static ViewImageFragment newInstance(BaseMsg msg, boolean isCache) {
		ViewImageFragment viewImageFragment = new ViewImageFragment();
		Bundle args = new Bundle();
		args.putBoolean("CACHE", isCache);
		args.putInt("KEY_SCREEN_WITH", Freepp.getCommonConfig().getInt(
				"key.screen.whit", 0));
		args.putInt("KEY_SCREEN_HEIGHT", Freepp.getCommonConfig().getInt(
				"key.screen.height", 0));
		args.putString("MESSAGE_ID", msg.msgSerialNum);
		args.putString("IMAGE_PATH", msg.filePath);
		args.putParcelable("BASE_MSG", msg);
		viewImageFragment.setArguments(args);
		return viewImageFragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// getArguments must be non-null, so the fragment has to be created through newInstance.
		m_isCache = this.getArguments().getBoolean("CACHE");
		m_screenWidth = getArguments().getInt("KEY_SCREEN_WITH");
		m_screenHeight = getArguments().getInt("KEY_SCREEN_HEIGHT");
		m_messageId = getArguments().getString("MESSAGE_ID");
		m_imagePath = getArguments().getString("IMAGE_PATH");
		m_baseMsg = (BaseMsg) getArguments().getParcelable("BASE_MSG");
		m_point = new Point(m_screenWidth, m_screenHeight);
		rect = new RectF();
	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		// The hint can be set before any view exists; onViewCreated calls this method again once
		// the views are bound, so the work skipped here is not lost.
		if (!isViewBound) {
			Print.d(TAG, "ensureViewBound but view was bound, so return.");
			return;
		}
		// A page scrolled out of view is reset. An image whose minimum scale is above 1 (a tall
		// image fitted to width) goes back to that scale and is shifted by -rect.top so its top
		// edge shows. Every other image returns to scale 1.
		if (!getUserVisibleHint()) {
			if (m_photoViewAttacher != null) {
				if (m_bitmap != null) {
					if (m_photoViewAttacher.getMinScale() > 1) {
						m_photoViewAttacher.zoomTo(
								m_photoViewAttacher.getMinScale(), 0, 0);
						m_photoViewAttacher.setTranslate(0, -rect.top);
					} else {
						m_photoViewAttacher.zoomTo(1, 0, 0);
					}
				} else {
					m_photoViewAttacher.zoomTo(1, 0, 0);
				}
			}
		}
		// The overridden getUserVisibleHint has side effects on the message status, and download
		// returns at once when the image file already exists.
		if (getUserVisibleHint()) {
			if (m_msg == null) {
				m_msg = MmsManager.getInstance().queryMsg(m_messageId);
			}
			download(m_msg);
		}
	}

	public void getImageTouchStatusiblle(
			ImageTouchStatusiblle imageTouchStatusiblle) {
		this.m_imageTouchStatusiblle = imageTouchStatusiblle;
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// A fresh view gets one more automatic retry for a failed download.
		isRetryDownload = true;
		return inflater.inflate(R.layout.mms_view_image, container, false);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// killThread uses the loader created in onActivityCreated, so onActivityCreated must have
		// run first.
		killThread();
	}

	public void killThread() {
		m_asyncImageLoader.killThread();
		m_asyncImageLoader.clearCache();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Cleared before anything is released, so dispatcherEvent and updateImageStatus ignore
		// events that arrive during or after teardown.
		isViewBound = false;
		ImageUtil.safeReleaseBitmap(m_tempBitmap);
		m_tempBitmap = null;
		if (m_photoViewAttacher != null) {
			m_photoViewAttacher.cleanup();
			m_photoViewAttacher = null;
		}
		// Removes both registrations made in onViewCreated, so callbacks stop reaching the views
		// of a destroyed view.
		HttpCallbackManager.getInstance().unRegistDownLoadListener(this);
		UiEventCenter.unsubscribe("MMS_IN_EVENT_CENTER", this);

	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The loader must exist before updateImageStatus, which uses it whenever the image file is
		// present.
		m_asyncImageLoader = new GalleryAsyncImageLoader(getActivity());
		updateImageStatus();
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		ensureViewBound();
		HttpCallbackManager.getInstance().registDownLoadListener(this);
		UiEventCenter.subscribe("MMS_IN_EVENT_CENTER", this);
		// Repeats the current hint now that the views are bound, so the visible-page handling that
		// returned early before runs now.
		setUserVisibleHint(getUserVisibleHint());
	}

	/**
	 * Besides returning the hint, this runs message bookkeeping when the page is visible and the
	 * status is 13 or 17. Status 17 is stored as 13 and announced with 9030067. A non-group
	 * message with direction 2 also gets sendMRDMsg. The method is called from several places, so
	 * that send can happen on each call.
	 */
	@Override
	public boolean getUserVisibleHint() {
		if (null != m_msg) {
			if (((m_msg.status == 13)
					|| (m_msg.status == 17))
					&& (super.getUserVisibleHint())) {
				if (m_msg.status == 17) {
					m_msg.status = 13;
					MmsManager.getInstance().changeMsgStatus(m_msg.msgSerialNum,
							m_msg.status);
					MmsManager.getInstance().sendHandlerMsg(
							9030067, 0, m_msg.convId,
							m_msg.msgSerialNum);
				}
				if (2 == m_msg.direction
						&& !m_msg.isGroupMsg()) {
					MmsManager.getInstance().sendMRDMsg(m_msg.convId,
							m_msg.msgSerialNum);
				}

			}
		}
		return super.getUserVisibleHint();
	}

	@Override
	public void dispatcherEvent(Message msg) {
		if (!isViewBound) {
			Print.d(TAG, "dispatcherEvent do nothing, because isViewBound : "
					+ isViewBound);
			return;
		}

		// Events that carry another message's id are ignored. Events without an id, such as the
		// tap statuses built in ensureViewBound and setListeners, always pass.
		String msgId = (msg.getData() == null) ? null : msg
				.getData().getString("key.message.id");
		if (!TextUtils.isEmpty(msgId) && !msgId.equals(m_messageId)) {
			Print.i(TAG,
					"dispatcherEvent do nothing , because msgId not equals currentMsgId = "
							+ m_messageId + ", handler msgId = " + msgId);
			return;
		}
		switch (msg.what) {
		case 9030066:
			updateImageStatus();
			break;
		case 9030002:
		case 9030003:
			Toast.makeText(this.getActivity(),
					this.getString(R.string.conv_send_mms_sd_error),
					Toast.LENGTH_SHORT).show();
			// After a 9030002 or 9030003 event the page shows the not-downloaded tip and the
			// thumbnail, and the progress widgets are hidden.
			m_nodownloadComplete.setVisibility(View.VISIBLE);
			m_tempImg.setVisibility(View.VISIBLE);
			m_progressBar.setVisibility(View.GONE);
			m_downloadProcent.setVisibility(View.GONE);
			m_cover.setVisibility(View.GONE);
			showThumbnails();
			break;
		// Tap statuses 666 and 11111 are only passed on to the listener set through
		// getImageTouchStatusiblle, when there is one.
		case 666:
			if (m_imageTouchStatusiblle != null) {
				m_imageTouchStatusiblle.getimageTouchStatus(666);
			}
			break;
		case 11111:
			if (m_imageTouchStatusiblle != null) {
				m_imageTouchStatusiblle.getimageTouchStatus(11111);
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Runs only once per view; getView must be non-null, so this is called from onViewCreated.
	 * Taps on the photo view come back into dispatcherEvent, with the tap status as message.what.
	 */
	private void ensureViewBound() {
		if (isViewBound) {
			Print.d(TAG, "ensureViewBound but view was bound, so return.");
			return;
		}
		View frament = getView();
		m_imageView = (GalleryPhotoView) frament
				.findViewById(R.id.cropimage_origin_iv);
		m_tempImg = (ImageView) frament.findViewById(R.id.temp_img);
		m_nodownloadComplete = (View) frament
				.findViewById(R.id.no_download_tip);
		m_downloadProcent = (TextView) frament
				.findViewById(R.id.download_progress);
		m_saveButton = (Button) frament.findViewById(R.id.save);
		m_progressBar = (ProgressBar) frament.findViewById(R.id.progress);
		m_cover = (ImageView) frament.findViewById(R.id.img_cover);
		m_imageView.getImageCilckediblle(new GalleryPhotoView.ImageCilckediblle() {

			@Override
			public void getImageCilcked(int status) {
				Message message = new Message();
				message.what = status;
				dispatcherEvent(message);
			}
		});
		isViewBound = true;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	/**
	 * Prefers thumbPath and falls back to filePath. The first decode is kept in m_tempBitmap and
	 * reused afterwards, even if the other path exists later. m_msg must be non-null.
	 */
	private void showThumbnails() {
		if (!TextUtils.isEmpty(m_msg.thumbPath)
				&& new File(m_msg.thumbPath).exists()) {
			if (m_tempBitmap == null) {
				m_tempBitmap = ImageUtil.decodePath(m_msg.thumbPath);
			}
			m_tempImg.setImageBitmap(m_tempBitmap);
			return;
		}
		if (!TextUtils.isEmpty(m_msg.filePath)
				&& new File(m_msg.filePath).exists()) {
			if (m_tempBitmap == null) {
				m_tempBitmap = ImageUtil.decodePath(m_msg.filePath);
			}
			m_tempImg.setImageBitmap(m_tempBitmap);
		}
	}

	private void updateImageStatus() {
		if (!isViewBound) {
			return;
		}
		DisplayMetrics metrics = getResources().getDisplayMetrics();
		Print.d(
				TAG,
				String.format(Locale.US,
						"metrics width is %s, height is %s",
						metrics.widthPixels, metrics.heightPixels));
		// The default picture shows first and is replaced only if showThumbnails finds a file on
		// disk.
		m_nodownloadComplete.setVisibility(View.VISIBLE);
		m_tempImg.setImageResource(R.drawable.ic_mms_msg_list_pic_default);
		m_msg = MmsManager.getInstance().queryMsg(m_messageId);
		if (null == m_msg) {
			Print.e(TAG, "This message was not exist.");
			return;
		}
		showThumbnails();
		// Downloads apply to messages with direction 2, and to forwarded messages that have no
		// local file path yet.
		if (2 == m_msg.direction
				|| (!TextUtils.isEmpty(m_msg.forward) && TextUtils
						.isEmpty(m_msg.filePath))) {
			switch (m_msg.status) {
			// For status 14, a retry happens only while the one allowed retry is unused, and only
			// if the page is cached or visible. Once that retry is spent, the progress widgets are
			// hidden and the thumbnail stays.
			case 14:
				if (isRetryDownload) {
					if (m_isCache) {
						retryDownload(m_msg);
					} else if (getUserVisibleHint()) {
						retryDownload(m_msg);
					}
				} else {
					m_downloadProcent.setVisibility(View.GONE);
					m_progressBar.setVisibility(View.GONE);
					m_cover.setVisibility(View.GONE);
					Print.i(TAG,
							"This message had try download onece, but failed,so return;");
					return;
				}
				return;
			// These statuses expect the file to be present. A missing path, a missing file or a
			// zero-length file leaves the thumbnail showing.
			case 13:
			case 15:
			case 17:
				m_downloadProcent.setVisibility(View.GONE);
				m_progressBar.setVisibility(View.GONE);
				m_cover.setVisibility(View.GONE);
				if (TextUtils.isEmpty(m_msg.filePath)
						|| !new File(m_msg.filePath).exists()
						|| 0 == new File(m_msg.filePath).length()) {
					Print.i(TAG, "file not exists path = " + m_msg.filePath);
					return;
				}
				m_imagePath = m_msg.filePath;
				break;
			// For any other status, a download is started or resumed, but only for cached or
			// visible pages, so off-screen pages do not all fetch at once.
			default:
				if (m_isCache) {
					download(m_msg);
				} else if (getUserVisibleHint()) {
					download(m_msg);
				}
				return;
			}
		} else {
			// Other messages are expected to be local already; with no file, nothing beyond the
			// thumbnail is shown.
			m_nodownloadComplete.setVisibility(View.GONE);
			if (TextUtils.isEmpty(m_msg.filePath)
					|| !new File(m_msg.filePath).exists()) {
				return;
			}
			m_imagePath = m_msg.filePath;
		}
		// The loader's return value and its callback go through the same steps: show the bitmap,
		// create the attacher once, measure the display rect, and do the visible-page bookkeeping.
		// The image appears whichever path delivers it.
		m_bitmap = m_asyncImageLoader.loadNativeImage(m_imagePath, m_point,
				false, new GalleryAsyncImageLoader.NativeImageible() {

					@Override
					public void onImageLoader(Bitmap m_bitmap1,
							String mImagePath) {
						if (m_bitmap1 != null) {
							m_bitmap = m_bitmap1;
							m_nodownloadComplete.setVisibility(View.GONE);
							m_imageView.setImageBitmap(m_bitmap1);
							if (m_photoViewAttacher == null) {
								m_photoViewAttacher = new GalleryPhotoViewAttacher(
										m_imageView);
								setListeners();
							}
							rect = m_photoViewAttacher.getDisplayRect();
							// The ratio uses integer division, so a 400 by 2000 bitmap gives 5 and
							// qualifies, while 400 by 1999 gives 4 and does not. The width check
							// keeps an empty rect away from the division in m_handler.
							if (rect.width() > 20
									&& m_bitmap1.getHeight()
											/ m_bitmap1.getWidth() >= 5) {

								Message message = new Message();
								message.what = 1;
								m_handler.sendMessage(message);
							}
							if (getUserVisibleHint()) {
								if (m_msg.status == 17) {
									m_msg.status = 13;
									MmsManager.getInstance().changeMsgStatus(
											m_msg.msgSerialNum, m_msg.status);
									MmsManager
											.getInstance()
											.sendHandlerMsg(
													9030067,
													0, m_msg.convId,
													m_msg.msgSerialNum);
								}
								if (2 == m_msg.direction
										&& !m_msg.isGroupMsg()) {
									MmsManager.getInstance().sendMRDMsg(
											m_msg.convId, m_msg.msgSerialNum);
								}

							}
						} else {
							showThumbnails();
						}

					}
				});
		// A null return leaves the thumbnail in place; the callback above can still replace it
		// later.
		if (m_bitmap == null) {
			Print.e(TAG, "Image exception.");
			showThumbnails();
			return;
		} else {
			m_nodownloadComplete.setVisibility(View.GONE);
			m_imageView.setImageBitmap(m_bitmap);
			if (m_photoViewAttacher == null) {
				m_photoViewAttacher = new GalleryPhotoViewAttacher(m_imageView);
				setListeners();
			}
			rect = m_photoViewAttacher.getDisplayRect();
			if (rect.width() > 20
					&& m_bitmap.getHeight() / m_bitmap.getWidth() >= 5) {

				Message message = new Message();
				message.what = 1;
				m_handler.sendMessage(message);
			}
			if (getUserVisibleHint()) {
				if (m_msg.status == 17) {
					m_msg.status = 13;
					MmsManager.getInstance().changeMsgStatus(m_msg.msgSerialNum,
							m_msg.status);
					MmsManager.getInstance().sendHandlerMsg(
							9030067, 0, m_msg.convId,
							m_msg.msgSerialNum);
				}
				if (2 == m_msg.direction
						&& !m_msg.isGroupMsg()) {
					MmsManager.getInstance().sendMRDMsg(m_msg.convId,
							m_msg.msgSerialNum);
				}
			}
		}

	}

	/**
	 * Taps seen by the attacher are routed into dispatcherEvent in the same way as taps on the
	 * photo view.
	 */
	private void setListeners() {
		m_photoViewAttacher.getImageCilckiblle(new GalleryPhotoViewAttacher.ImageCilckiblle() {

			@Override
			public void getImageCilck(int status) {
				Message message = new Message();
				message.what = status;
				dispatcherEvent(message);
			}
		});
	}

	/**
	 * Nothing happens when the image is already on disk. If the kit reports the request for this
	 * serial number as FINISHED, a new retrieval starts at 0% and the automatic retry is used up.
	 * Otherwise the cached progress of the running request is shown.
	 */
	private void download(BaseMsg msg) {
		if (msg == null
				|| (!TextUtils.isEmpty(m_imagePath) && new File(m_imagePath)
						.exists())) {
			return;
		}
		if (Freepp.http_kit.query(msg.msgSerialNum) == NewHttpKit.Status.FINISHED) {

			m_downloadProcent.setText("0%");
			MmsManager.getInstance().retrieveAttachment(msg);
			isRetryDownload = false;
		} else {
			int progress = ProgressCache.getInstances().getDownloadProgress(
					msg.msgSerialNum);
			Print.d(TAG, "progress : " + progress);
			m_downloadProcent.setText(progress + "%");
		}
	}

	/**
	 * Works like download but skips the file-exists check, and spends the single retry before
	 * querying.
	 */
	private void retryDownload(BaseMsg msg) {
		isRetryDownload = false;
		if (Freepp.http_kit.query(msg.msgSerialNum) == NewHttpKit.Status.FINISHED) {

			m_downloadProcent.setText("0%");
			MmsManager.getInstance().retrieveAttachment(msg);

		} else {
			int progress = ProgressCache.getInstances().getDownloadProgress(
					msg.msgSerialNum);
			Print.d(TAG, "progress : " + progress);
			m_downloadProcent.setText(progress + "%");
		}
	}

	@Override
	public void onClick(View v) {
		String sfilepath = null;
		switch (v.getId()) {
		case R.id.back:
			getActivity().finish();
			break;
		// Copies the current image to a new .jpg file. On IOException the path is nulled, so no
		// toast, no disabled button and no media scan follow. After one successful save the button
		// is disabled.
		case R.id.save:

			String filename = String.valueOf(System.currentTimeMillis());
			String newPath = ConvMMSConstant.SAVE_IMAGE_NEW_PATH;
			File fileDir = new File(newPath);
			if (!fileDir.exists()) {
				fileDir.mkdirs();
			}
			// The directory and the name are joined with no separator, so SAVE_IMAGE_NEW_PATH must
			// end with one: a timestamp of 12345 gives <dir>12345.jpg.
			sfilepath = String.format(Locale.US, "%s%s.jpg", newPath, filename);
			try {

				Util.fileCopy(new File(m_imagePath), new File(sfilepath));
			} catch (IOException e) {
				e.printStackTrace();
				sfilepath = null;
			}
			if (!TextUtils.isEmpty(sfilepath)) {
				MmsManager.getInstance().showToastMsg(getActivity(), sfilepath);
				m_saveButton.setEnabled(false);
				sendMediaScanBoardcast(sfilepath);
			}
			break;
		case R.id.nav_graffiti:
			Intent it = new Intent(getActivity(), GraffitiTabActivity.class);
			if (m_bundle == null) {
				m_bundle = new Bundle();
			}
			// m_bundle is reused across clicks, and each click overwrites image_path with the
			// current path.
			m_bundle.putString("image_path", m_imagePath);
			it.putExtras(m_bundle);
			startActivity(it);
			getActivity().finish();
			break;
		case R.id.nav_share:
			Intent intent = new Intent();

			intent.setAction(Intent.ACTION_SEND);

			intent.setType("image/*");

			intent.putExtra(Intent.EXTRA_STREAM,
					Uri.fromFile(new File(m_imagePath)));
			// A null title leaves the chooser with the platform's default title.
			startActivity(Intent.createChooser(intent, null));
			break;
		default:
			break;
		}
	}

	private void sendMediaScanBoardcast(String filepath) {
		// Asks the media scanner to index the saved file so that gallery apps list it.
		Uri uri = Uri.parse("file://" + filepath);
		Intent intent = new Intent(
				Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri);
		getActivity().sendBroadcast(intent);
	}

	/**
	 * Holds the fragment only weakly, so a pending message does not keep a destroyed fragment
	 * alive, and forwards each message to dispatcherEvent.
	 */
	private static class MmsHandler extends Handler {

		private final WeakReference<BaseFragment> fragmentContext;

		MmsHandler(BaseFragment mainFrag) {
			fragmentContext = new WeakReference<BaseFragment>(mainFrag);
		}

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			BaseFragment frag = (fragmentContext == null) ? null
					: fragmentContext.get();
			if (null != frag) {
				frag.dispatcherEvent(msg);
			}
		}

	}

	/**
	 * Receives the tap statuses 666 and 11111 from dispatcherEvent.
	 */
	public interface ImageTouchStatusiblle {
		public void getimageTouchStatus(int status);
	}

	@Override
	public void recycle(Bitmap b) {
		ImageUtil.safeReleaseBitmap(b);
	}

	/**
	 * Called for every download registered with the callback manager. Only the request whose id
	 * equals this message's serial number updates the text, and only while the fragment is
	 * visible.
	 */
	@Override
	public void downloadCallBackListener(FileDownloadProgress download) {
		String requestId = download.getRequestId();
		if (requestId.equals(m_messageId)) {
			Print.d(TAG, "download process = " + download.getPercentage());
			if (isVisible()) {
				m_downloadProcent
						.setText(String.valueOf(download.getPercentage()) + "%");
			}
		}
	}

	/**
	 * Routes Handler.Callback messages into dispatcherEvent and returns false.
	 */
	@Override
	public boolean handleMessage(Message msg) {
		dispatcherEvent(msg);
		return false;
	}

	private Handler m_handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				// Fit a very tall image to the screen width.
				float scale = m_screenWidth / rect.width();
				// The scale makes the display width match the screen. With a 1080-pixel screen and
				// a 216-pixel rect the scale is 5, giving min 5, mid 7 and max 9, so the image
				// cannot be zoomed out below full width.
				m_photoViewAttacher.zoomTo(scale, 0, 0);
				m_photoViewAttacher.setMaxScale(scale + 4);
				m_photoViewAttacher.setMidScale(scale + 2);
				m_photoViewAttacher.setMinScale(scale);
				break;

			default:
				break;
			}
		}

	};
}
