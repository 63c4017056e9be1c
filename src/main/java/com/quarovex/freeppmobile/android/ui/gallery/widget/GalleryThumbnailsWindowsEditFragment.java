/*
 * Shows one zoomable gallery image loaded from a file path, with a progress bar until the bitmap
 * arrives. newInstance puts the path and screen size into the arguments, and onCreate reads them
 * back. onActivityCreated asks GalleryAsyncImageLoader for the bitmap, which is either returned at
 * once or handed to a callback, and both routes attach a GalleryPhotoViewAttacher. Very tall
 * images are posted to m_handler to be rescaled to the screen width. Taps from the view or the
 * attacher go through dispatcherEvent to an optional ImageTouchStatusiblle, and zoom is reset when
 * the page stops being visible.
 */
package com.quarovex.freeppmobile.android.ui.gallery.widget;

import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.RectF;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.quarovex.freeppmobile.android.R;
import com.quarovex.freeppmobile.android.system.Freepp;
import com.quarovex.freeppmobile.android.ui.BaseFragment;
import com.quarovex.freeppmobile.android.utility.GalleryAsyncImageLoader;

public class GalleryThumbnailsWindowsEditFragment extends BaseFragment implements View.OnClickListener {

	private GalleryPhotoView m_imageView;
	private GalleryPhotoViewAttacher m_photoViewAttacher;
	/**
	 * Screen width and height, used as the target size handed to the loader.
	 */
	private Point m_point;
	private GalleryAsyncImageLoader m_asyncImageLoader;
	private Bitmap m_bitmap;
	/**
	 * An empty RectF from onCreate until a bitmap is shown; after that it is the attacher's
	 * display rect, whose width the handler divides by.
	 */
	private RectF rect;
	private int m_screenWidth;
	private int m_screenHeight;
	private String m_path;
	private View m_view;
	private ProgressBar m_pgBar;
	/**
	 * Receiver for touch code 666; while it is null, taps are dropped.
	 */
	private ImageTouchStatusiblle m_imageTouchStatusiblle;

