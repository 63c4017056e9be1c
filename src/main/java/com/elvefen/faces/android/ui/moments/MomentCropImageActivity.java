/*
 * Lets the user rotate an image in 90-degree steps and crop it at a 16:9 ratio. The image comes
 * from the IMAGE_URI string extra, is resolved to a file and is loaded resized against the screen
 * size. On confirm, the cropped bitmap goes into the static Freepp.cropped field. The activity
 * then finishes with RESULT_OK and an empty intent, so the caller reads the result from that field
 * and not from the intent. The static rotateBitmap helper applies one of eight orientation codes
 * to a bitmap.
 */
package com.elvefen.faces.android.ui.moments;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import com.elvefen.faces.android.R;
import com.elvefen.faces.android.system.Freepp;
import com.elvefen.faces.android.ui.widget.CropImageView;
import com.elvefen.faces.android.utility.FileChooser;
import com.elvefen.faces.android.utility.ImageUtil;
import com.elvefen.faces.android.utility.ScreenUtil;

import java.io.File;

/**
 * Shows the image given by the intent, so the user can rotate it and crop it
 * to a 16:9 area.
 *
 */
public class MomentCropImageActivity extends Activity {
    private CropImageView mCropImageView;
    private ImageView ivLeft;
    private ImageView ivRight;
    private Button mBtnOk;

    private Button mBtnBack;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_crop_image);
        initView();
    }

    private void initView() {
        //退出
        mBtnBack = (Button) findViewById(R.id.btn_back);
        mBtnBack.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        mBtnOk = (Button) findViewById(R.id.btn_ok);
        mBtnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The result is handed over through a shared static field; the returned intent
                // carries no data.
                Freepp.cropped = mCropImageView.getRectCroppedBitmap();
                Intent intent = new Intent();
                setResult(RESULT_OK, intent);
                finish();
            }
        });
        // The rotate listeners read mCropImageView only when clicked, after it is assigned below.
        ivLeft = (ImageView)findViewById(R.id.iv_left);
        ivLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mCropImageView.rotateImage(CropImageView.RotateDegrees.ROTATE_90D);
            }
        });

        ivRight = (ImageView)findViewById(R.id.iv_right);
        ivRight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mCropImageView.rotateImage(CropImageView.RotateDegrees.ROTATE_M90D);
            }
        });
        mCropImageView = (CropImageView) findViewById(R.id.iv_crop_image);


        // The caller must supply IMAGE_URI, and it must resolve to a file, because that file's
        // path is read directly.
        Uri uri = Uri.parse(getIntent().getStringExtra("IMAGE_URI"));
        File file = FileChooser.getFileFromUri(this, uri);

        String path = file.getPath();
        int width = ScreenUtil.getInstance().getWidth();
        int height = ScreenUtil.getInstance().getHeight();
        // Loads the image against the screen's width and height instead of at its stored size.
        Bitmap capturedImage = ImageUtil.resizeBitmap(path, width, height);
        mCropImageView.setImageBitmap(capturedImage);


        mCropImageView.setCropMode(CropImageView.CropMode.RATIO_16_9);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Returns the bitmap transformed for an orientation code. Code 1 and unknown codes return the
     * input unchanged. 2 mirrors it, 3 turns it 180 degrees, and 6 and 8 turn it 90 degrees one
     * way or the other. 4, 5 and 7 add a mirror to a 180, 90 or -90 degree turn.
     */
    public static Bitmap rotateBitmap(Bitmap bitmap, int orientation) {
        Matrix matrix = new Matrix();
        switch (orientation) {
            case 1:
                return bitmap;
            case 2:
                matrix.setScale(-1, 1);
                break;
            case 3:
                matrix.setRotate(180);
                break;
            case 4:
                matrix.setRotate(180);
                matrix.postScale(-1, 1);
                break;
            case 5:
                matrix.setRotate(90);
                matrix.postScale(-1, 1);
                break;
            case 6:
                matrix.setRotate(90);
                break;
            case 7:
                matrix.setRotate(-90);
                matrix.postScale(-1, 1);
                break;
            case 8:
                matrix.setRotate(-90);
                break;
            default:
                return bitmap;
        }
        try {
            Bitmap bmRotated = Bitmap.createBitmap(bitmap, 0, 0,
                    bitmap.getWidth(), bitmap.getHeight(), matrix, true);
            // On success the input is recycled and must not be used again; on OutOfMemoryError the
            // input is kept and null is returned.
            bitmap.recycle();
            return bmRotated;
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
            return null;
        }
    }
}
