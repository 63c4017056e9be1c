/*
 * Displays the current profile's avatar, name and a QR code with the app logo, and lets the user
 * share a QR image through the system chooser or open CaptureActivity once camera permission is
 * held. initData runs on every onResume: it reads the current profile from NIMProfileManager and
 * regenerates m_myQrcBitmap, which is released in onDestroy. The activity listens on
 * "NIM_AVATAR_TOPIC" only between onResume and onPause. When a download-avatar message for the
 * current pid arrives, the avatar is reloaded through Picasso 300 ms later. Camera permission
 * requests and their results are matched by the request code 555.
 */
package com.elvefen.faces.android.ui.me;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.StrictMode;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elvefen.faces.android.R;
import com.elvefen.faces.android.entity.nim.BaseProfile;
import com.elvefen.faces.android.entity.nim.MyProfile;
import com.elvefen.faces.android.manager.impl.UiEventCenter;
import com.elvefen.faces.android.manager.message.nim.FilePushMessage;
import com.elvefen.faces.android.manager.nim.NIMProfileManager;
import com.elvefen.faces.android.system.Freepp;
import com.elvefen.faces.android.ui.base.BaseActivity;
import com.elvefen.faces.android.utility.ImageUtil;
import com.elvefen.faces.android.utility.PermissionUtil;
import com.elvefen.faces.android.utility.Print;
import com.elvefen.faces.android.utility.QRCodeUtil;
import com.elvefen.faces.android.utility.SDCardUtil;
import com.elvefen.faces.android.utility.ThemeUtils;
import com.elvefen.faces.android.utility.Util;
import com.makeramen.roundedimageview.RoundedTransformationBuilder;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Transformation;

import java.io.File;
import java.util.List;

import zl.view.activity.CaptureActivity;

public class QRCodeShowActivity extends BaseActivity implements View.OnClickListener ,Handler.Callback {

    ImageView qrCodeView;
    Transformation transformation;
    private TextView scanQrcode;
    private Bitmap m_myQrcBitmap;
    private RelativeLayout rlTitle;
    private ImageView mAvatar;
	private TextView mUserName;
    private LinearLayout mLlScanQrcode;
    /**
     * The same code is passed to requestPermissions and compared in onRequestPermissionsResult, so
     * the two must stay equal.
     */
    private final int READ_PERMISSION_FROM_CAMERA = 555;

    private String TAG = QRCodeShowActivity.class.getSimpleName();

    {
        transformation = new RoundedTransformationBuilder()
                //边框
                .borderColor(Color.WHITE)
                .borderWidthDp(2)
                .cornerRadiusDp(12)
                .oval(false)
                .build();
    }

