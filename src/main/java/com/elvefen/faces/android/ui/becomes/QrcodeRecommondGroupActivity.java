/*
 * Shows a group's name, avatar and a QR code built from the "gtid" intent extra with the app logo,
 * and lets the user share a rendered card image or save a copy of it to external storage. Views
 * and click listeners are bound once in onCreate, while onResume re-reads the intent extras and
 * rebuilds the QR code each time the screen comes back. onClick renders the card, writes it to a
 * path under IMAGE_PATH keyed by the group id, then either sends that file through a chooser or
 * copies it to a file named by the current time. The on-screen QR bitmap is held in a field and
 * released in onDestroy.
 */
package com.elvefen.faces.android.ui.becomes;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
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
import com.elvefen.faces.android.manager.impl.UiEventCenter;
import com.elvefen.faces.android.system.Freepp;
import com.elvefen.faces.android.ui.base.BaseActivity;
import com.elvefen.faces.android.ui.me.QRCodeShowActivity;
import com.elvefen.faces.android.utility.FileUtil;
import com.elvefen.faces.android.utility.ImageUtil;
import com.elvefen.faces.android.utility.Print;
import com.elvefen.faces.android.utility.QRCodeUtil;
import com.elvefen.faces.android.utility.SDCardUtil;
import com.elvefen.faces.android.utility.ThemeUtils;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.IOException;
import java.util.Locale;

/**
 * As a Handler.Callback, handleMessage returns false, so it never consumes a message and leaves it
 * to any further handling.
 */
public class QrcodeRecommondGroupActivity extends BaseActivity implements View.OnClickListener, Handler.Callback {
    private String m_convId;
    private String name;
    private String auatar;
    private LinearLayout mLlScanQrcode;
    private String TAG = QRCodeShowActivity.class.getSimpleName();
    private RelativeLayout rlTitle;
    ImageView qrCodeView;
    private ImageView mAvatar;
    private TextView mUserName;
    private TextView scanQrcode;

    /**
     * Replaced on every initData call and released only in onDestroy.
     */
    private Bitmap m_myQrcBitmap;

    @Override
    @SuppressLint("NewApi")
    public void onCreate(Bundle savedInstanceState) {
        // The layout has to be set before findView runs, because findView looks up every view by
        // id in it.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_qrcode_recommond_group);
        findView();
    }

