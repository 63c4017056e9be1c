/*
 * Lets a newly registered user pick an avatar and a nickname before reaching the main screen.
 * Tapping the avatar offers camera or album, and either result goes to ClipPictureActivity along
 * with the fixed crop path. The cropped file is then scaled down, written to AVATAR_PATH and shown
 * as a round image. Confirming reads that file back into the vcard photo, saves the trimmed
 * nickname, opens MainActivity and finishes. Skipping or pressing back asks for confirmation and
 * then opens the main page without saving anything; the three fixed files on external storage link
 * these steps and are deleted in onDestroy.
 */
package com.quarovex.freeppmobile.android.ui.reg;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.quarovex.freeppmobile.android.R;
import com.quarovex.freeppmobile.android.manager.impl.VcardManagerImpl;
import com.quarovex.freeppmobile.android.system.NotifiProcess;
import com.quarovex.freeppmobile.android.ui.ClipPictureActivity;
import com.quarovex.freeppmobile.android.ui.MainActivity;
import com.quarovex.freeppmobile.android.utility.AnalyticsUtil;
import com.quarovex.freeppmobile.android.utility.DeviceUtil;
import com.quarovex.freeppmobile.android.utility.ImageUtil;
import com.quarovex.freeppmobile.android.utility.Print;
import com.quarovex.freeppmobile.android.utility.SDCardUtil;

import java.io.File;
import java.io.IOException;

public class VcardSetActivity extends Activity implements View.OnClickListener, TextWatcher {
	/** LOG TAG */
	public static final String TAG = VcardSetActivity.class.getSimpleName();
	
	/*用户头像最大size,压缩头像到此大小*/
	public static final int AVATAR_MAX_SIZE = 600;
	
	/**
	 * Intent extra keys that startPhotoCutter uses to pass the source image path and the output
	 * path to ClipPictureActivity.
	 */
	public static final String KEY_AVATAR_SRC_PATH = "key.avatar.src.path";
	public static final String KEY_AVATAR_DST_PATH = "key.avatar.dst.path";
	
	/** UI views */
	private ImageView mImgAvatar;
	private EditText mEditorNickname;
	private Button mBtnOK;
	private ProgressDialog mProDlg;
	
	/*****相机应用默认存储路径******/
	public static final String AVATAR_CAMERA_PATH = SDCardUtil.getESDString() + "/avatar_camera.jpg";
	
	/****截图操作生成图片存储路径*****/
	public static final String AVATAR_CROP_PATH   = SDCardUtil.getESDString() + "/avatar_crop.jpg";
	
	/*****用户选择的头像存储路径********/
	public static final String AVATAR_PATH        = SDCardUtil.getESDString() + "/avatar.jpg";
	
	/*****相机应用默认存储路径URI*******/
	private Uri mUriAvatarCamera;
	
	/****截图操作生成图片存储路径URI****/
	private Uri mUriAvatarCrop;

	/*****用户头像默认存储路径URI*******/
	private Uri mUriAvatar;
	
