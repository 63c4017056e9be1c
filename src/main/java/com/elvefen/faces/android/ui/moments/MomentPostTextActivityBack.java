/*
 * Collects a moment draft of text, up to nine pictures, one recorded audio clip and a list of
 * @-mentioned contacts, then posts it. The draft is built by launching camera, gallery, picture
 * editor, audio recorder and contact picker activities, whose results come back through
 * onActivityResult and update the shared fields. m_image_selected_pics holds the picture paths
 * plus an IMAGE_ADD_TAG entry at the end while there is room, and every check for "any pictures"
 * reads its first entry. The post button is enabled only while text, audio or a picture exists.
 * Posting runs on a background task that compresses pictures, builds Attachment records and calls
 * MomentsHelper.sendMoment; then the UI handler closes the progress dialog and finishes with
 * RESULT_OK.
 */
package com.elvefen.faces.android.ui.moments;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.database.DataSetObserver;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.elvefen.faces.android.R;
import com.elvefen.faces.android.entity.moment.Attachment;
import com.elvefen.faces.android.freeppdialog.FreeppAlertDialog;
import com.elvefen.faces.android.freeppdialog.FreeppDialogInterface;
import com.elvefen.faces.android.system.Freepp;
import com.elvefen.faces.android.ui.base.BaseActivity;
import com.elvefen.faces.android.ui.dialog.DialogFactory;
import com.elvefen.faces.android.ui.gallery.GalleryThumbnailsMainActivity;
import com.elvefen.faces.android.ui.gallery.GalleryThumbnailsWindowsEditActivity;
import com.elvefen.faces.android.ui.gallery.adapter.GalleryThumbnailsDragAdapter;
import com.elvefen.faces.android.ui.gallery.widget.GalleryThumbnailsDragGridView;
import com.elvefen.faces.android.ui.mms.conv.SelectContactListActivity;
import com.elvefen.faces.android.ui.mms.widget.SmiliesEditText;
import com.elvefen.faces.android.utility.DateUtil;
import com.elvefen.faces.android.utility.FileChooser;
import com.elvefen.faces.android.utility.FreePPAsyncTask;
import com.elvefen.faces.android.utility.GalleryUtils;
import com.elvefen.faces.android.utility.ImageAsyncLoader;
import com.elvefen.faces.android.utility.ImageRequest;
import com.elvefen.faces.android.utility.ImageResult;
import com.elvefen.faces.android.utility.ImageUtil;
import com.elvefen.faces.android.utility.Md5Util;
import com.elvefen.faces.android.utility.Print;
import com.elvefen.faces.android.utility.SDCardUtil;
import com.elvefen.faces.android.utility.ScreenUtil;
import com.elvefen.faces.android.utility.Util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

