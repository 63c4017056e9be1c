/*
 * Reads the picture in two passes, bounds first and then a power-of-two downsampled decode, so a
 * large photo is held at roughly MAX_SIDE pixels on its longer side. The decoded bitmap stays in
 * mBitmap between onCreate and the OK click. That click cuts the centred square from it and hands
 * it back through the static Freepp.cropped field, not the result intent, so the caller must read
 * that field after RESULT_OK.
 */
package com.elvefen.faces.android.ui.me;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import com.elvefen.faces.android.R;
import com.elvefen.faces.android.system.Freepp;
import com.elvefen.faces.android.ui.base.BaseActivity;
import com.elvefen.faces.android.utility.Print;

import java.io.IOException;
import java.io.InputStream;

/**
 * Crops a picture to the square avatar frame. The picture comes as the "IMAGE_URI" string extra;
 * on OK the centred square of it is left in {@link Freepp#cropped} and the result is RESULT_OK with
 * an (empty) intent, on cancel or an unreadable picture RESULT_CANCELED.
 */
public class MeCropImageActivity extends BaseActivity {

	private static final String TAG = MeCropImageActivity.class.getSimpleName();

	/** Pictures are decoded down to about this size on their longer side. */
	private static final int MAX_SIDE = 1024;

	private Bitmap mBitmap;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_me_crop_image);

		String uri = getIntent().getStringExtra("IMAGE_URI");
		// A missing extra and an unreadable stream both leave mBitmap null and end the activity at
		// once, before any button listener is set.
		mBitmap = uri == null ? null : decode(Uri.parse(uri));
		if (mBitmap == null) {
			Print.w(TAG, "cannot read " + uri);
			setResult(RESULT_CANCELED);
			finish();
			return;
		}
		((ImageView) findViewById(R.id.cropimage_origin_iv)).setImageBitmap(mBitmap);

		((Button) findViewById(R.id.btn_ok)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The side is the shorter edge and the offsets centre it. For 800x600 the side is
				// 600, x is (800-600)/2 = 100 and y is 0.
				int side = Math.min(mBitmap.getWidth(), mBitmap.getHeight());
				Freepp.cropped = Bitmap.createBitmap(mBitmap, (mBitmap.getWidth() - side) / 2,
						(mBitmap.getHeight() - side) / 2, side, side);
				setResult(RESULT_OK, new Intent());
				finish();
			}
		});
		((Button) findViewById(R.id.btn_cancel)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setResult(RESULT_CANCELED);
				finish();
			}
		});
	}

	private Bitmap decode(Uri uri) {
		try {
			BitmapFactory.Options opts = new BitmapFactory.Options();
			opts.inJustDecodeBounds = true;
			InputStream in = getContentResolver().openInputStream(uri);
			BitmapFactory.decodeStream(in, null, opts);
			in.close();
			int sample = 1;
			// Doubles the sample until the longer side fits. For 4000x3000: 4000/1 = 4000, 4000/2
			// = 2000, 4000/4 = 1000, so the sample is 4 and the result is about 1000x750.
			while (Math.max(opts.outWidth, opts.outHeight) / sample > MAX_SIDE) {
				sample *= 2;
			}
			// A fresh Options object drops inJustDecodeBounds so this pass decodes pixels. The
			// stream is reopened because the first pass consumed it.
			opts = new BitmapFactory.Options();
			opts.inSampleSize = sample;
			in = getContentResolver().openInputStream(uri);
			Bitmap bitmap = BitmapFactory.decodeStream(in, null, opts);
			in.close();
			return bitmap;
		} catch (IOException | SecurityException e) {
			Print.w(TAG, "decode", e);
			return null;
		}
	}
}
