/*
 * Shows one image full screen: the path in the "image_path" extra is loaded with Picasso into the
 * single ImageView, over the network or from a local file, and tapping the image closes the
 * screen.
 */
package com.elvefen.faces.android.ui.mms.mass;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import com.elvefen.faces.android.R;
import com.elvefen.faces.android.system.Freepp;
import com.squareup.picasso.Picasso;

import java.io.File;

public class MassImageActivity extends Activity {

	private ImageView mIvMass;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_mass_image);

		mIvMass = (ImageView) findViewById(R.id.iv);

		String filePath = getIntent().getStringExtra("image_path");
		// With no path, nothing is loaded and no tap listener is set.
		if (TextUtils.isEmpty(filePath)) {
			return;
		}

		// A path containing "http" anywhere, not only as a prefix, takes the URL route.
		if (filePath.contains("http")) {
			Picasso.with(Freepp.context).load(filePath).placeholder(R.drawable.message_detail_ico_picture).error(R.drawable.message_detail_ico_picture).into(mIvMass);

		} else {
			Picasso.with(Freepp.context).load(new File(filePath)).placeholder(R.drawable.message_detail_ico_picture).error(R.drawable.message_detail_ico_picture).into(mIvMass);
		}

		mIvMass.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

	}
}
