/*
 * Shows one gallery item full-screen with pinch zoom, where the item is a photo or a video shown
 * by its thumbnail. getImagePathOrVideoThumbPath looks up m_path in the shared mSubFileList, sets
 * isVideo and picks the path to load. The loaded bitmap goes to the GalleryPhotoView and a
 * GalleryPhotoViewAttacher, and very tall images post a message to m_handler that fits them to the
 * screen width. For videos, the play button's onClick finds the matching list entry and opens its
 * original file with ACTION_VIEW. Taps go through dispatcherEvent to the ImageTouchStatusiblle,
 * hiding resets zoom, and teardown releases the attacher and the loader.
 */
package com.elvefen.faces.android.ui.gallery.widget;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.elvefen.faces.android.R;
import com.elvefen.faces.android.entity.SelectTransferFile;
import com.elvefen.faces.android.system.Freepp;
import com.elvefen.faces.android.ui.base.BaseFragment;
import com.elvefen.faces.android.utility.GalleryAsyncImageLoader;
import com.elvefen.faces.android.utility.Print;

import java.io.File;
import java.util.ArrayList;

public class GalleryThumbnailsWindowsFragment extends BaseFragment implements View.OnClickListener {

	private View m_view;
	private GalleryPhotoView m_imageView;
	private ProgressBar m_pgBar;
	private String m_path;
	
	private ImageView mAction;
	
	/**
	 * Static, so every instance shares the list passed to the last two-argument newInstance.
	 * onClick reads it without a null check.
	 */
	private static ArrayList<SelectTransferFile> mSubFileList;
	
	private GalleryAsyncImageLoader m_asyncImageLoader;
	private GalleryPhotoViewAttacher m_photoViewAttacher;
	private Bitmap m_bitmap;
	private int m_screenWidth;
	private int m_screenHeight;
	private Point m_point;
	private RectF rect;

	private ImageTouchStatusiblle m_imageTouchStatusiblle;

	/**
	 * Leaves mSubFileList as an earlier two-argument call set it, so the path lookup can still
	 * match against that list.
	 */
	public static GalleryThumbnailsWindowsFragment newInstance(final String path) {
		Print.e("66666","no list");
		final GalleryThumbnailsWindowsFragment f = new GalleryThumbnailsWindowsFragment();
		
		final Bundle args = new Bundle();
		args.putInt("KEY_SCREEN_WITH", Freepp.getCommonConfig().getInt("key.screen.whit", 0));
		args.putInt("KEY_SCREEN_HEIGHT", Freepp.getCommonConfig().getInt("key.screen.height", 0));
		args.putString("PATH", path);
		f.setArguments(args);

		return f;
	}
	