	/**
	 * These request codes let onActivityResult tell which screen returned: camera and album both
	 * lead on to the cutter, and the cutter's result ends the chain.
	 */
	public static final int REQ_CODE_CAMERA = 11;
	public static final int REQ_CODE_ALBUM  = 12;
	public static final int REQ_CODE_CUTTER = 13;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.vcard_set);
		
		initUiViews();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		AnalyticsUtil.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		AnalyticsUtil.onPause(this);
	}

	@Override
	protected void onDestroy() {
		// Runs on every destroy, including after OK, which is safe only because setAvatar has
		// already decoded AVATAR_PATH before finish is called.
		new File(AVATAR_CAMERA_PATH).delete();
		new File(AVATAR_CROP_PATH).delete();
		new File(AVATAR_PATH).delete();
	
		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		// Back never closes the screen directly; the confirmation dialog's OK still opens the main
		// page.
		String msg = getString(R.string.STR_SURE_ABANDON_THE_CHANGE);
		showSkipDlg(msg);
	}
	
	/*初始化UI*/
	public void initUiViews(){
		mImgAvatar     = (ImageView)findViewById(R.id.img_avatar);
		mEditorNickname= (EditText)findViewById(R.id.editor_nickname);
		mBtnOK         = (Button)findViewById(R.id.btn_OK);
		
		mImgAvatar.setOnClickListener(this);
		mBtnOK.setOnClickListener(this);
		
		Button btnSkip = (Button)findViewById(R.id.btn_skip);
		btnSkip.setOnClickListener(this);
		
		mEditorNickname.addTextChangedListener(this);
		// Returning true for both the down and up Enter events keeps Enter from reaching the
		// editor, and the keyboard is hidden only on release.
		mEditorNickname.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				boolean ret = false;
				if (keyCode == KeyEvent.KEYCODE_ENTER) {
					if (event.getAction() == KeyEvent.ACTION_UP) {
						DeviceUtil.hideSoftInput(v.getWindowToken());
					}
					ret = true;
				}
				return ret;
			}
		});
		
		// The watcher is already attached, so this fires afterTextChanged with empty text and
		// starts the screen with OK disabled.
		mEditorNickname.setText("");
		// The camera is told to write its picture to mUriAvatarCamera.
		mUriAvatarCamera = Uri.fromFile(new File(AVATAR_CAMERA_PATH));
		mUriAvatarCrop   = Uri.fromFile(new File(AVATAR_CROP_PATH));
		mUriAvatar       = Uri.fromFile(new File(AVATAR_PATH));
	}
	
	/*初始化页面数据*/
	public void bingUiData(){
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.img_avatar:
			//选择头像
			showAvantarDialog();
			break;
		case R.id.btn_OK:
			//保存状态
			setAvatar();
			// setAvatar updates the photo only when decoding AVATAR_PATH yields a bitmap, so
			// pressing OK without cropping an avatar saves just the nickname.
			setNickname();
			openMainPage();
			
			AnalyticsUtil.onEvent(this, "UI_REGISTER_NICKNAME_SET");
			finish();
			break;
		case R.id.btn_skip:
			//提示
			String msg = getString(R.string.STR_SETTING_IMPROVE_OR_SKIP_TO_MORE);
			showSkipDlg(msg);
			break;
		default:
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		super.onActivityResult(requestCode, resultCode, data);

		// Cancelled or failed results are ignored, leaving the current avatar and button state
		// unchanged.
		if(resultCode == RESULT_OK){
			switch (requestCode) {
			case REQ_CODE_CAMERA:
				//拍摄	
				startPhotoCutter(AVATAR_CAMERA_PATH, AVATAR_CROP_PATH);
				break;
			case REQ_CODE_ALBUM:
				//相册
				Uri uri = data.getData();
				int column_index;
				// The picker returns a content URI, but the cutter takes a file path, so the DATA
				// column is queried for it. A null cursor or a missing column ends this case
				// without cropping.
				Cursor cursor = getContentResolver().query(uri, new String[]{MediaStore.Images.Media.DATA} , null, null, null);
				if (cursor != null) {
					try {
						column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
					} catch (Exception e) {
						if (cursor != null) {
							cursor.close();
						}
						break;
					} 
					cursor.moveToFirst();
					String imagePath = cursor.getString(column_index);			
					Print.i(TAG, "Image path:" + imagePath);
					cursor.close();
					startPhotoCutter(imagePath, AVATAR_CROP_PATH);
				}
				break;
			case REQ_CODE_CUTTER:
				//裁剪
				Bitmap bm = resizeAvatar(AVATAR_CROP_PATH);
				if(bm != null){
					try {
						 ImageUtil.saveBitmapNoCompression(bm, AVATAR_PATH);
					} catch (IOException e) {
						 e.printStackTrace();
					}
					bm = ImageUtil.toRoundBitmap(bm);
					if(bm != null){
						mImgAvatar.setImageBitmap(bm);
						mBtnOK.setEnabled(true);
					}
				}

				break;
			default:
				break;
			}
		}
	}
	
	/**
	 * The bounds-only decode reads the dimensions without loading any pixels, and the larger side
	 * is compared to AVATAR_MAX_SIZE. For example, 1200x800 gives max 1200 > 600, so the image is
	 * resized into a 600x600 bound and the full decode is recycled. A 500x400 image is returned
	 * exactly as decoded.
	 */
	public Bitmap resizeAvatar(String pathName){
		BitmapFactory.Options opt = new BitmapFactory.Options();
		opt.inJustDecodeBounds = true;
		Bitmap srcBmp = null;
		Bitmap dstBmp = null;
		
		BitmapFactory.decodeFile(pathName, opt);
		int w = opt.outWidth;
		int h = opt.outHeight;
		int max = (w > h)?w:h;
		srcBmp = ImageUtil.decodePath(pathName);
		
		if(max > AVATAR_MAX_SIZE){
			//缩放
			dstBmp = ImageUtil.resize(srcBmp, AVATAR_MAX_SIZE, AVATAR_MAX_SIZE);
			if(! srcBmp.isRecycled()){
				srcBmp.recycle();
			}
			srcBmp = dstBmp;
		}
		return srcBmp;
	}
	
	/*显示头像选择对话框*/
	public void showAvantarDialog(){
		AlertDialog.Builder dlg = new AlertDialog.Builder(VcardSetActivity.this);
		dlg.setItems(R.array.ARR_VCARD_SELECT_PHOTO, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Both the external card check and the disk space check must fail before the
				// choice is refused.
				if (!SDCardUtil.getExternalStorageCard() && !SDCardUtil.diskSpaceAvailable()) {
					Toast.makeText(VcardSetActivity.this, R.string.conv_send_mms_sd_error, Toast.LENGTH_LONG).show();		
				} else {
					switch (which) {
					// Here which follows the order of ARR_VCARD_SELECT_PHOTO: 0 opens the camera,
					// 1 opens the album.
					case 0://拍照
						startCamara();
						break;
					case 1://相册
						startAlbum();
						break;
					default:
						break;
					}
				}
				
			}
		});
		dlg.create().show();
	}	
	
	/*启动相机*/
	public void startCamara(){
		Intent intent = new Intent();
		intent.setAction(MediaStore.ACTION_IMAGE_CAPTURE);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, mUriAvatarCamera);
		intent.putExtra("autofocus", true);//自动对焦
		intent.putExtra("fullScreen", false);//全屏 
		intent.putExtra("showActionIcons", false);
		
		startActivityForResult(intent, REQ_CODE_CAMERA);
	}
	
	/*启动相册*/
	public void startAlbum(){
		Intent intent = new Intent(Intent.ACTION_PICK);
		intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
		startActivityForResult(intent, REQ_CODE_ALBUM);
	}
	
	/**
	 * Both src and dst travel as extras; dst is always AVATAR_CROP_PATH, which the REQ_CODE_CUTTER
	 * branch then reads.
	 */
	public void startPhotoCutter(String src, String dst){
		Intent intent = new Intent();
		intent.setClass(this, ClipPictureActivity.class);
		intent.putExtra(KEY_AVATAR_SRC_PATH, src);
		intent.putExtra(KEY_AVATAR_DST_PATH, dst);
		startActivityForResult(intent, REQ_CODE_CUTTER);
	}
	
	/*保存头像*/
	public void setAvatar(){
		Bitmap bm = ImageUtil.decodePath(AVATAR_PATH);
		if(bm != null){
			VcardManagerImpl.getInstances().updateUserVcardPhoto(bm);
		}
	}
	
	/*保存昵称*/
	public void setNickname(){
		// afterTextChanged tests the untrimmed text, so a nickname of only spaces enables OK and
		// is saved here as an empty string.
		String nickmame = mEditorNickname.getText().toString().trim();
		VcardManagerImpl.getInstances().updateUserVcardNickName(nickmame);
	}
	
	public void openMainPage(){
		// Both the OK path and the confirmed skip path pass through here before the activity
		// finishes.
		NotifiProcess.prepareDaemon();
		
		Intent intent = new Intent(this, MainActivity.class);
		startActivity(intent);
	}
	

	/**
	 * The dialog cannot be cancelled by back or by an outside touch, so hideProDialog is the only
	 * way to close it.
	 */
	public void showProDlg(String msg){
		mProDlg = new ProgressDialog(this);
		mProDlg.setMessage(msg);
		mProDlg.setCancelable(false);
		mProDlg.setCanceledOnTouchOutside(false);
		mProDlg.show();
	}
	
	public void hideProDialog(){
		if(mProDlg != null){
			mProDlg.cancel();
		}
	}
	
	public void showSkipDlg(String msg){
		
		// This dialog is shared by back and skip. Cancel only closes it, while OK logs the skip
		// event, opens the main page and finishes without saving the avatar or nickname.
		new AlertDialog.Builder(VcardSetActivity.this)
			.setTitle(R.string.STR_DIALOG_NOTE)
			.setMessage(msg)
			.setPositiveButton(R.string.STR_VALIDATE_OK, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					AnalyticsUtil.onEvent(VcardSetActivity.this, "UI_REGISTER_NICKNAME_SKIP");
					openMainPage();
					dialog.dismiss();
					finish();
				}
			})
			.setNegativeButton(R.string.STR_VALIDATE_CANCEL, null)
			.create()
			.show();
	}

	@Override
	public void afterTextChanged(Editable s) {
		// Any non-empty text enables OK and emptying the field disables it again, even after a
		// cropped avatar has enabled it.
		if(TextUtils.isEmpty(s.toString())){
			mBtnOK.setEnabled(false);
		}else{
			mBtnOK.setEnabled(true);
		}
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
		
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		
	}
}
