/*
 * Decodes the file named by the "images" extra at full size straight into the image view and keeps
 * the path in m_image for the send click. Both buttons share onClick. Send builds a one-element
 * image list in a CameraSdkParameterInfo and returns it with the plain path; any other click
 * cancels; every click ends in finish.
 */
package com.elvefen.faces.android.ui.mms;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.elvefen.faces.android.R;
import com.elvefen.faces.android.ui.base.BaseActivity;
import com.muzhi.camerasdk.model.CameraSdkParameterInfo;

import java.util.ArrayList;

/**
 * Shows a picked or taken picture ("images", the file path; "from": 1 album, 2 camera) before it is sent.
 * Send returns the path as "images" and in "extra_camerasdk_parameter"; back returns no data.
 */
public class ConfirmImageActivity extends BaseActivity implements View.OnClickListener {
    private String m_image;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.confirm_image_activity);
        // If the file cannot be decoded, decodeFile returns null and the view shows nothing, but
        // send still returns the path.
        m_image = getIntent().getStringExtra("images");
        ((ImageView) findViewById(R.id.iv_confirm_image)).setImageBitmap(BitmapFactory.decodeFile(m_image));
        findViewById(R.id.btn_confirm_send).setOnClickListener(this);
        findViewById(R.id.btn_confirm_cancel).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_confirm_send) {
            // The path is returned twice, as a plain string and inside a single-entry list, so
            // callers reading either extra get the same picture.
            CameraSdkParameterInfo info = new CameraSdkParameterInfo();
            ArrayList<String> images = new ArrayList<String>();
            images.add(m_image);
            info.setImage_list(images);
            Intent data = new Intent();
            data.putExtra("images", m_image);
            data.putExtra("extra_camerasdk_parameter", info);
            setResult(RESULT_OK, data);
        } else {
            // Every view other than the send button lands here, the cancel button included.
            setResult(RESULT_CANCELED);
        }
        finish();
    }
}
