/*
 * Lets the user crop a picture to a frame and saves the crop as a PNG. onCreate reads the source
 * and destination paths from the intent, decodes the source at half size, turns it upright from
 * its EXIF orientation, scales it against the screen width and shows it in a touch view tied to
 * the clip frame. On OK, the crop is cut from a screenshot of the window rather than from the
 * bitmap, written to the destination, and the result is set before finishing.
 */
package com.quarovex.freeppmobile.android.ui;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import com.quarovex.freeppmobile.android.R;
import com.quarovex.freeppmobile.android.ui.mms.widget.ImageViewTouch;
import com.quarovex.freeppmobile.android.ui.widget.ClipPictureViewAttacher;
import com.quarovex.freeppmobile.android.ui.widget.ClipView;
import com.quarovex.freeppmobile.android.utility.ImageUtil;
import com.quarovex.freeppmobile.android.utility.Print;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;

public class ClipPictureActivity extends BaseActivity {

	private Button m_clipButton;
	private Button m_cancelButton;
	private ClipView m_clipview;
	private ImageViewTouch m_imageView;
	/**
	 * Frame border thickness in pixels, trimmed from each side of the crop.
	 */
	private final int LINE_WIDTH = 4;
	private String m_srcPath;
	private String m_dstPath;
	
	/**
	 * Set on the first OK tap so further taps do not crop and save again.
	 */
	private boolean clipTag=false;
	private String TAG = getClass().getSimpleName();
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_clip_picture);
		final Intent intent = getIntent();
		if(intent != null)
		{
			m_srcPath = intent.getStringExtra("key.avatar.src.path");
			m_dstPath = intent.getStringExtra("key.avatar.dst.path");
		}
		
		// imageRotate returns null when the file cannot be decoded, and the activity then closes
		// without showing anything.
		Bitmap bitmap = imageRotate(m_srcPath);
		if (bitmap==null)
		{
			this.finish();
			Print.w(TAG, "onCreate bitmap srcPath = "+m_srcPath);
		}else
		{
			bitmap = scaleBitmap(bitmap);
			m_imageView = (ImageViewTouch) findViewById(R.id.cropimage_origin_iv);
			m_clipview = (ClipView) findViewById(R.id.clipview);
			if(bitmap.isRecycled()){
				this.finish();
                Print.w(TAG, "onCreate bitmap srcPath = "+m_srcPath);
				return ;
			}
			m_imageView.setImageBitmap(bitmap);
			
			new ClipPictureViewAttacher(m_imageView, m_clipview);
			
			
			m_clipButton = (Button) findViewById(R.id.btn_ok);
			m_clipButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if(!clipTag){
					    clipTag = true;
					    Bitmap fianBitmap = getBitmap();
					    m_imageView.setImageBitmap(fianBitmap);
					    
					    if (fianBitmap != null)
					    {
							try {
								// PNG is lossless, so the quality value 100 has no effect on the
								// output.
								fianBitmap.compress(Bitmap.CompressFormat.PNG, 100, new FileOutputStream(new File(m_dstPath)));
								Log.d("aaaa", "m_dstPath : "+m_dstPath);
							} catch (FileNotFoundException e) {
								e.printStackTrace();
							}
							setResult(RESULT_OK);
					    } 
					    else {
					        setResult(RESULT_CANCELED);
					    }
				        ClipPictureActivity.this.finish();
					}
				}
			});

			m_cancelButton = (Button) findViewById(R.id.btn_cancel);
			m_cancelButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					ClipPictureActivity.this.finish();
				}
			});

		}
	}

	private Bitmap imageRotate(String srcPath) 
	{
		BitmapFactory.Options opts = new BitmapFactory.Options();
		// Decodes every other pixel in each dimension, so a 4000x3000 photo loads as 2000x1500, a
		// quarter of the memory.
		opts.inSampleSize = 2;
		Bitmap bitmap = BitmapFactory.decodeFile(srcPath, opts);
		Bitmap target = null;
		if (bitmap != null&&!bitmap.isRecycled()) 
		{
			int degree = ImageUtil.getExifOrientation(srcPath);
			Matrix m = new Matrix();
			
			if (degree != 0) {
				// Rotates about the image centre, and createBitmap sizes the output to the rotated
				// bounds, so width and height swap for 90 or 270.
				m.setRotate(degree, ((float) bitmap.getWidth()) / 2,
						((float) bitmap.getHeight()) / 2);
			}
			target = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(),
					bitmap.getHeight(), m, true);
			// createBitmap can return the source itself when no transform applies, so the source
			// is freed only when a new bitmap was made.
			if (target != bitmap) {
				ImageUtil.safeReleaseBitmap(bitmap);
			}
		}
		return target;
	}
	
	
	
	private Bitmap scaleBitmap(Bitmap srcBitmap){
		
		Bitmap dstBitmap;
		DisplayMetrics dm = new DisplayMetrics();
		dm = getResources().getDisplayMetrics();
		int bitmapWidth = srcBitmap.getWidth();
		int bitmapHeight = srcBitmap.getHeight();
		
		int screenWidth = dm.widthPixels;
		int heightPixels = dm.heightPixels;
		
		// Landscape images go through the height-based zoom and the rest through the width-based
		// one, both given the screen width.
		if(bitmapWidth > bitmapHeight ){
			dstBitmap  = ImageUtil.zoomImageWithHeight(srcBitmap, screenWidth);
		}else{
			dstBitmap  = ImageUtil.zoomImageWithWidth(srcBitmap, screenWidth);
		}
		return dstBitmap;
		
	}
	
	// Crops the area inside the clip frame out of a screenshot of the window
	private Bitmap getBitmap() {
		// Must run first because the crop's top offset below uses statusBarHeight, which this call
		// fills in.
		getBarHeight();
		Bitmap screenShoot = takeScreenShot();
		int width = m_clipview.getWidth();
		int height = m_clipview.getHeight();
		// Screenshot coordinates include the status bar, so the top is shifted by it. Example: a
		// 1080x1500 clip view with shadow height 300 and status bar 60 gives x 4, y 364, width
		// 1072 and height 892.
		Bitmap finalBitmap = Bitmap.createBitmap(screenShoot,
				(int) LINE_WIDTH ,
				(int) (m_clipview.getShadowHeight() + statusBarHeight+ LINE_WIDTH),
				width - 2 * LINE_WIDTH,
				height - m_clipview.getShadowHeight() * 2   - LINE_WIDTH * 2);
		return finalBitmap;
	}

	int statusBarHeight = 0;
	int titleBarHeight = 0;
	private void getBarHeight() {
		Rect frame = new Rect();
		getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
		statusBarHeight = frame.top;
		int contenttop = getWindow().findViewById(android.R.id.content)
				.getTop();
		titleBarHeight = contenttop - statusBarHeight;
	}

	private Bitmap takeScreenShot() {
		View view = getWindow().getDecorView();
		// The drawing cache holds the decor view's current rendering as a bitmap, which is why the
		// crop is taken from it.
		view.setDrawingCacheEnabled(true);
		view.buildDrawingCache();
		return view.getDrawingCache();
	}
	
}
