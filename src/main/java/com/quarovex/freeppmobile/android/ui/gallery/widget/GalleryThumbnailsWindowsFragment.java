/*
 * Shows a single gallery image that can be zoomed, loaded from a path given to newInstance, and
 * hides a progress bar once the bitmap is ready. Screen size and path travel through the fragment
 * arguments into onCreate, and onActivityCreated then loads the bitmap either synchronously or
 * through a loader callback. Either way the image is shown, a GalleryPhotoViewAttacher is created,
 * and a tall image is handed to m_handler for width fitting. Clicks from both the view and the
 * attacher go to dispatcherEvent, which tells an optional ImageTouchStatusiblle about code 666.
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

public class GalleryThumbnailsWindowsFragment extends BaseFragment implements View.OnClickListener {

	private GalleryPhotoView m_imageView;
	private GalleryPhotoViewAttacher m_photoViewAttacher;
	/**
	 * Target size for the loader, built from the screen width and height in the arguments.
	 */
	private Point m_point;
	private GalleryAsyncImageLoader m_asyncImageLoader;
	private Bitmap m_bitmap;
	/**
	 * Replaced by the attacher's display rect after a bitmap is set; the handler fits the image to
	 * the screen from this width.
	 */
	private RectF rect;
	private int m_screenWidth;
	private int m_screenHeight;
	private String m_path;
	private View m_view;
	private ProgressBar m_pgBar;
	/**
	 * Optional receiver for touch code 666; with none registered, taps are ignored.
	 */
	private ImageTouchStatusiblle m_imageTouchStatusiblle;

	private Handler m_handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// Posted only for bitmaps at least five times taller than wide. Example: screen 720
			// and rect width 144 give widthScale 5, so the image zooms to 5 with bounds min 5, mid
			// 7, max 9.
			case 1:
				float widthScale = (float) m_screenWidth / rect.width();
				if (rect != null) {
					m_photoViewAttacher.zoomTo(widthScale, 0f, 0f);
					m_photoViewAttacher.setMaxScale(4f + widthScale);
					m_photoViewAttacher.setMidScale(2f + widthScale);
					m_photoViewAttacher.setMinScale(widthScale);
				}
				break;
			}
		}
	};

	public GalleryThumbnailsWindowsFragment() {
	}

	/**
	 * Missing config values fall back to 0. Keeping them in the arguments lets onCreate read them
	 * back when the fragment is rebuilt.
	 */
	public static GalleryThumbnailsWindowsFragment newInstance(String path) {
		GalleryThumbnailsWindowsFragment f = new GalleryThumbnailsWindowsFragment();
		Bundle args = new Bundle();
		args.putInt("KEY_SCREEN_WITH", Freepp.getCommonConfig().getInt("key.screen.whit", 0));
		args.putInt("KEY_SCREEN_HEIGHT", Freepp.getCommonConfig().getInt("key.screen.height", 0));
		args.putString("PATH", path);
		f.setArguments(args);
		return f;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		m_screenWidth = getArguments().getInt("KEY_SCREEN_WITH");
		m_screenHeight = getArguments().getInt("KEY_SCREEN_HEIGHT");
		m_path = getArguments().getString("PATH");
		m_point = new Point(m_screenWidth, m_screenHeight);
		// An empty rect stands until a bitmap replaces it with the real display rect.
		rect = new RectF();

	}

	public void getImageTouchStatusiblle(ImageTouchStatusiblle imageTouchStatusiblle) {
		this.m_imageTouchStatusiblle = imageTouchStatusiblle;
	}

	public static interface ImageTouchStatusiblle {
		public void getImageTouchStatus(int i);
	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		// Each time the page is hidden its zoom is reset. A tall image whose min scale is above 1
		// returns to that scale and is shifted by its display top so it starts from the top;
		// others return to 1.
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
				// When no bitmap is present, whether the load failed or is still pending, the
				// scale just goes back to 1.
				m_photoViewAttacher.zoomTo(1.0f, 0f, 0f);
			}
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		m_view = inflater.inflate(R.layout.gallery_thumbnails_windows_item, container, false);
		m_imageView = (GalleryPhotoView) m_view.findViewById(R.id.iv_item);
		m_pgBar = (ProgressBar) m_view.findViewById(R.id.pgbar_item);
		// The click code from the photo view becomes Message.what and is passed to
		// dispatcherEvent.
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
		super.onCreate(savedInstanceState);
		m_asyncImageLoader = new GalleryAsyncImageLoader(getActivity());
		// Any returned bitmap is used immediately below; otherwise the callback delivers it later
		// and repeats the same setup.
		m_bitmap = m_asyncImageLoader.loadNativeImage(m_path, m_point, false, new GalleryAsyncImageLoader.NativeImageible() {
			@Override
			public void onImageLoader(Bitmap bitmap, String path) {
				// Hiding the bar first means it also goes away when the load fails.
				m_pgBar.setVisibility(View.GONE);
				if (bitmap != null) {
					m_bitmap = bitmap;
					m_imageView.setImageBitmap(bitmap);
					// Both the immediate path and the callback can get here, so the check prevents
					// a second attacher on the same view.
					if (m_photoViewAttacher == null) {
						m_photoViewAttacher = new GalleryPhotoViewAttacher(m_imageView);
						setListeners();
					}
					rect = m_photoViewAttacher.getDisplayRect();
					// The height/width ratio is computed with integer division: 1000x5200 gives 5
					// and qualifies, while 1000x4900 gives 4. A display rect no wider than 20 also
					// skips the rescale.
					if (rect != null && rect.width() > 20 && bitmap.getHeight() / bitmap.getWidth() >= 5) {
						Message msg = new Message();
						msg.what = 1;
						m_handler.sendMessage(msg);
					}
				} else {
					// A failed callback load shows the fragment error image, while a null direct
					// result shows the item error image.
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
			m_imageView.setImageResource(R.drawable.gallery_image_error_item);
		}
	}

	/**
	 * Tap codes from the attacher go to dispatcherEvent, the same as clicks on the view.
	 */
	private void setListeners() {
		m_photoViewAttacher.getImageCilckiblle(new com.quarovex.freeppmobile.android.ui.gallery.widget.GalleryPhotoViewAttacher.ImageCilckiblle() {
			@Override
			public void getImageCilck(int i) {
				Message cilckiblle = new Message();
				cilckiblle.what = i;
				dispatcherEvent(cilckiblle);
			}
		});
	}

	@Override
	public void dispatcherEvent(Message msg) {
		// Only 666 reaches the listener; every other code is dropped.
		switch (msg.what) {
		case 666:
			if (this.m_imageTouchStatusiblle != null) {
				this.m_imageTouchStatusiblle.getImageTouchStatus(666);
			}
			break;
		}
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		if (m_photoViewAttacher != null) {
			// Setting the field to null lets a recreated view get its own attacher in
			// onActivityCreated.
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
	}

	/**
	 * Ends the loader's work and empties its cache. m_asyncImageLoader must already exist from
	 * onActivityCreated.
	 */
	public void killThread() {
		m_asyncImageLoader.killThread();
		m_asyncImageLoader.clearCache();
	}

}
