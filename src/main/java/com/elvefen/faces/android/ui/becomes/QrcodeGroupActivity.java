/*
 * Shows the current group's name, avatar and a QR code built from the "pid" extra, and lets the
 * user share or save a larger group QR image. Each onResume reloads this data and subscribes to
 * avatar events, which onPause unsubscribes again. Both buttons first render the bitmap from
 * QRCodeUtil.createGroupQrcodeBitmap into the same file under SDCardUtil.IMAGE_PATH. Sharing sends
 * that file through an ACTION_SEND chooser; saving copies it to the external image folder under a
 * name made from the current time.
 */
package com.elvefen.faces.android.ui.becomes;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elvefen.faces.android.R;
import com.elvefen.faces.android.entity.nim.Group;
import com.elvefen.faces.android.manager.impl.UiEventCenter;
import com.elvefen.faces.android.manager.nim.GroupManager;
import com.elvefen.faces.android.system.Freepp;
import com.elvefen.faces.android.ui.base.BaseActivity;
import com.elvefen.faces.android.ui.me.QRCodeShowActivity;
import com.elvefen.faces.android.utility.FileUtil;
import com.elvefen.faces.android.utility.ImageUtil;
import com.elvefen.faces.android.utility.Print;
import com.elvefen.faces.android.utility.QRCodeUtil;
import com.elvefen.faces.android.utility.SDCardUtil;
import com.elvefen.faces.android.utility.ThemeUtils;
import com.makeramen.roundedimageview.RoundedTransformationBuilder;
import com.squareup.picasso.Transformation;

import java.io.File;
import java.io.IOException;
import java.util.Locale;

public class QrcodeGroupActivity extends BaseActivity implements View.OnClickListener, Handler.Callback {
    private String TAG = QRCodeShowActivity.class.getSimpleName();

    private ImageView mAvatar;
    private TextView mUserName;
    private TextView scanQrcode;

    /**
     * QR bitmap shown in qrCodeView; rebuilt on each onResume and released in onDestroy.
     */
    private Bitmap m_myQrcBitmap;
    Transformation transformation = new RoundedTransformationBuilder()
            .borderColor(Color.WHITE)
            .borderWidthDp(2)
            .cornerRadiusDp(12)
            .oval(false)
            .build();
    ImageView qrCodeView;
    private LinearLayout mLlScanQrcode;
    private String m_convId;
    private Group m_group;
    private RelativeLayout rlTitle;


    @SuppressLint("NewApi")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_qrcode_group);
        findView();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Closes any progress dialog still showing when the user returns to this screen.
        hideProDlg();
        // Subscribing here and unsubscribing in onPause limits avatar event delivery to the time
        // the screen is in the foreground.
        UiEventCenter.subscribe("NIM_AVATAR_TOPIC", this);
        initData();
    }

    @Override
    protected void onPause() {
        super.onPause();
        UiEventCenter.unSubscribe("NIM_AVATAR_TOPIC", this);
    }

    @Override
    public boolean handleMessage(Message msg) {
        int what = msg.what;
        return false;
    }


    public void findView() {
        rlTitle = (RelativeLayout) findViewById(R.id.layout_title);
        mAvatar = (ImageView) findViewById(R.id.iv_avatar);
        mUserName = (TextView) findViewById(R.id.prof_detail_name);
        qrCodeView = (ImageView) findViewById(R.id.iv_qrcode);
        ((LinearLayout) findViewById(R.id.ll_back)).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                QrcodeGroupActivity.this.onBackPressed();
            }

        });

        findViewById(R.id.share_my_qrc).setOnClickListener(this);

        scanQrcode = (TextView) findViewById(R.id.scan_qrcode);
        mLlScanQrcode = (LinearLayout) findViewById(R.id.ll_scan_qrcode);
        findViewById(R.id.rl_panel).setBackgroundColor(ThemeUtils.getColorByIndex());
        mLlScanQrcode.setBackgroundColor(ThemeUtils.getColorByIndex());
        mLlScanQrcode.setOnClickListener(this);
    }

    public void initData() {
        rlTitle.setBackgroundColor(ThemeUtils.getColorByIndex());
        // m_convId is both the key into the current groups map and the text encoded in the QR
        // code; if no group matches, the name and avatar are left untouched but the QR code is
        // still drawn.
        m_convId = getIntent().getStringExtra("pid");
        m_group = GroupManager.getInstance().getCurrentGroups().get(m_convId);
        if (m_group != null) {
            mUserName.setText(m_group.getGroupName());
            ImageUtil.showOrDownloadAvatar(TAG, mAvatar, m_group);
        }

        // The app logo is decoded again on each call and passed to the QR builder as its logo.
        Bitmap bitmap = BitmapFactory.decodeResource(this.getResources(), R.drawable.app_logo);
        m_myQrcBitmap = QRCodeUtil.createQRCodeWithLogo(m_convId, bitmap);
        qrCodeView.setImageBitmap(m_myQrcBitmap);

    }

    public void onClick(View v) {
        // Both actions write to this single path per group, so each tap overwrites the image from
        // the previous tap.
        String fullYcePath = SDCardUtil.IMAGE_PATH + m_convId  + "_qrcode_full.jpg";
        switch (v.getId()) {
            case R.id.share_my_qrc:
                Bitmap bitmapShare = QRCodeUtil.createGroupQrcodeBitmap(this, m_convId);
                // The save call leaves the bitmap alive, so it is recycled here once the file has
                // been written.
                ImageUtil.saveBitmapAndNoRelease(fullYcePath, bitmapShare);
                if (bitmapShare != null && !bitmapShare.isRecycled()) {
                    bitmapShare.recycle();
                }
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_SEND);
                intent.setType("image/*");
                File file = new File(fullYcePath);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    Uri contentUri = FileProvider.getUriForFile(Freepp.context, Freepp.context.getPackageName() + ".android7.fileprovider", file);
                    intent.putExtra(Intent.EXTRA_STREAM, contentUri);
                } else {
                    intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
                }
                try {
                    // The chooser has no title; if no app can receive images, the exception is
                    // only logged.
                    startActivity(Intent.createChooser(intent, null));
                } catch (ActivityNotFoundException e) {
                    Print.w(TAG, "share qrc error!", e);
                }

                break;
            case R.id.ll_scan_qrcode:
                Bitmap bitmapSave = QRCodeUtil.createGroupQrcodeBitmap(this, m_convId);
                ImageUtil.saveBitmapAndNoRelease(fullYcePath, bitmapSave);
                // 保存图片到手机指定路径
                String position = String.valueOf(System.currentTimeMillis());
                String qrcodeSavePath = SDCardUtil.EXTERNAL_ROOT_IMAGE_PATH;
                File dir = new File(qrcodeSavePath);
                // Creates the external folder and any missing parents before the copy.
                if (!dir.exists()) {
                    dir.mkdirs();
                }

                String fileName = String.format(Locale.US, "%s%s.jpg", qrcodeSavePath, position);
                try {
                    FileUtil.fileCopy(new File(fullYcePath), new File(fileName));
                } catch (IOException e) {
                    e.printStackTrace();
                    // A failed copy clears fileName, so the toast showing the saved path is
                    // skipped.
                    fileName = null;
                }
                if (!TextUtils.isEmpty(fileName)) {
                    Print.toast(fileName);
                }
                break;
            default:
                break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the QR bitmap most recently built in initData.
        ImageUtil.safeReleaseBitmap(m_myQrcBitmap);
    }
}