@SuppressLint({ "ClickableViewAccessibility", "InflateParams" })
public class MomentPostTextActivityBack extends BaseActivity implements
		View.OnClickListener, ImageAsyncLoader.ImageLoadedComplete,
		AdapterView.OnItemClickListener {

	private static final String TAG = MomentPostTextActivityBack.class
			.getSimpleName();

	// Bundle keys written in onSaveInstanceState and read back in updataFromBundle; the two sets
	// must stay in step.
	private static final String SAVE_ENTRY_MODE = "SAVE_ENTRY_MODE";
	private static final String SAVE_EDIT_TEXT = "SAVE_EDIT_TEXT";
	private static final String SAVE_SELECTED_PICTURES = "SAVE_SELECTED_PICTURES";
	private static final String SAVE_CAMERA_PATH = "SAVE_CAMERA_PATH";
	private static final String SAVE_AUDIO_PATH = "SAVE_AUDIO_PATH";
	private static final String SAVE_AT_DATA = "SAVE_AT_DATA";

	// Entry in m_image_selected_pics that the grid shows as the add-picture button; when present
	// it is the last entry, and it is left out only when nine real pictures fill the list.
	private static final String IMAGE_ADD_TAG = "IMG_ADD_BTN";
	// Request codes that onActivityResult switches on to tell which child activity returned.
	private static final int IMAGE_CAMERA_REQUESTCODE = 1888;
	private static final int IMAGE_SHOW_REQUESTCODE = 2;
	private static final int IMAGE_SELTCTED_REQUESTCODE = 1;
	private static final int AUDIO_REQUESTCODE = 3;
	private static final int AT_REQUESTCODE = 4;

	// Passed to the contact picker as MAX_AT_COUNT + 1, so the picker receives 11.
	private static final int MAX_AT_COUNT = 10;
	private static final int MAX_IMAGE_SELECTED = 9;

	// Delay in milliseconds between self-rescheduled updates of the audio progress bar and
	// remaining-time text.
	private static final int PROGESS_FREQUENCY = 50;

	// Widgets
	private ImageView m_back_btn;
	private TextView m_post_tv;
	private ScrollView m_scrollView;
	private SmiliesEditText m_smilies_EditText;

	private ImageView m_face_btn;
	// ---- images
	private GalleryThumbnailsDragGridView m_image_GridView;
	private ImageButton m_image_select_btn;
	private TextView m_image_drag_tips;
	// ---- audio
	private RelativeLayout m_audio_layout;
	private TextView m_audio_length_tv;
	private ImageButton m_audio_play_btn;
	private ImageButton m_audio_stop_btn;
	private ImageButton m_audio_del_btn;
	private ImageButton m_audio_arror;
	private ProgressBar m_audio_ProgressBar;
	// ---- AT
	private RelativeLayout m_at_Layout;
	private TextView m_at_result_TV;
	private View m_at_result_line;

	// ## Common use object
	private GalleryThumbnailsDragAdapter m_image_Adapter;
	private MediaPlayer m_mediaPlayer;

	private InputMethodManager m_inputMethodManager;

	private AlertDialog m_progressDialog;

	private PostAsyncTask m_postAsyncTask;

	// =========================== BCD BEGIN ===========================
	private int m_entry_mode = 0;
	private String m_edit_text;
	// Starts with only IMAGE_ADD_TAG (added in initData); the same list object is given to the
	// grid adapter, so changes here must be followed by notifyDataSetChanged.
	private ArrayList<String> m_image_selected_pics = new ArrayList<String>();
	private String m_image_camera_path;
	private String m_audio_path;
	private String m_at_nums;
	// Serializable entries so the whole list can go into the saved-state Bundle with
	// putSerializable.
	private ArrayList<Mom_At> m_at_data = new ArrayList<Mom_At>();

	// Counter for attachment ids, reset to 0 at the start of each post and pre-incremented, so ids
	// start at 1.
	private int m_attachid = 0;

	/**
	 * the length of audio.</br>
	 * cur >= total
	 */
	private int m_audio_cur_length = 0;
	/** u will not modify this value */
	private int m_audio_total_length = 0;

	// ------------------------------------------------------------------------------
	// Progress Bar of Audio
	// ------------------------------------------------------------------------------
	private Handler m_audioBar_Handler = new Handler();
	// Separate handlers for the progress bar and the length text so stopAudio can cancel each
	// runnable on its own.
	private Handler m_audioLength_Handler = new Handler();
	// =========================== BCD END ===========================

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Views must be found before listeners are set, and initData must build the adapter before
		// updataFromBundle touches it; the intent extras are handled last so a picker opened from
		// them sees the restored state.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.moment_post_text_activity_back);

		findViews();

		setViewListeners();

		initData();
		updataFromBundle(savedInstanceState);
		doIntentExtras();

	}

	// Restores each saved value only when it is non-empty, leaving the initData defaults
	// otherwise.
	private void updataFromBundle(Bundle savedInstanceState) {
		if (savedInstanceState == null) {
			return;
		}
		int entryMode = savedInstanceState.getInt(SAVE_ENTRY_MODE);
		String editText = savedInstanceState.getString(SAVE_EDIT_TEXT);
		ArrayList<String> selectedPictures = savedInstanceState
				.getStringArrayList(SAVE_SELECTED_PICTURES);
		String cameraPath = savedInstanceState.getString(SAVE_CAMERA_PATH);
		String audioPath = savedInstanceState.getString(SAVE_AUDIO_PATH);
		ArrayList<Mom_At> at_data = (ArrayList<Mom_At>) savedInstanceState
				.getSerializable(SAVE_AT_DATA);

		if (0 != entryMode) {
			m_entry_mode = entryMode;
		}
		if (!TextUtils.isEmpty(editText)) {
			m_edit_text = editText;
			m_smilies_EditText.setText(m_edit_text);
		}
		// A saved list of size 1 holds only the add tag, so the list is replaced only when it has
		// more than one entry, i.e. at least one real picture.
		if (null != selectedPictures && 1 < selectedPictures.size()) {
			m_image_selected_pics.clear();
			m_image_selected_pics.addAll(selectedPictures);
			m_image_Adapter.notifyDataSetChanged();
		}
		if (!TextUtils.isEmpty(cameraPath)) {
			m_image_camera_path = cameraPath;
		}
		if (!TextUtils.isEmpty(audioPath)) {
			m_audio_path = audioPath;
		}
		if (null != at_data && 0 < at_data.size()) {
			m_at_data.addAll(at_data);
		}
	}

	private void setViewListeners() {

		m_back_btn.setOnClickListener(this);

		m_post_tv.setOnClickListener(this);

		m_image_select_btn.setOnClickListener(this);

		m_audio_layout.setOnClickListener(this);

		m_audio_play_btn.setOnClickListener(this);

		m_audio_stop_btn.setOnClickListener(this);

		m_audio_del_btn.setOnClickListener(this);

		m_at_Layout.setOnClickListener(this);
		m_at_result_TV.setOnClickListener(this);
		// gridview item click
		m_image_GridView.setOnItemClickListener(this);
	}

	// Seeds the list with the add tag before the adapter is created, so the grid starts out
	// showing the add button.
	private void initData() {

		// 将“添加图片按钮”显示到布局上
		m_image_selected_pics.add(IMAGE_ADD_TAG);

		m_image_Adapter = new GalleryThumbnailsDragAdapter(
				MomentPostTextActivityBack.this, m_image_GridView,
				m_image_selected_pics, null, null);
		m_image_GridView.setAdapter(m_image_Adapter);
		m_image_Adapter.notifyDataSetChanged();
		// Any change to the picture list re-evaluates whether posting is allowed.
		m_image_Adapter.registerDataSetObserver(new DataSetObserver() {

			@Override
			public void onChanged() {
				setPostButtonClickable();
			}
		});
	}

	private void findViews() {
		m_back_btn = (ImageView) findViewById(R.id.momn_back_btn);
		m_post_tv = (TextView) findViewById(R.id.momn_post_btn);
		m_scrollView = (ScrollView) findViewById(R.id.momn_scrollView);
		m_smilies_EditText = (SmiliesEditText) findViewById(R.id.momn_editor_smtv);
		m_face_btn = (ImageView) findViewById(R.id.momn_face_btn);

		// ---- images
		m_image_GridView = (GalleryThumbnailsDragGridView) findViewById(R.id.momn_drag_gridview);
		m_image_select_btn = (ImageButton) findViewById(R.id.momn_image_select_btn);
		m_image_drag_tips = (TextView) findViewById(R.id.momn_image_drag_text);
		// ---- audio
		m_audio_layout = (RelativeLayout) findViewById(R.id.momn_audio_layout);
		m_audio_length_tv = (TextView) findViewById(R.id.momn_audio_length);
		m_audio_play_btn = (ImageButton) findViewById(R.id.momn_audio_play_btn);
		m_audio_stop_btn = (ImageButton) findViewById(R.id.momn_audio_stop_btn);
		m_audio_del_btn = (ImageButton) findViewById(R.id.momn_audio_del_btn);
		m_audio_arror = (ImageButton) findViewById(R.id.momn_audio_arror);
		m_audio_ProgressBar = (ProgressBar) findViewById(R.id.momn_audio_progress);
		// ---- AT
		m_at_Layout = (RelativeLayout) findViewById(R.id.momn_at_layout);
		m_at_result_TV = (TextView) findViewById(R.id.momn_at_result_tv);
		m_at_result_line = findViewById(R.id.momn_at_sep_line);
	}

	// "send_way" chooses which picker opens at once: 0 camera, 1 gallery, 3 audio recorder; 2 and
	// any other value open nothing. Mode 1 lets a cancelled picker close this screen when the
	// draft is empty.
	private void doIntentExtras() {
		if (null != getIntent().getExtras()) {
			switch (getIntent().getExtras().getInt("send_way")) {

			case 0:// take photo
				m_entry_mode = 1;
				startCameraActivity();
				break;
			case 1:// add picture
				m_entry_mode = 1;
				startSelectedIMGActivity();
				break;
			case 3:// audio button
				m_entry_mode = 1;
				startPostAudioActivity();
				break;
			case 2:// test button
				break;
			default:
				break;
			}
		}
	}

	// The output path is built from the current time, e.g. IMAGE_PATH +
	// "takephoto_1700000000000.jpg"; it is kept in a field (and saved state) because the camera
	// result carries no path and onActivityResult must find the file itself.
	private void startCameraActivity() {
		// 第一步: 启动拍照
		FileChooser.createDirectory(SDCardUtil.IMAGE_PATH);
		m_image_camera_path = String.format(Locale.US, "%stakephoto_%d.jpg",
				SDCardUtil.IMAGE_PATH, System.currentTimeMillis());
		File imageFile = new File(m_image_camera_path);
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		if (Build.VERSION.SDK_INT >= 24) {
			Uri photoURI = FileProvider.getUriForFile(Freepp.context,
					Freepp.context.getPackageName() + ".android7.fileprovider",
					imageFile);
			intent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
		} else {
			intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(imageFile));
		}

		startActivityForResult(intent, IMAGE_CAMERA_REQUESTCODE);
		// When camera result back, add {imageFile} to ImageAdapter
	}

	private void startPostAudioActivity() {
		Intent intent = new Intent();
		intent.setClass(MomentPostTextActivityBack.this,
				MomentPostAudioActivity.class);
		startActivityForResult(intent, AUDIO_REQUESTCODE);
	}

	// Tells the gallery how many more pictures it may return, using a shared config key instead of
	// an intent extra, and passes the current list (add tag included) as the preselection.
	protected void startSelectedIMGActivity() {
		int maxCount = getImageStillSelectedCount();
		Freepp.getConfig().put("key.gallery.select.max", maxCount);// 小于9图
		Freepp.getConfig().put("key.gallery.select.type", false);
		Intent intent = new Intent();
		intent.setClass(MomentPostTextActivityBack.this,
				GalleryThumbnailsMainActivity.class);
		intent.putExtra(GalleryUtils.GALLERY_THUMBNAILS_SELECT_LIST,
				m_image_selected_pics);
		startActivityForResult(intent, IMAGE_SELTCTED_REQUESTCODE);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Print.i(TAG, "onActivityResult" + " req=" + requestCode + "|ret="
				+ resultCode);
		// 0 is RESULT_CANCELED; if the user entered straight into a picker (mode 1) and backed out
		// with nothing in the draft, the whole screen closes.
		if (0 == resultCode) {
			if (!checkPostDataExist()) {// 没有任何输入，退出。
				if (1 == m_entry_mode) {
					finish();
				}
			}
		} else if (-1 == resultCode) {

			// -1 is RESULT_OK; once any result is accepted, mode 0 makes later exits go through
			// the discard dialog in gotoBack.
			m_entry_mode = 0;// 再点击退出时，弹出提示框
			switch (requestCode) {
			case IMAGE_CAMERA_REQUESTCODE:
				File imageFile = new File(m_image_camera_path);
				// The camera may report success without writing the file, so the picture is added
				// only if it exists; the path is then cleared so it is not reused.
				if (imageFile.exists()) {
					addSelectedImagePaths(m_image_camera_path);
					m_image_camera_path = null;
				}
				// add {imageFile} to adapter
				break;
			case IMAGE_SELTCTED_REQUESTCODE:
				ArrayList<String> image_picture = data
						.getStringArrayListExtra(GalleryUtils.GALLERY_THUMBNAILS_SELECT_LIST);
				// new add {image_picture} to adapter if the pics-list size less
				// than maximum(9)
				addSelectedImagePaths(image_picture);
				break;
			case IMAGE_SHOW_REQUESTCODE:
				ArrayList<String> list = data
						.getStringArrayListExtra(GalleryUtils.GALLERY_THUMBNAILS_SELECT_LIST);
				// data will cover current view
				setSelectedImagePaths(list);
				break;
			case AUDIO_REQUESTCODE:
				m_audio_path = data.getExtras().getString("audio_filePath");
				addAudio();
				break;
			case AT_REQUESTCODE:
				m_at_nums = data.getStringExtra("selected_user_nums");
				String names = data.getStringExtra("selected_user_names");
				String ids = data.getStringExtra("selected_user_freeppids");
				analyzeAtData(m_at_nums, ids, names);
				if (!TextUtils.isEmpty(names)) {
					// Turns "Ann,Bob" into "@Ann, @Bob" for the mention summary; an empty result
					// hides both the summary and its separator line.
					names = "@" + names.replaceAll(",", ", @");
					m_at_result_line.setVisibility(View.VISIBLE);
					m_at_result_TV.setVisibility(View.VISIBLE);
					m_at_result_TV.setText(names);
				} else {
					m_at_result_line.setVisibility(View.GONE);
					m_at_result_TV.setVisibility(View.GONE);
				}
				break;
			}
			// Both run after every successful result whatever the request, so the tips and post
			// button always follow the new state.
			setImageDragTipsVisible();
			setPostButtonClickable();
		}

	}

	/**
	 * 根据输入的数据，生成@数据列表
	 *
	 * @param nums
	 * @param ids
	 * @param names
	 *
	 * @throws IllegalArgumentException
	 *             if the split arrays differ in length
	 */
	private void analyzeAtData(String nums, String ids, String names)
			throws IllegalArgumentException {
		// Each comma-separated input is split into a parallel array; entry i of each array forms
		// one Mom_At. When all three inputs are empty the mention list is cleared.
		String[] numsArr = null;
		String[] IDsArr = null;
		String[] namesArr = null;
		if (!TextUtils.isEmpty(nums)) {
			numsArr = nums.split(",");
		}
		if (!TextUtils.isEmpty(ids)) {
			IDsArr = nums.split(",");
		}
		if (!TextUtils.isEmpty(names)) {
			namesArr = nums.split(",");
		}
		// nothing selected, clear the list
		if (numsArr == null && IDsArr == null && namesArr == null) {
			m_at_data.clear();
			return;
		}
		// The arrays must have equal length to be zipped by index; otherwise the inputs are logged
		// and an IllegalArgumentException is thrown.
		if (numsArr.length != IDsArr.length
				|| numsArr.length != namesArr.length) {
			Print.e(TAG, "nums=" + nums);
			Print.e(TAG, "ids=" + ids);
			Print.e(TAG, "names=" + names);
			throw new IllegalArgumentException(
					"at data wrong,check! Activity = SelectContactListActivity");
		}
		// New entries are appended to m_at_data without clearing it first.
		for (int i = 0; i < numsArr.length; i++) {
			Mom_At mom_at = new Mom_At(numsArr[i], IDsArr[i], namesArr[i]);
			m_at_data.add(mom_at);
		}
	}

	@SuppressWarnings("unused")
	private void addAudio() {
		if (!TextUtils.isEmpty(m_audio_path)) {
			// 计算音频长度
			m_mediaPlayer = new MediaPlayer();
			try {
				m_mediaPlayer.setDataSource(m_audio_path);
				m_mediaPlayer.prepare();
				// Duration in milliseconds truncated to whole seconds, e.g. 7800 ms gives 7.
				m_audio_total_length = (m_mediaPlayer.getDuration() / 1000);
				m_audio_cur_length = m_audio_total_length;
				m_mediaPlayer.reset();
				m_mediaPlayer.release();
				m_mediaPlayer = null;
				// With a clip present, tapping the audio row no longer opens the recorder; delete
				// and play take over.
				m_audio_layout.setClickable(false);// not click to post audio
				m_audio_arror.setVisibility(View.INVISIBLE);
				m_audio_stop_btn.setVisibility(View.INVISIBLE);
				m_audio_del_btn.setVisibility(View.VISIBLE);
				m_audio_play_btn.setVisibility(View.VISIBLE);
				m_audio_length_tv.setVisibility(View.VISIBLE);
				m_audio_length_tv.setText(getAudioLengthStr(m_audio_total_length));
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (SecurityException e) {
				e.printStackTrace();
			} catch (IllegalStateException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}

		}
	}

// Formats seconds as minutes and zero-padded seconds, capped at 300: 125 gives 2' 05", 45 gives
// 45", 400 is capped to 300 and gives 5' 00".
private String getAudioLengthStr(int seconds){
	if(seconds >=300){
		//max 5'
		seconds =300;
	}
	int minutes = seconds / 60;
	int second = seconds % 60;
	if (minutes > 0) {
		return String.valueOf(minutes) + "' "
				+ String.format("%02d", second) + "\"";
	} else {
		return String.valueOf(second) + "\"";
	}
}
	// Full white text when there is something to post, half-transparent white (alpha 0x80) and not
	// clickable otherwise.
	private void setPostButtonClickable() {
		if (checkPostDataExist()) {
			m_post_tv.setTextColor(0xFFFFFFFF);
			m_post_tv.setClickable(true);
		} else {
			m_post_tv.setTextColor(0x80FFFFFF);
			m_post_tv.setClickable(false);
		}
	}

	/**
	 * check if post data exists
	 * 
	 * @return true if exists
	 */
	private boolean checkPostDataExist() {
		// Reading index 0 of the picture list relies on it never being empty, which holds because
		// it keeps either the add tag or at least one picture. A non-tag first entry means at
		// least one picture is selected.
		return (0 != m_smilies_EditText.getText().toString().trim().length())
				|| (!TextUtils.isEmpty(m_audio_path))
				|| (!IMAGE_ADD_TAG.equals(m_image_selected_pics.get(0)));
	}

	protected void startProgressBar() {
		m_audio_ProgressBar = (ProgressBar) findViewById(R.id.progressBarAudioPlay);
		m_audio_ProgressBar.setVisibility(View.VISIBLE);
		// Max is seconds times 1000 so it matches the millisecond positions that
		// updateProgressData writes.
		m_audio_ProgressBar.setMax(m_audio_cur_length * 1000);
		m_audio_ProgressBar.setProgress(0);
		m_audioBar_Handler.postDelayed(m_updataProgressTimer, PROGESS_FREQUENCY);
	}

	private void startLengthTextView() {
		m_audioLength_Handler.postDelayed(m_updataLengthTextTimer,
				PROGESS_FREQUENCY);
	}

	private Runnable m_updataLengthTextTimer = new Runnable() {
		public void run() {
			updateLengthTextViewData();
		}
	};

	// Shows the time left, e.g. duration 12500 ms at position 3000 ms gives 9 seconds, shown as
	// 9"; it reschedules itself every PROGESS_FREQUENCY ms until stopAudio removes the callback.
	private void updateLengthTextViewData() {
		int current_position = m_mediaPlayer.getCurrentPosition();
		int newLength = (m_mediaPlayer.getDuration() - current_position) / 1000;
		m_audio_length_tv
				.setText(getAudioLengthStr(newLength));
		m_audioLength_Handler.postDelayed(m_updataLengthTextTimer,
				PROGESS_FREQUENCY);
	}

	private Runnable m_updataProgressTimer = new Runnable() {
		public void run() {
			updateProgressData();
		}
	};

	// Reschedules itself like the length timer; both read m_mediaPlayer, so they must be cancelled
	// before the player is released.
	private void updateProgressData() {
		int current_position = m_mediaPlayer.getCurrentPosition();
		m_audio_ProgressBar.setProgress(current_position);
		m_audioBar_Handler.postDelayed(m_updataProgressTimer, PROGESS_FREQUENCY);
	}

	/**
	 * The function bind both KEY_BACK and back_btn
	 */
	public void gotoBack() {
		// With draft content, asks for confirmation; confirming deletes the recorded audio file
		// before finishing, since only a post would use it. With no content the screen just
		// closes.
		if (checkPostDataExist()) {
			FreeppAlertDialog.Builder builder = new FreeppAlertDialog.Builder(
					MomentPostTextActivityBack.this);
			builder.setTitle(R.string.STRID_067_017);
			builder.setMessage(R.string.STRID_067_018);
			builder.setPositiveButton(R.string.STRID_000_001,
					new FreeppDialogInterface.OnClickListener() {
						public void onClick(
								FreeppDialogInterface dialogInterface, int which) {
							if (!TextUtils.isEmpty(m_audio_path)) {
								File audioFile = new File(m_audio_path);
								if (audioFile.exists()) {
									audioFile.delete();
								}
							}
							finish();
						}
					});
			builder.setNegativeButton(R.string.STRID_000_002, null);
			builder.show();
		} else {
			finish();
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.momn_back_btn:
			gotoBack();
			break;
		case R.id.momn_post_btn:
			postMoment();
			break;
		case R.id.momn_image_select_btn:
			startSelectedIMGActivity();
			break;
		case R.id.momn_audio_layout:
			startPostAudioActivity();
			break;
		case R.id.momn_audio_play_btn:
			playAudio();
			break;
		case R.id.momn_audio_stop_btn:
			stopAudio();
			break;
		case R.id.momn_audio_del_btn:
			delAudio();
			break;
		case R.id.momn_at_layout:
			startAtActivity();
			break;
		}
	}

	// Passes the numbers already chosen so the contact picker can reselect them; the result comes
	// back under AT_REQUESTCODE.
	private void startAtActivity() {
		Intent intent = new Intent(this, SelectContactListActivity.class);
		intent.putExtra("reselect_flag", true);
		// if m_at_num!=null this call reSelect user
		intent.putExtra("exist_user_nums", m_at_nums);
		intent.putExtra("max_user_nums", MAX_AT_COUNT + 1);
		startActivityForResult(intent, AT_REQUESTCODE);
	}

	// After confirmation, deletes the file and returns the audio row to its empty state, where
	// tapping it opens the recorder again; the post button is rechecked since the audio may have
	// been the only content.
	private void delAudio() {
		FreeppAlertDialog.Builder builder = new FreeppAlertDialog.Builder(this);
		builder.setTitle(R.string.STRID_050_008);
		builder.setMessage(R.string.STRID_067_039);
		builder.setPositiveButton(R.string.STRID_000_001,
				new FreeppDialogInterface.OnClickListener() {
					public void onClick(FreeppDialogInterface dialogInterface,
							int which) {
						ScreenUtil.getInstance().screenOff();
						delAudioFile();
						m_audio_layout.setClickable(true);
						m_audio_arror.setVisibility(View.VISIBLE);
						m_audio_stop_btn.setVisibility(View.INVISIBLE);
						m_audio_del_btn.setVisibility(View.INVISIBLE);
						m_audio_play_btn.setVisibility(View.INVISIBLE);
						m_audio_length_tv.setVisibility(View.INVISIBLE);
						setPostButtonClickable();
					}
				});
		builder.setNegativeButton(R.string.STRID_000_002, null);
		builder.show();
	}

	// Expects m_mediaPlayer to be non-null; the timers are removed first so neither runs against
	// the released player. The length text goes back to the full clip length.
	private void stopAudio() {
		ScreenUtil.getInstance().screenOff();
		m_audioBar_Handler.removeCallbacks(m_updataProgressTimer);
		m_audioLength_Handler.removeCallbacks(m_updataLengthTextTimer);
		m_audio_ProgressBar.setVisibility(View.GONE);
		m_audio_length_tv.setText(getAudioLengthStr(m_audio_total_length));
		m_mediaPlayer.stop();
		m_mediaPlayer.reset();
		m_mediaPlayer.release();
		m_mediaPlayer = null;
		// Audio length change
		m_audio_stop_btn.setVisibility(View.INVISIBLE);
		m_audio_play_btn.setVisibility(View.VISIBLE);
		m_audio_length_tv.setText(getAudioLengthStr(m_audio_total_length));
	}

	@SuppressWarnings("unused")
	private void playAudio() {
		ScreenUtil.getInstance().screenOn();

		m_audio_stop_btn.setVisibility(View.VISIBLE);
		m_audio_play_btn.setVisibility(View.INVISIBLE);
	}

	private void postMoment() {
		// The flag is never set back to true; the activity finishes once the post task completes.
		if (!m_post_btn_enalbe) {// prevent user pressing this button twice
			return;
		}
		m_edit_text = m_smilies_EditText.getText().toString();
		// Drafts longer than 1000 characters are refused with a toast before anything is sent.
		if (1000 < m_edit_text.length()) {
			Toast.makeText(this, R.string.STRID_067_022, Toast.LENGTH_SHORT)
					.show();
			return;
		}
		m_post_btn_enalbe = false;
		m_UI_Handler.sendEmptyMessage(UI_PROGRESS_VISIBLE);
		m_postAsyncTask = new PostAsyncTask();
		m_postAsyncTask.execute();
	}

	private boolean m_post_btn_enalbe = true;

	private static final int UI_PROGRESS_VISIBLE = 0;
	private static final int UI_PROGRESS_INVISIBLE = 1;
	// Runs on the main thread: UI_PROGRESS_VISIBLE shows the dialog; UI_PROGRESS_INVISIBLE closes
	// it, returns RESULT_OK to the caller and finishes.
	private Handler m_UI_Handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case UI_PROGRESS_VISIBLE:
				showProgressDialog();
				break;
			case UI_PROGRESS_INVISIBLE:
				closeProgressDialog();
				setResult(RESULT_OK);
				finish();
				break;
			}
			super.handleMessage(msg);
		}

	};

	// Does the compression, upload call and cleanup off the main thread; onPostExecute hands back
	// to m_UI_Handler to end the screen.
	class PostAsyncTask extends FreePPAsyncTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... params) {
			// start file operation
			postMomentToServer();
			return null;
		}

		@Override
		protected void onPostExecute(Void arg0) {
			m_UI_Handler.sendEmptyMessage(UI_PROGRESS_INVISIBLE);
			super.onPostExecute(arg0);
		}
	}

	// Registers for image-load callbacks each time the screen becomes visible, so
	// onLoadImageComplete can fill thumbnails.
	@Override
	protected void onResume() {
		super.onResume();
		ImageAsyncLoader.registerListener(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Playback is stopped when the screen leaves the foreground; the null check covers the
		// case where nothing was ever played.
		if (null != m_mediaPlayer && m_mediaPlayer.isPlaying()) {
			stopAudio();
		}
	}

	@Override
	public void onBackPressed() {
		// Routes the system back key through the same click handler as the on-screen back button,
		// so both show the discard dialog.
		m_back_btn.performClick();
	}

	@Override
	public void onLoadImageComplete(ImageResult imageResult) {
		int type = imageResult.type;
		// Only gallery path-load results are handled; the result carries the target view, which
		// must be an ImageView to receive the drawable.
		if (type == ImageRequest.TYPE_REQ_IMAGE_BY_PATH_FOR_GALLERY) {
			View view = imageResult.getView();
			if (view == null || !(view instanceof ImageView)) {
				return;
			}
			ImageView iv = (ImageView) view;
			if (imageResult.getBitmap() != null) {
				iv.setImageDrawable(imageResult.newDrawable(this));
			}
		}
	}

	private void postMomentToServer() {
		String content = m_edit_text;
		String editText = m_edit_text;
		if (1000 < editText.length()) {
			Toast.makeText(this, R.string.STRID_067_022, Toast.LENGTH_SHORT)
					.show();
			return;
		} else {
			m_attachid = 0;// reset, start from 0
			// Compressed copies are uploaded, not the originals. Ids are numbered images first,
			// then audio: two images and a clip get ids 1, 2 and 3.
			ArrayList<String> compreessed_images = compressImages(getRealSelectedImagePaths());
			List<Attachment> attachments = new ArrayList<Attachment>();

			// If no attachment, just send content
			if (m_audio_path == null && compreessed_images.size() == 0) {
				// Create a empty Attachment instance
				Attachment attachment = new Attachment();
				attachment.setMine("");
				attachment.setPath("");
				attachment.setDuration(0);
				attachment.setAttachId(0);
				attachment.setMd5("");
				attachment.setSize(0);
				attachment.setCreateTime(DateUtil.getCurrentTime());
				attachment.setThumbnailImagePath("");
				attachments.add(attachment);
			} else {
				image_attach(compreessed_images, attachments);
				audio_attach(m_audio_path, attachments);
			}
			// Without audio or pictures the moment is sent as text only with a null attachment
			// list.
			if (m_audio_path == null && compreessed_images.size() == 0) {

				MomentsHelper.sendMoment(Util.getCurrentProfileId(),
						"friend", content, null, null);
			} else {
				MomentsHelper.sendMoment(Util.getCurrentProfileId(),
						"friend", content, attachments, null);
			}
			// Both the recorded clip and the temporary compressed pictures are deleted once the
			// send call returns.
			delAudioFile();
			delCompressImages(compreessed_images);

		}
	}

	// Each picture becomes a JPEG attachment with its MD5, byte size and file time; a size read
	// error is printed and leaves the size unset.
	private void image_attach(ArrayList<String> image_paths,
			List<Attachment> attachments) {

		if (image_paths.size() > 0) {
			for (int n = 0; n < image_paths.size(); n++) {
				Attachment attachment = new Attachment();
				attachment.setMine("image/jpeg");
				attachment.setPath(image_paths.get(n));
				// attachment index counter
				m_attachid = m_attachid + 1;
				attachment.setAttachId(m_attachid);
				// Generate MD5 code
				attachment.setMd5(Md5Util.getFileMD5(image_paths.get(n)));
				try {
					attachment.setSize(size_count(image_paths.get(n)));
				} catch (IOException e) {
					e.printStackTrace();
				}
				// Get create time
				attachment.setCreateTime(get_creat_time(image_paths.get(n)));
				attachment.setDuration(0);
				// No image thumbnail
				attachment.setThumbnailImagePath("");

				attachments.add(attachment);
			}
		} else {
			System.out.println("There is no image attached.");
		}

	}

	// The clip goes in as an AMR attachment whose duration is the whole-second length found in
	// addAudio.
	private void audio_attach(String audio_path, List<Attachment> attachments) {
		if (audio_path != null) {
			Attachment attachment = new Attachment();
			attachment.setMine("audio/amr");
			attachment.setPath(audio_path);
			attachment.setDuration(m_audio_cur_length);
			// attachment index counter
			m_attachid = m_attachid + 1;
			attachment.setAttachId(m_attachid);
			// Generate MD5 code
			attachment.setMd5(Md5Util.getFileMD5(audio_path));
			// attachment size
			try {
				attachment.setSize(size_count(audio_path));
			} catch (IOException e) {
				e.printStackTrace();
			}
			// Get create time
			attachment.setCreateTime(get_creat_time(audio_path));
			attachment.setThumbnailImagePath("");
			attachments.add(attachment);
		} else {
			System.out.println("There is no audio attached.");
		}
	}

	// Uses the file's last-modified time, converted to a string by DateUtil.
	private String get_creat_time(String file_path) {
		File file = new File(file_path);
		long time = file.lastModified();
		// Convert the timestamp to a time string
		String time_string = DateUtil.convertTimestampToTime(time);
		return time_string;
	}

	// Takes the size from FileInputStream.available() and widens the int to long.
	private long size_count(String file_path) throws IOException {
		File file = new File(file_path);
		FileInputStream fis = new FileInputStream(file);
		int size = fis.available();
		fis.close();
		return size;
	}

	// Copies each picture to a time-stamped file under MOMENTS_IMAGES_SAVE_PATH, keeping the
	// original extension. Only copies that compress successfully are returned, e.g. three pictures
	// where the second fails give a list of two; each success also replaces entry n of
	// m_image_selected_pics.
	private ArrayList<String> compressImages(ArrayList<String> images) {

		ArrayList<String> compressed_images = new ArrayList<String>();

		for (int n = 0; n < images.size(); n++) {
			String imgName = images.get(n);
			String suffix = imgName.substring(imgName.lastIndexOf("."),
					imgName.length());
			String newFile = SDCardUtil.MOMENTS_IMAGES_SAVE_PATH + "tmpcomp"
					+ System.currentTimeMillis() + suffix;
			if (ImageUtil.compressFile(imgName, newFile)) {
				compressed_images.add(newFile);
				m_image_selected_pics.set(n, newFile);
			}
		}

		return compressed_images;
	}

	private void delCompressImages(ArrayList<String> compressed_images) {
		if (compressed_images == null || compressed_images.isEmpty())
			return;
		for (String compressed_image : compressed_images) {
			File file = new File(compressed_image);
			if (file.exists()) {
				file.delete();
			}
		}
	}

	// del audio
	private void delAudioFile() {
		// The path is cleared only when a file was actually deleted, so a path to a missing file
		// is kept.
		if (!TextUtils.isEmpty(m_audio_path)) {
			File audioFile = new File(m_audio_path);
			if (audioFile.exists()) {
				audioFile.delete();
				m_audio_path = null;
			}// END: if(audioFile.exists())
		}// END: if (!TextUtils.isEmpty(m_audio_path))
	}

	// Touches outside do not dismiss the dialog; it stays until the post task ends.
	public void showProgressDialog() {
		m_progressDialog = DialogFactory.createProgressDlg(
				MomentPostTextActivityBack.this, getString(R.string.STRID_000_047));
		m_progressDialog.setCanceledOnTouchOutside(false);
		m_progressDialog.show();
	}

	public void closeProgressDialog() {
		if (null != m_progressDialog) {
			m_progressDialog.dismiss();
		}
	}

	// Stores the draft state under the SAVE_ keys so updataFromBundle can rebuild it after the
	// activity is recreated.
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt(SAVE_ENTRY_MODE, m_entry_mode);
		outState.putString(SAVE_EDIT_TEXT, m_edit_text);
		outState.putStringArrayList(SAVE_SELECTED_PICTURES,
				m_image_selected_pics);
		outState.putString(SAVE_CAMERA_PATH, m_image_camera_path);
		outState.putString(SAVE_AUDIO_PATH, m_audio_path);
		// Serializable m_at_data[ArrayList<Mom_At>];
		outState.putSerializable(SAVE_AT_DATA, m_at_data);
	}

	// -------------------------------------------------------
	// OnitemCLick of GridView
	// @override
	// -------------------------------------------------------
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {

		// A tap on the last cell opens the gallery only when that cell is the add tag; any other
		// cell opens the editor at that position with the real paths, and its result replaces the
		// list.
		if (position == m_image_selected_pics.size() - 1
				&& IMAGE_ADD_TAG.equals(m_image_selected_pics.get(m_image_selected_pics.size() - 1))) {
			startSelectedIMGActivity();
		} else {
			// ** Show Selected Pictures
			Intent intent = new Intent(MomentPostTextActivityBack.this,
					GalleryThumbnailsWindowsEditActivity.class);
			Freepp.getConfig().put("key.gallery.select.type", false);
			intent.putExtra(GalleryUtils.GALLERY_THUMBNAILS_NO, position);
			intent.putStringArrayListExtra(
					GalleryUtils.GALLERY_THUMBNAILS_SELECT_LIST,
					getRealSelectedImagePaths());
			startActivityForResult(intent, IMAGE_SHOW_REQUESTCODE);
		}
	}

	@SuppressWarnings("unused")
	private int getImageStillSelectedCount() {
		// The list size includes the add tag, so 3 pictures plus tag (size 4) leaves 9 - 4 + 1 =
		// 6; nine real pictures with no tag leave 0.
		if (9 == m_image_selected_pics.size()
				&& (!IMAGE_ADD_TAG.equals(m_image_selected_pics.get(8)))) {
			return 0;
		}

		return 9 - m_image_selected_pics.size() + 1;
	}

	@SuppressWarnings("unused")
	private ArrayList<String> getRealSelectedImagePaths() {
		ArrayList<String> items = new ArrayList<String>();
		for (String item : m_image_selected_pics) {
			if (IMAGE_ADD_TAG.equals(item)) {
				continue;
			} else {
				items.add(item);
			}

		}
		return items;
	}

	// Rebuilds the list as existing pictures, then new ones, then the add tag unless exactly nine
	// entries remain; an empty or null input changes nothing.
	private void addSelectedImagePaths(ArrayList<String> addItems) {
		if (null == addItems || 0 == addItems.size()) {
			return;
		}

		ArrayList<String> items = getRealSelectedImagePaths();

		m_image_selected_pics.clear();
		m_image_selected_pics.addAll(items);
		m_image_selected_pics.addAll(addItems);

		if (9 != m_image_selected_pics.size()) {
			m_image_selected_pics.add(IMAGE_ADD_TAG);
		}

		m_image_Adapter.notifyDataSetChanged();
	}

	private void setSelectedImagePaths(ArrayList<String> addItems) {
		m_image_selected_pics.clear();
		m_image_selected_pics.addAll(addItems);
		// An empty result leaves only the add tag; otherwise the tag is appended when there is
		// room and the last entry is not already the tag.
		if (0 == m_image_selected_pics.size()) {
			m_image_selected_pics.add(IMAGE_ADD_TAG);
		} else if (9 > m_image_selected_pics.size()
				&& !IMAGE_ADD_TAG.equals(m_image_selected_pics
						.get(m_image_selected_pics.size() - 1))) {
			m_image_selected_pics.add(IMAGE_ADD_TAG);
		}

		m_image_Adapter.notifyDataSetChanged();
	}

	private void setImageDragTipsVisible() {
		// Drag tips are shown only when at least one picture is present.
		if (IMAGE_ADD_TAG.equals(m_image_selected_pics.get(0))) {
			m_image_drag_tips.setVisibility(View.GONE);
		} else {
			m_image_drag_tips.setVisibility(View.VISIBLE);
		}
	}

	// Single-path version used for a camera photo; it rebuilds the list the same way, so the add
	// tag stays last.
	private void addSelectedImagePaths(String addItem) {
		if (TextUtils.isEmpty(addItem)) {
			return;
		}

		ArrayList<String> items = getRealSelectedImagePaths();

		m_image_selected_pics.clear();
		m_image_selected_pics.addAll(items);
		m_image_selected_pics.add(addItem);

		if (9 != m_image_selected_pics.size()) {
			m_image_selected_pics.add(IMAGE_ADD_TAG);
		}

		m_image_Adapter.notifyDataSetChanged();
	}

	// One @-mention; it implements Serializable so the whole mention list can be saved in the
	// instance-state Bundle.
	private static class Mom_At implements Serializable {
		private static final long serialVersionUID = 1L;
		public String m_num;// mobile number of AT-user
		public String m_freeppId;// freepp id of AT-user
		public String m_name;// AT-user name in the frrppAddressbook

		public Mom_At(String num, String freeppId, String name) {
			m_num = num;
			m_freeppId = freeppId;
			m_name = name;
		}

		@Override
		public String toString() {
			return "num=" + m_num + "|id=" + m_freeppId + "|name=" + m_name;
		}

	}
}