	public static GalleryThumbnailsWindowsFragment newInstance(final String path,ArrayList<SelectTransferFile> fileList) {
		Print.e("66666","has list");
		final GalleryThumbnailsWindowsFragment f = new GalleryThumbnailsWindowsFragment();
		
		final Bundle args = new Bundle();
		args.putInt("KEY_SCREEN_WITH", Freepp.getCommonConfig().getInt("key.screen.whit", 0));
		args.putInt("KEY_SCREEN_HEIGHT", Freepp.getCommonConfig().getInt("key.screen.height", 0));
		args.putString("PATH", path);
		f.setArguments(args);
		
		// The list is set here instead of in the Bundle, before onActivityCreated runs the lookup
		// on it.
		mSubFileList = fileList;
		return f;
	}


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		m_screenWidth = getArguments().getInt("KEY_SCREEN_WITH");
		m_screenHeight = getArguments().getInt("KEY_SCREEN_HEIGHT");
		m_path = getArguments().getString("PATH");
		m_point = new Point(m_screenWidth, m_screenHeight);
		rect = new RectF();
	}

	/**
	 * 是否单击图片
	 */
	public void getImageTouchStatusiblle(ImageTouchStatusiblle imageSingle) {
		m_imageTouchStatusiblle = imageSingle;
	}

	/**
	 * to override this method to support auto adjust size
	 */
	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);

		if (!isVisibleToUser) {
			// On hide, zoom returns to the min scale when m_handler raised it above 1, otherwise
			// to 1, so the page reopens unzoomed.
			if (m_photoViewAttacher != null) {
				if (m_bitmap != null) {
					float minScale = m_photoViewAttacher.getMinScale();
					if (minScale > 1) {
						m_photoViewAttacher.zoomTo(minScale, 0, 0);
						if (m_photoViewAttacher.getDisplayRect() != null) {
							// Passes the negated top of the display rect: a rect whose top is -300
							// gives setTranslate(0, 300).
							m_photoViewAttacher.setTranslate(0, -m_photoViewAttacher.getDisplayRect().top);
						}
					} else {
						m_photoViewAttacher.zoomTo(1, 0, 0);
					}
				} else {
					m_photoViewAttacher.zoomTo(1, 0, 0);
				}
			}
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		m_view = inflater.inflate(R.layout.gallery_thumbnails_windows_item, container, false);
		m_pgBar = (ProgressBar) m_view.findViewById(R.id.pgbar_item);
		
		mAction = (ImageView) m_view.findViewById(R.id.video_action);
		// The fragment's onClick handles only this button; its visibility follows isVideo once the
		// loader result is handled.
		mAction.setOnClickListener(this);
		
		m_imageView = (GalleryPhotoView) m_view.findViewById(R.id.iv_item);
		m_imageView.getImageCilckediblle(new GalleryPhotoView.ImageCilckediblle() {

			@Override
			public void getImageCilcked(int what) {
				final Message msg = new Message();
				msg.what = what;
				dispatcherEvent(msg);
			}
		});
		return m_view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		m_asyncImageLoader = new GalleryAsyncImageLoader(getActivity());
		// getImagePathOrVideoThumbPath runs before loadNativeImage, so isVideo is set before
		// either result path reads it; for a video the thumbnail is loaded, not the video file.
		m_bitmap = m_asyncImageLoader.loadNativeImage(getImagePathOrVideoThumbPath(m_path), m_point, false, new GalleryAsyncImageLoader.NativeImageible() {

			@Override
			public void onImageLoader(Bitmap bitmap, String url) {
				m_pgBar.setVisibility(View.GONE);
				// The play button is set here, or below when the bitmap comes back at once.
				if (isVideo) {
					mAction.setVisibility(View.VISIBLE);
				} else {
					mAction.setVisibility(View.GONE);
				}
				if (bitmap != null) {
					m_bitmap = bitmap;
					m_imageView.setImageBitmap(bitmap);
					// Keeps a single attacher and listener registration if both the immediate
					// return and the callback supply a bitmap; setIsVideo is applied only when the
					// attacher is built.
					if (m_photoViewAttacher == null) {
						m_photoViewAttacher = new GalleryPhotoViewAttacher(m_imageView);
						setListeners();
						m_photoViewAttacher.setIsVideo(isVideo);
					}

					rect = m_photoViewAttacher.getDisplayRect();
					if (rect != null && rect.width() > 20) {
						// Integer division: a 1000-wide bitmap needs a height of at least 5000 to
						// count as long, since 4999 gives 4. The width guard above keeps the scale
						// in m_handler finite.
						if (bitmap.getHeight() / bitmap.getWidth() >= 5) { // 长图则显示左侧
							final Message msg = new Message();
							msg.what = 1;
							m_handler.sendMessage(msg);
						}
					}
				} else {
					m_imageView.setImageResource(R.drawable.gallery_image_error_fragment);
				}
			}
		});

		if (m_bitmap != null) {
			m_pgBar.setVisibility(View.GONE);
			mAction.setVisibility(isVideo ? View.VISIBLE : View.GONE);
			m_imageView.setImageBitmap(m_bitmap);
			if (m_photoViewAttacher == null) {
				m_photoViewAttacher = new GalleryPhotoViewAttacher(m_imageView);
				setListeners();
				m_photoViewAttacher.setIsVideo(isVideo);
			}

			rect = m_photoViewAttacher.getDisplayRect();
			if (rect != null && rect.width() > 20) {
				if (m_bitmap.getHeight() / m_bitmap.getWidth() >= 5) {
					final Message msg = new Message();
					msg.what = 1;
					m_handler.sendMessage(msg);
				}
			}
		} else {
			// When the loader returns null here, this placeholder stays until the callback sets
			// the bitmap or the fragment error image.
			m_imageView.setImageResource(R.drawable.gallery_image_error_item);
		}
	}

	private void setListeners() {
		m_photoViewAttacher.getImageCilckiblle(new GalleryPhotoViewAttacher.ImageCilckiblle() {

			@Override
			public void getImageCilck(int what) {
				final Message msg = new Message();
				msg.what = what;
				dispatcherEvent(msg);
			}
		});
	}

	/**
	 * Bound to the Looper of the constructing thread; message 1 comes only from the two long-image
	 * checks.
	 */
	private Handler m_handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 1) {
				// Screen width over display width: 720 over 144 gives 5.0, so min 5, mid 7 and max
				// 9, with the zoom applied before the limits.
				final float value = m_screenWidth / rect.width();
				if (rect != null) {
					m_photoViewAttacher.zoomTo(value, 0, 0);
					m_photoViewAttacher.setMaxScale(value + 4.0f);
					m_photoViewAttacher.setMidScale(value + 2.0f);
					m_photoViewAttacher.setMinScale(value);
				}
			}
		}
	};

	@Override
	public void dispatcherEvent(Message msg) {
		if (msg.what == GalleryPhotoView.TAP) {
			if (m_imageTouchStatusiblle != null) {
				m_imageTouchStatusiblle.getImageTouchStatus(GalleryPhotoView.TAP);
			}
		}
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();

		if (m_photoViewAttacher != null) {
			m_photoViewAttacher.cleanup();
			m_photoViewAttacher = null;
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		killThread();
	}

	@Override
	public void onClick(View v) {
		// Only entries whose thumb path equals m_path can launch, so an item shown by its original
		// path matches none here, and entries with an empty thumb path are skipped.
		if (v.getId() == R.id.video_action) {
			for (int i = 0; i < mSubFileList.size(); i++) {
				SelectTransferFile mSelectTransferFile = mSubFileList.get(i);
				
			
			if (!TextUtils.isEmpty(mSelectTransferFile.getThumbPath())) {
				if (mSelectTransferFile.getThumbPath().equals(m_path)) {
					Intent intent = new Intent(Intent.ACTION_VIEW);
					// 此处取出的是视频路径
					File file = new File(mSelectTransferFile.getOrigiPath());
					// Lower-casing lets a name ending in MP4 match; a name ending in neither mpg
					// nor mp4 shows a debug toast and ends the method.
					String mFileName = mSelectTransferFile.getOrigiPath().toLowerCase();
					if (mFileName.endsWith("mpg") || mFileName.endsWith("mp4")) {
						Uri uri = Uri.fromFile(file);
						intent.setDataAndType(uri, "video/*");
						startActivity(intent);
					} else {
						Print.toastForDebug("Can not support this video format.");
						return;
					}
				}
			}
		}
		}
	}

	/**
	 * 退出时清空内存
	 */
	public void killThread() {
		// Uses the loader built in onActivityCreated, so that step must have run before onDestroy.
		m_asyncImageLoader.killThread();
		m_asyncImageLoader.clearCache();
	}

	/**
	 * Written only by getImagePathOrVideoThumbPath and read when the loader result is handled, to
	 * show the play button and configure the attacher.
	 */
	private boolean isVideo = false;
	
	private String getImagePathOrVideoThumbPath(String path) {
		// The first entry whose original or thumb path equals the argument wins. A video entry
		// returns its thumbnail path, and any other type, a null list or no match returns the path
		// unchanged as a photo.
		for (int i = 0; mSubFileList != null && i < mSubFileList.size(); i++) {
			SelectTransferFile mSelectTransferFile = mSubFileList.get(i);
			if (!TextUtils.isEmpty(mSelectTransferFile.getThumbPath())) {
				if (mSelectTransferFile.getOrigiPath().equals(path) || mSelectTransferFile.getThumbPath().equals(path)) {
					if (mSelectTransferFile.getType().equals("video")) {
						isVideo = true;
						return mSelectTransferFile.getThumbPath();
					} else {
						isVideo = false;
						return path;
					}
				}
			}
		}
		isVideo = false;
		return path;
	}

	public interface ImageTouchStatusiblle {
		public void getImageTouchStatus(int what);
	}
}