	private Handler m_handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// Sent only for images at least five times taller than wide. widthScale stretches the
			// displayed width to the screen width: a 1080 screen and a rect 216 wide give 5, so
			// the scale bounds become min 5, mid 7, max 9.
			case 1:
				if (rect != null) {
					float widthScale = (float) m_screenWidth / rect.width();
					m_photoViewAttacher.zoomTo(widthScale, 0f, 0f);
					m_photoViewAttacher.setMaxScale(4f + widthScale);
					m_photoViewAttacher.setMidScale(2f + widthScale);
					m_photoViewAttacher.setMinScale(widthScale);
				}
				break;
			}
		}
	};

	public GalleryThumbnailsWindowsEditFragment() {
	}

	/**
	 * Screen size comes from the common config, or 0 when the keys are absent, and is kept in the
	 * arguments so onCreate can read it again if the fragment is recreated.
	 */
	public static GalleryThumbnailsWindowsEditFragment newInstance(String path) {
		GalleryThumbnailsWindowsEditFragment f = new GalleryThumbnailsWindowsEditFragment();
		Bundle args = new Bundle();
		args.putInt("KEY_SCREEN_WITH", Freepp.getCommonConfig().getInt("key.screen.whit", 0));
		args.putInt("KEY_SCREEN_HEIGHT", Freepp.getCommonConfig().getInt("key.screen.height", 0));
		args.putString("PATH", path);
		f.setArguments(args);
		return f;
	}

	/**
	 * Stores the listener that dispatcherEvent calls; passing null stops the notifications.
	 */
	public void getImageTouchStatusiblle(ImageTouchStatusiblle imageTouchStatusiblle) {
		this.m_imageTouchStatusiblle = imageTouchStatusiblle;
	}

	public static interface ImageTouchStatusiblle {
		public void getImageTouchStatus(int i);
	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		// On leaving view, a tall image (min scale above 1, set by the handler) returns to its min
		// scale and is shifted by its display top so it starts from its top edge; other images go
		// back to scale 1.
		if (!isVisibleToUser && m_photoViewAttacher != null) {
			if (m_bitmap != null) {
				if (m_photoViewAttacher.getMinScale() > 1.0f) {
					m_photoViewAttacher.zoomTo(m_photoViewAttacher.getMinScale(), 0f, 0f);
					if (m_photoViewAttacher.getDisplayRect() != null)
						m_photoViewAttacher.setTranslate(0f, (-m_photoViewAttacher.getDisplayRect().top));
				} else {
					m_photoViewAttacher.zoomTo(1.0f, 0f, 0f);
				}
			} else {
				m_photoViewAttacher.zoomTo(1.0f, 0f, 0f);
			}
		}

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

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		m_view = inflater.inflate(R.layout.gallery_thumbnails_windows_item, container, false);
		m_imageView = (GalleryPhotoView) m_view.findViewById(R.id.iv_item);
		m_pgBar = (ProgressBar) m_view.findViewById(R.id.pgbar_item);
		// Each click code from the photo view is wrapped in a Message and sent to dispatcherEvent.
		m_imageView.getImageCilckediblle(new GalleryPhotoView.ImageCilckediblle() {
			@Override
			public void getImageCilcked(int i) {
				Message cilckediblle = new Message();
				cilckediblle.what = i;
				dispatcherEvent(cilckediblle);
			}
		});
		return m_view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		m_asyncImageLoader = new GalleryAsyncImageLoader(getActivity());
		// A non-null return is shown at once below; on null, the callback supplies the bitmap
		// later and runs the same setup.
		m_bitmap = m_asyncImageLoader.loadNativeImage(m_path, m_point, false, new GalleryAsyncImageLoader.NativeImageible() {
			@Override
			public void onImageLoader(Bitmap bitmap, String path) {
				// The bar is hidden before the null check so that it also disappears when loading
				// fails.
				m_pgBar.setVisibility(View.GONE);
				if (bitmap != null) {
					m_bitmap = bitmap;
					m_imageView.setImageBitmap(bitmap);
					// The null check keeps a single attacher per view, because both the immediate
					// path and the callback can reach this point.
					if (m_photoViewAttacher == null) {
						m_photoViewAttacher = new GalleryPhotoViewAttacher(m_imageView);
						setListeners();
					}
					rect = m_photoViewAttacher.getDisplayRect();
					// The ratio uses integer division: 900x5000 gives 5 and qualifies, 900x4000
					// gives 4 and does not. The display rect must also be more than 20 wide.
					if (rect != null && rect.width() > 20 && bitmap.getHeight() / bitmap.getWidth() >= 5) {
						Message msg = new Message();
						msg.what = 1;
						m_handler.sendMessage(msg);
					}
				} else {
					m_imageView.setImageResource(R.drawable.gallery_image_error_fragment);
				}
			}
		});
		if (m_bitmap != null) {
			m_pgBar.setVisibility(View.GONE);
			m_imageView.setImageBitmap(m_bitmap);
			if (m_photoViewAttacher == null) {
				m_photoViewAttacher = new GalleryPhotoViewAttacher(m_imageView);
				setListeners();
			}
			rect = m_photoViewAttacher.getDisplayRect();
			if (rect != null && rect.width() > 20 && m_bitmap.getHeight() / m_bitmap.getWidth() >= 5) {
				Message msg = new Message();
				msg.what = 1;
				m_handler.sendMessage(msg);
			}
		} else {
			// A null immediate result gets this placeholder, which a later callback bitmap can
			// replace.
			m_imageView.setImageResource(R.drawable.gallery_image_error_item);
		}
	}

	@Override
	public void dispatcherEvent(Message msg) {
		switch (msg.what) {
		// Only code 666 is forwarded; all other codes from the view or the attacher are ignored.
		case 666:
			if (this.m_imageTouchStatusiblle != null) {
				this.m_imageTouchStatusiblle.getImageTouchStatus(666);
			}
			break;
		}
	}

	/**
	 * Taps on the attacher go through the same dispatcherEvent path as clicks on the view.
	 */
	private void setListeners() {
		m_photoViewAttacher.getImageCilckiblle(new GalleryPhotoViewAttacher.ImageCilckiblle() {
			@Override
			public void getImageCilck(int i) {
				Message cilckiblle = new Message();
				cilckiblle.what = i;
				dispatcherEvent(cilckiblle);
			}
		});
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		if (m_photoViewAttacher != null) {
			m_photoViewAttacher.cleanup();
			// Clearing the field makes the next onActivityCreated build a new attacher for the new
			// view.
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
	}

	/**
	 * Stops the loader's work and clears its cache. This needs m_asyncImageLoader, which is
	 * created in onActivityCreated.
	 */
	public void killThread() {
		m_asyncImageLoader.killThread();
		m_asyncImageLoader.clearCache();
	}

}
