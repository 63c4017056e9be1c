/*
 * Shows one gallery image full-screen with pinch zoom. onCreate reads the screen size and path
 * from the arguments, and onActivityCreated asks GalleryAsyncImageLoader for a bitmap; once a
 * bitmap is available, a GalleryPhotoViewAttacher is attached to the GalleryPhotoView. Images at
 * least five times taller than wide post a message to m_handler, which scales them to the screen
 * width and raises the zoom limits to match. Taps from the view and the attacher both go through
 * dispatcherEvent to the registered ImageTouchStatusiblle. Hiding resets zoom, onDestroyView
 * releases the attacher and onDestroy stops the loader.
 */
package com.elvefen.faces.android.ui.gallery.widget;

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

import com.elvefen.faces.android.R;
import com.elvefen.faces.android.system.Freepp;
import com.elvefen.faces.android.ui.base.BaseFragment;
import com.elvefen.faces.android.utility.GalleryAsyncImageLoader;

public class GalleryThumbnailsWindowsEditFragment extends BaseFragment implements View.OnClickListener {
	
	private View 							m_view;
	private GalleryPhotoView 				m_imageView;
	private ProgressBar 					m_pgBar;
	private String							m_path;
	private GalleryAsyncImageLoader 		m_asyncImageLoader;
	private GalleryPhotoViewAttacher		m_photoViewAttacher;
	private Bitmap							m_bitmap;
	private int								m_screenWidth;
	private int 							m_screenHeight;
	private Point							m_point;
	private RectF rect;
	
	
	/**
	 * Receives TAP notifications from dispatcherEvent; it is null until getImageTouchStatusiblle
	 * is called, and taps before then are dropped.
	 */
	private ImageTouchStatusiblle			m_imageTouchStatusiblle;
	/**
	 * 是否单击图片
	 */
	public void getImageTouchStatusiblle(ImageTouchStatusiblle imageSingle){
		m_imageTouchStatusiblle = imageSingle;
	}
	
	
	/**
	 * to override this method to support auto adjust size
	 */
	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);

		// Only the hide transition does work, resetting zoom so the page reopens unzoomed; a long
		// image whose min scale m_handler raised above 1 returns to that min scale instead of 1.
		if (!isVisibleToUser) {
			if (m_photoViewAttacher != null) {
				if (m_bitmap != null)
				{
					float minScale = m_photoViewAttacher.getMinScale();
					if (minScale > 1) {
						m_photoViewAttacher.zoomTo(minScale, 0, 0);
						if (m_photoViewAttacher.getDisplayRect() != null) {
							// Passes the negated top of the display rect, so a rect whose top is
							// -300 gives setTranslate(0, 300).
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

	
	public static GalleryThumbnailsWindowsEditFragment newInstance(final String path) {
		final GalleryThumbnailsWindowsEditFragment f = new GalleryThumbnailsWindowsEditFragment();
		
		final Bundle args = new Bundle();
		// The screen size is read from the shared config when the fragment is built, and a missing
		// entry gives 0; these keys must match the ones read in onCreate.
		args.putInt("KEY_SCREEN_WITH", Freepp.getCommonConfig().getInt("key.screen.whit",0));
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
		rect = new RectF();
		
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		m_view = inflater.inflate(R.layout.gallery_thumbnails_windows_item, container, false);
		m_imageView = (GalleryPhotoView) m_view.findViewById(R.id.iv_item);
		m_pgBar = (ProgressBar) m_view.findViewById(R.id.pgbar_item);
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
		// A non-null return is handled right away below, and the callback handles a bitmap
		// delivered later; both paths share m_bitmap, the attacher and the long-image check.
		m_bitmap = m_asyncImageLoader.loadNativeImage(m_path, m_point, false, new GalleryAsyncImageLoader.NativeImageible() {

			@Override
			public void onImageLoader(Bitmap bitmap, String url) {
				m_pgBar.setVisibility(View.GONE);
				if (bitmap != null) {
					m_bitmap = bitmap;
					m_imageView.setImageBitmap(bitmap);
					if (m_photoViewAttacher == null) {
						m_photoViewAttacher = new GalleryPhotoViewAttacher(m_imageView);
						setListeners();
					}
					
					rect = m_photoViewAttacher.getDisplayRect();
					// A rect width of 0 would make the scale in m_handler infinite, so near-empty
					// rects are skipped. The ratio uses integer division: 1000 by 4999 gives 4 and
					// stays normal, while 1000 by 5000 gives 5 and counts as long.
					if (rect != null && rect.width() > 20) {
						if (bitmap.getHeight()/bitmap.getWidth() >= 5) {   //长图则显示左侧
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
			m_imageView.setImageBitmap(m_bitmap);
			if (m_photoViewAttacher == null) {
				m_photoViewAttacher = new GalleryPhotoViewAttacher(m_imageView);
				setListeners();
			}
			
			rect = m_photoViewAttacher.getDisplayRect();
			if (rect != null && rect.width() > 20) {
				if (m_bitmap.getHeight()/m_bitmap.getWidth() >= 5) {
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

	/**
	 * The no-argument Handler constructor binds it to the Looper of the thread that builds the
	 * fragment.
	 */
	private Handler m_handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 1 && rect != null) {
				// An int divided by a float gives a float ratio: a screen of 1080 and a rect width
				// of 216 give 5.0, so min 5, mid 7 and max 9.
				final float value = m_screenWidth/rect.width();
				m_photoViewAttacher.zoomTo(value, 0, 0);
				m_photoViewAttacher.setMaxScale(value + 4.0f);
				m_photoViewAttacher.setMidScale(value + 2.0f);
				m_photoViewAttacher.setMinScale(value);
			}
		}
	};
	

	@Override
	public void dispatcherEvent(Message msg) {
		// Only TAP is forwarded; any other code from the view or the attacher is ignored.
		if (msg.what == GalleryPhotoView.TAP) {
			if (m_imageTouchStatusiblle != null) {
				m_imageTouchStatusiblle.getImageTouchStatus(GalleryPhotoView.TAP);
			}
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
	}
	
	/**
	 * 退出时清空内存
	 */
	public void killThread() {
		// Uses the loader built in onActivityCreated, so that step must have run before onDestroy.
		m_asyncImageLoader.killThread();
		m_asyncImageLoader.clearCache();
	}
	
	
	public interface ImageTouchStatusiblle{
		public void getImageTouchStatus(int what);
	}
}