    @Override
    protected void onResume() {
        super.onResume();
        hideProDlg();
        // Paired with the unsubscribe in onPause, so this screen gets events on the topic only
        // while it is in the foreground.
        UiEventCenter.subscribe("NIM_AVATAR_TOPIC", this);
        // Because this runs on every resume, the extras are read again and the QR bitmap is
        // rebuilt each time the screen returns.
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

    /**
     * 加载界面
     */
    public void findView() {

        rlTitle = (RelativeLayout) this.findViewById(R.id.layout_title);
        mAvatar = (ImageView) findViewById(R.id.iv_avatar);
        mUserName = (TextView) findViewById(R.id.prof_detail_name);
        qrCodeView = (ImageView) findViewById(R.id.iv_qrcode);
        findViewById(R.id.ll_back).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                QrcodeRecommondGroupActivity.this.onBackPressed();
            }
        });

        // Both the share button and the scan/save panel route to onClick below, which tells them
        // apart by view id.
        findViewById(R.id.share_my_qrc).setOnClickListener(this);
        scanQrcode = (TextView) findViewById(R.id.scan_qrcode);
        mLlScanQrcode = (LinearLayout) findViewById(R.id.ll_scan_qrcode);


        //设置背景色
        findViewById(R.id.rl_panel).setBackgroundColor(ThemeUtils.getColorByIndex());
        // The panel and the save button get the theme colour once at creation, while the title bar
        // is recoloured in initData on every resume.
        mLlScanQrcode.setBackgroundColor(ThemeUtils.getColorByIndex());

        mLlScanQrcode.setOnClickListener(this);
    }

    /**
     * 加载数据
     */
    public void initData() {
        rlTitle.setBackgroundColor(ThemeUtils.getColorByIndex());
        // The "gtid" value is both the QR payload and the key in the card's file name used by
        // onClick.
        m_convId = getIntent().getStringExtra("gtid");
        name = getIntent().getStringExtra("name");
        auatar = getIntent().getStringExtra("auatar");
        mUserName.setText(name);
        // A null or empty avatar URL loads the default group drawable directly, and a URL that
        // fails to load falls back to the same drawable through error().
        if (!TextUtils.isEmpty(auatar)) {
            Picasso.with(QrcodeRecommondGroupActivity.this).load(auatar)
                    .transform(new ImageUtil.CircleTransform())
                    .error(R.drawable.message_list_avatar_recommendation_group_default)
                    .into(mAvatar);
        } else {
            Picasso.with(QrcodeRecommondGroupActivity.this).load(R.drawable.message_list_avatar_recommendation_group_default).into(mAvatar);
        }

        Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.app_logo);
        // The decoded app logo is handed to the QR builder together with the group id.
        m_myQrcBitmap = QRCodeUtil.createQRCodeWithLogo(m_convId, bitmap);
        qrCodeView.setImageBitmap(m_myQrcBitmap);

    }

    @Override
    public void onClick(View v) {
        // Both branches write to this same path, so group "g1" always gives IMAGE_PATH +
        // "g1_qrcode_full.jpg" and each click overwrites it.
        String strPath = SDCardUtil.IMAGE_PATH + m_convId + "_qrcode_full.jpg";
        switch (v.getId()) {
            case R.id.share_my_qrc:
                Bitmap bitmap = QRCodeUtil.createGroupQrcodeRecommondBitmap(QrcodeRecommondGroupActivity.this, m_convId, name, auatar);
                // Only the saved file is shared, so after writing it the card bitmap is recycled
                // here.
                ImageUtil.saveBitmapAndNoRelease(strPath, bitmap);
                if (bitmap != null && !bitmap.isRecycled()) {
                    bitmap.recycle();
                    bitmap = null;
                }
                Intent intent = new Intent();
                intent.setAction("android.intent.action.SEND");
                intent.setType("image/*");
                File file = new File(strPath);
                if (Build.VERSION.SDK_INT >= 24) {
                    intent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(
                            Freepp.context,
                            Freepp.context.getPackageName() + ".android7.fileprovider", file));
                } else {
                    intent.putExtra(Intent.EXTRA_STREAM, (Uri.fromFile(file)));
                }
                try {
                    // The chooser has no title, and if no app can receive the image the exception
                    // is only logged.
                    startActivity(Intent.createChooser(intent, null));
                } catch (ActivityNotFoundException e) {
                    Print.w(TAG, "share qrc error!", e);
                }
                break;
            case R.id.ll_scan_qrcode:
                Bitmap b = QRCodeUtil.createGroupQrcodeRecommondBitmap(QrcodeRecommondGroupActivity.this, m_convId, name, auatar);
                ImageUtil.saveBitmapAndNoRelease(strPath, b);
                // The current time in milliseconds becomes the file name, so a time of 123456
                // gives EXTERNAL_ROOT_IMAGE_PATH + "123456.jpg".
                String savePath = String.valueOf(System.currentTimeMillis());
                String path = SDCardUtil.EXTERNAL_ROOT_IMAGE_PATH;
                File f = new File(path);
                // The directory chain is created when it is absent so the copy has somewhere to
                // go.
                if (!f.exists()) {
                    f.mkdirs();
                }
                // The path and name are joined with no separator, so EXTERNAL_ROOT_IMAGE_PATH must
                // already end with one.
                String fileName = String.format(Locale.US, "%s%s.jpg", path, savePath);
                try {
                    FileUtil.fileCopy(new File(strPath), new File(fileName));
                } catch (IOException e) {
                    e.printStackTrace();
                    // Clearing the name on a failed copy suppresses the toast, so the saved path
                    // is shown only after a successful copy.
                    fileName = null;
                }
                if (!TextUtils.isEmpty(fileName)) {
                    Print.toast(fileName);
                }
                break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        ImageUtil.safeReleaseBitmap(m_myQrcBitmap);
    }
}