    @SuppressLint("NewApi")
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_qr_show);
        findView();

        if (Build.VERSION.SDK_INT >= 24) {
            StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();

            StrictMode.setVmPolicy(builder.build());

            builder.detectFileUriExposure();
        }
        
    }

    @Override
    protected void onResume() {
    	super.onResume();
    	// Subscribing in onResume and unsubscribing in onPause limits avatar updates to the time
    	// the screen is in the foreground, and the two calls must stay paired.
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
        // The profile is looked up before the id check, but it is used only when the downloaded
        // avatar belongs to the current profile. Posting through mAvatar runs the Picasso load on
        // the UI thread after 300 ms. An empty URL loads the default drawable without the rounded
        // transformation.
        if (msg.what == FilePushMessage.MSG_DOWNLOAD_AVATAR_WHAT) {
           String id = msg.getData().getString("key.id");
           final BaseProfile baseProfile = NIMProfileManager.getInstance().getProfileByPid(id, "");
           if(id.equals(Util.getCurrentProfileId())){
               mAvatar.postDelayed(new Runnable() {
                   @Override
                   public void run() {
                       String urlStr = baseProfile.getItemAvatarUrl();
                       if(!TextUtils.isEmpty(urlStr)){
                           Picasso.with(Freepp.context).load(urlStr)
                                   .fit()
                                   .placeholder(R.drawable.me_avatar_current_profile_default)
                                   .error(R.drawable.me_avatar_current_profile_default)
                                   .transform(transformation)
                                   .into(mAvatar);

                       }else{
                           Picasso.with(Freepp.context).load(R.drawable.me_avatar_current_profile_default)
                                   .placeholder(R.drawable.me_avatar_current_profile_default)
                                   .error(R.drawable.me_avatar_current_profile_default)
                                   .into(mAvatar);
                       }
                   }
               }, 300);

           }
        }
        return false;
	}
	
	
    /**
     * The back control gets its own anonymous listener. The share view and the scan layout are
     * routed to onClick, and the panel and scan layout get the theme color here, once.
     */
    public void findView() {

    	rlTitle = (RelativeLayout) findViewById(R.id.layout_title);
        mAvatar = (ImageView)findViewById(R.id.iv_avatar);
        mUserName = (TextView)findViewById(R.id.prof_detail_name);

        qrCodeView = (ImageView) findViewById(R.id.iv_qrcode);

        LinearLayout back = (LinearLayout) findViewById(R.id.ll_back);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        
        View shareQrCode = findViewById(R.id.share_my_qrc);
        shareQrCode.setOnClickListener(this);
        scanQrcode = (TextView) findViewById(R.id.scan_qrcode);
        mLlScanQrcode = (LinearLayout)findViewById(R.id.ll_scan_qrcode);
        
        View infoLayout = (View) findViewById(R.id.rl_panel);
        infoLayout.setBackgroundColor(ThemeUtils.getColorByIndex());
        mLlScanQrcode.setBackgroundColor(ThemeUtils.getColorByIndex());
        mLlScanQrcode.setOnClickListener(this);
    }
    

    /**
     * The current profile is taken from the local profile map, keyed by the current profile id,
     * and cast to MyProfile. The title bar is recolored on every call, unlike the panel tinted in
     * findView.
     */
    public void initData() {
    	
    	rlTitle.setBackgroundColor(ThemeUtils.getColorByIndex());
        MyProfile myProfile = (MyProfile) NIMProfileManager.getInstance().getCurrentLocalProfiles()
                .get(Util.getCurrentProfileId());
        String  name = myProfile.getName();

        String urlStr = myProfile.getItemAvatarUrl();
        if(!TextUtils.isEmpty(urlStr)){
            Picasso.with(Freepp.context).load(urlStr)
                    .fit()
                    .placeholder(R.drawable.me_avatar_current_profile_default)
                    .error(R.drawable.me_avatar_current_profile_default)
                    .transform(transformation)
                    .into(mAvatar);

        }else{
            Picasso.with(Freepp.context).load(R.drawable.me_avatar_current_profile_default)
                    .placeholder(R.drawable.me_avatar_current_profile_default)
                    .error(R.drawable.me_avatar_current_profile_default)
                    .into(mAvatar);
        }
 
        mUserName.setText(name);
  
   
        // The logo is decoded again on each call and embedded in a new QR bitmap, which replaces
        // the one held in m_myQrcBitmap.
        Bitmap appLogoBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.app_logo);
        m_myQrcBitmap = QRCodeUtil.createQRCodeWithLogo(Util.getCurrentProfileId(), appLogoBitmap);

        qrCodeView.setImageBitmap(m_myQrcBitmap);
    }

    @Override
    public void onClick(View view) {
    	
    	switch (view.getId()) {
    	case R.id.share_my_qrc:
    		// A full QR image is saved to IMAGE_PATH plus the pid plus "_qrcode_full.jpg", so pid
    		// "abc" gives IMAGE_PATH + "abc_qrcode_full.jpg". The bitmap is recycled right after
    		// saving because the file on disk, not the bitmap, is what gets shared.
    		Bitmap b = QRCodeUtil.createQrcodeBitmap(this, Util.getCurrentProfileId());
            String saveFileStr = SDCardUtil.IMAGE_PATH + Util.getCurrentProfileId()+"_qrcode_full.jpg";
            ImageUtil.saveBitmapAndNoRelease(saveFileStr,b);
			if (b != null && !b.isRecycled()) {
				b.recycle();
			}
			Intent intent = new Intent();
			intent.setAction(Intent.ACTION_SEND);
			intent.setType("image/*");
			File file = new File(saveFileStr);
			Uri uri = Uri.fromFile(file);
			intent.putExtra(Intent.EXTRA_STREAM, uri);
			try {
				// A null title gives the chooser its default heading. If no activity can take the
				// intent, the ActivityNotFoundException is only logged.
				startActivity(Intent.createChooser(intent, null));
			} catch (ActivityNotFoundException e) {
				Print.w(TAG, "share qrc error!", e);
			}
			break;
            case R.id.ll_scan_qrcode:
                // If the returned list is non-empty, those permissions are requested and
                // CaptureActivity is started later from onRequestPermissionsResult. An empty list
                // starts the scanner at once.
                List<String> myPermissionList = PermissionUtil.checkPermission(QRCodeShowActivity.this, Manifest.permission.CAMERA);
                if (myPermissionList.size() != 0) {
                    ActivityCompat.requestPermissions(QRCodeShowActivity.this, myPermissionList.toArray(new String[myPermissionList.size()]), READ_PERMISSION_FROM_CAMERA);
                } else {
                    Intent mIntent = new Intent(QRCodeShowActivity.this, CaptureActivity.class);
                    startActivity(mIntent);
                }
            default:
                break;
    	}
    }
    
    @Override
    protected void onDestroy() {
    	super.onDestroy();
		// The QR bitmap created in initData is released here, after super.onDestroy.
		ImageUtil.safeReleaseBitmap(m_myQrcBitmap);
    }
    
    /**
     * An empty grantResults array, such as from an interrupted request, is ignored. Only the first
     * result is checked, which matches the single CAMERA permission requested. A denial shows the
     * settings dialog instead of opening the scanner.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if (grantResults.length <= 0) return;

        if (requestCode == READ_PERMISSION_FROM_CAMERA) {
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Intent mIntent = new Intent(QRCodeShowActivity.this, CaptureActivity.class);
                startActivity(mIntent);
            } else {
                showGoSettingDialog(getString(R.string.STRID_000_050), getString(R.string.STRID_998_025));
            }
        }
    }



}
