/*
 * Composes a moment post from text with emoji, up to nine images, one audio clip or one video,
 * plus a mention list and a public or friends-only choice, either as a new post or as an edit of a
 * stored moment. onCreate wires the views, and get_post_method may jump straight into a camera,
 * picker or recorder. onActivityResult folds each child-screen result into m_selectPath,
 * audio_filePath or video_filePath and recolours the post button through checkDataExist. Posting
 * shows a dialog through m_PostHandler and runs PostAsyncTask, which may compress the video,
 * prepares images and hands attachments to MomentsHelper. The screen closes when the moments
 * manager reports back through handleMessage, or after a 120-second timeout.
 */
package com.elvefen.faces.android.ui.moments;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.DataSetObserver;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.DrawableContainer;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.FileProvider;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.elvefen.faces.android.R;
import com.elvefen.faces.android.entity.StickerPackage;
import com.elvefen.faces.android.entity.moment.Attachment;
import com.elvefen.faces.android.entity.moment.BaseMoment;
import com.elvefen.faces.android.entity.moment.Moment;
import com.elvefen.faces.android.http.FileUploadProgress;
import com.elvefen.faces.android.http.HttpUploadCallbackListener;
import com.elvefen.faces.android.http.HttpUtil;
import com.elvefen.faces.android.http.NIMHttpCallbackManager;
import com.elvefen.faces.android.manager.impl.MomentsManager;
import com.elvefen.faces.android.manager.impl.StickerManager;
import com.elvefen.faces.android.manager.impl.UiEventCenter;
import com.elvefen.faces.android.manager.message.MomentManagerUiMessage;
import com.elvefen.faces.android.system.Freepp;
import com.elvefen.faces.android.system.FreeppApplication;
import com.elvefen.faces.android.ui.base.BaseActivity;
import com.elvefen.faces.android.ui.dialog.DialogFactory;
import com.elvefen.faces.android.ui.gallery.GalleryThumbnailsMainActivity;
import com.elvefen.faces.android.ui.gallery.GalleryThumbnailsWindowsEditActivity;
import com.elvefen.faces.android.ui.gallery.adapter.GalleryThumbnailsDragAdapter;
import com.elvefen.faces.android.ui.gallery.widget.GalleryThumbnailsDragGridView;
import com.elvefen.faces.android.ui.mms.ConfirmImageActivity;
import com.elvefen.faces.android.ui.mms.EmojiRes;
import com.elvefen.faces.android.ui.mms.MsgListActivity;
import com.elvefen.faces.android.ui.mms.conv.SelectContactListActivity;
import com.elvefen.faces.android.ui.mms.widget.SmiliesEditText;
import com.elvefen.faces.android.ui.mms.widget.StickerGridview;
import com.elvefen.faces.android.ui.video.VideoRecoder2Activity;
import com.elvefen.faces.android.ui.video.VideoUtils;
import com.elvefen.faces.android.utility.DateUtil;
import com.elvefen.faces.android.utility.FileChooser;
import com.elvefen.faces.android.utility.FileLog;
import com.elvefen.faces.android.utility.FileUtil;
import com.elvefen.faces.android.utility.FreePPAsyncTask;
import com.elvefen.faces.android.utility.GalleryUtils;
import com.elvefen.faces.android.utility.ImageAsyncLoader;
import com.elvefen.faces.android.utility.ImageRequest;
import com.elvefen.faces.android.utility.ImageResult;
import com.elvefen.faces.android.utility.ImageUtil;
import com.elvefen.faces.android.utility.Md5Util;
import com.elvefen.faces.android.utility.PermissionUtil;
import com.elvefen.faces.android.utility.Print;
import com.elvefen.faces.android.utility.SDCardUtil;
import com.elvefen.faces.android.utility.ThemeUtils;
import com.elvefen.faces.android.utility.Util;
import com.lansosdk.videoeditor.LanSoEditor;
import com.lansosdk.videoeditor.VideoEditor;
import com.lansosdk.videoeditor.onVideoEditorEncodeChangedListener;
import com.lansosdk.videoeditor.onVideoEditorProgressListener;
import com.muzhi.camerasdk.FilterImageActivity;
import com.muzhi.camerasdk.PhotoPickActivity;
import com.muzhi.camerasdk.model.CameraSdkParameterInfo;
import com.roryhool.commonvideolibrary.MediaHelper;
import com.squareup.picasso.Picasso;

import fm.jiecao.jcvideoplayer_lib.JCVideoPlayer;
import fm.jiecao.jcvideoplayer_lib.JCVideoPlayerStandard;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;

/**
 * Activity to add text moment
 */
@SuppressLint("ClickableViewAccessibility")
public class MomentPostTextActivity extends BaseActivity  implements View.OnClickListener, ImageAsyncLoader.ImageLoadedComplete, Handler.Callback, HttpUploadCallbackListener {

	// activity context
	private Context mContext;

	/**
	 * Cap on selected images. The grid's add-image sentinel takes the last cell only while fewer
	 * than this many real paths are held, and add_img and the grid's edit path publish 9 minus the
	 * current count as the free slots.
	 */
	public static int IMAGE_MAX_SELECT = 9;

	public static final String SYSTEM_FACE = "system_face";
	/**
	 * Target size handed to both video compressors and the size threshold used by
	 * needCompressVideo.
	 */
	public static final int VIDEO_MIN_SIZE = 480;
	/**
	 * Emoji cells per keyboard page; each page then gets one delete cell at this index, which is
	 * why a click at position emojiTotalPage means delete.
	 */
	private static final int emojiTotalPage = 20;

	// UI references
	private ImageView m_momn_back_btn;
	TextView m_momn_audio_length;
	private ImageButton m_momn_pic_input;
	private RelativeLayout m_momn_audio_input;
	private ImageButton m_momn_audio_play_btn;
	private ImageButton m_momn_audio_del_btn;
	protected ImageView m_btn_choose_face;
	private ImageView m_delelt;
	ImageButton momn_audio_arror;
	LinearLayout m_momn_face_layout;

	private GalleryThumbnailsDragGridView m_galleryDragGridView;
	private GalleryThumbnailsDragAdapter m_galleryDragAdapter;
	private TextView m_momn_image_drag_text;

	// whether compress video automatically or not when select video
	private boolean selectAndCompressVideo = false;

	/**
	 * Runs the posting dialog on the main thread; PostAsyncTask and handleMessage reach the UI
	 * only by sending it messages. VISIBLE opens a dialog if none is open and arms the timeout,
	 * INVISIBLE closes it, disarms the timeout and returns the result, TIMEOUT gives up, and
	 * COMPRESS opens the dialog before video compression starts.
	 */
	private Handler m_PostHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case POST_PROGRESS_VISIBLE:
					if (m_progressDialog == null)
						showProgressDialog();
					// 1000 * 120 ms is 120 seconds. Each VISIBLE message schedules one more
					// timeout, and a later INVISIBLE clears all pending ones with removeMessages.
					sendEmptyMessageDelayed(POST_PROGRESS_TIMEOUT, 1000 * 120);
					break;
				case POST_PROGRESS_INVISIBLE:
					closeProgressDialog();
					removeMessages(POST_PROGRESS_TIMEOUT);

					Intent intent = new Intent();
					// The caller receives the privacy choice, the manager's result code as
					// exitFlag (arg1 set by handleMessage) and the edited moment id, which is
					// empty for a new post.
					intent.putExtra("publicType", rbOpen.isChecked() ? "all" : "friend");
					intent.putExtra("exitFlag", msg.arg1);
					intent.putExtra("momentId", mEditMomentId);
					setResult(RESULT_MOMENT_SEND, intent);
					finish();
					break;

				// No create or modify answer arrived within the window, so the background task is
				// cancelled and the screen closes without setting a result.
				case POST_PROGRESS_TIMEOUT:
					closeProgressDialog();
					if (m_postAsyncTask != null) {
						m_postAsyncTask.cancel(true);
					}
					finish();
					break;
				case POST_COMPRESS_VIDEO:
					showProgressDialog();
					break;

			}
			super.handleMessage(msg);
		}
	};
	protected static final int POST_PROGRESS_VISIBLE = 0;
	protected static final int POST_PROGRESS_INVISIBLE = 1;
	protected static final int POST_PROGRESS_TIMEOUT = 2;
	protected static final int POST_COMPRESS_VIDEO = 3;

	/**
	 * Only the latest task is kept, so TIMEOUT can cancel it.
	 */
	private PostAsyncTask m_postAsyncTask;

	/**
	 * Attachment id counter: reset to 0 in postMomentToServer, then bumped once for each image,
	 * then the audio, then the video attachment.
	 */
	int attachid = 0;
	/**
	 * Set to 1 when get_post_method launches a capture straight from the start intent. If that
	 * capture is cancelled and nothing else was entered, onActivityResult closes the screen; most
	 * result branches reset it to 0.
	 */
	int attachDirect = 0;

	/**
	 * Request codes for startActivityForResult. The photo picker is launched with the literal code
	 * 200 instead of one of these, and RESULT_MOMENT_SEND is the result code this screen returns
	 * to its caller.
	 */
	private static final int CAMERA_REQUEST = 1888;
	private static final int VIDEO_REQUEST = 8000;
	public static int RESULT_MOMENT_SEND = 1;

	private static final int MOMENT_AUDIO_RESULT = 2;
	private static final int MOMENT_IMAGE_RESULT = 3;
	// initial result
	private static final int MOMENT_MENTION_RESULT = 5;
	// update result
	public static int MOMENT_IMAGE_EDIT_RESULT = 6;
	public static int MOMENT_VIDEO_EDIT_RESULT = 7;
	public static int RESULT_CONFIRM_IMAGE = 9;
	private static final String TAG = MomentPostTextActivity.class.getSimpleName();

	/**
	 * Request codes for permission prompts; onRequestPermissionsResult switches on them and reruns
	 * get_post_method once the needed grants arrive.
	 */
	private final int READ_PERMISSION_FROM_AUDIO = 0x21;
	private final int READ_PERMISSION_FROM_CAMERA = 0x2c;
	private final int READ_PERMISSION_FROM_ALBUM = 0x37;

	/**
	 * The single progress dialog; null means none is showing, which the handler and both progress
	 * callbacks test before touching it.
	 */
	private AlertDialog m_progressDialog;

	/**
	 * Selected sticker package and current emoji page; the page index turns a grid position into
	 * an index of mEmojiTexts.
	 */
	private int mIconPosition = 0;
	private int mCurrenPage = 0;
	private List<StickerPackage> mStickerPackageInfoList = new ArrayList<StickerPackage>();
	/**
	 * One view per emoji page, rebuilt by showSelectedStickerView and served to the pager by
	 * momn_ViewPagerAdapter.
	 */
	private List<View> listView = new ArrayList<View>();

	// audio file path
	private String audio_filePath = null;
	// video file path
	private String video_filePath = null;
	// first frame of video file path when take video
	private String videoFirstFramePhoto = null;
	// image path list from gallery
	private ArrayList<String> m_realPath;
	// compressed image path list from gallery
	private ArrayList<String> m_compressPath;
	/**
	 * Paths shown in the drag grid. The list may end with the IMG_ADD_BTN sentinel, so code that
	 * treats entries as files strips it first.
	 */
	private ArrayList<String> m_selectPath = new ArrayList<String>();
	private ArrayList<String> m_selectPath_new_add = new ArrayList<String>();
	private MediaPlayer mediaPlayer = null;

	// audio length tran
	String audio_length;
	/**
	 * Holds getDuration()/1000 from doResultForAudio. startProgressBar multiplies it back by 1000
	 * to get a millisecond range for the bar, and audio_attach sends it as the attachment
	 * duration.
	 */
	int audio_length_ms;

	private int video_length;

	Uri mCapturedImageURI;

	@SuppressLint("HandlerLeak")
	private Handler m_AudioProgressBarHandler = new Handler();
	private ProgressBar progressbarAudio;
	private Handler m_AudioLengthTextViewHandler = new Handler();

	// smile profile ViewPager
	private ViewPager viewPager;
	// smile profile vielPager indictor
	private LinearLayout viewpagerIndicator;
	// sticker package icon layout
	private LinearLayout mlayout;
	private momn_ViewPagerAdapter mViewPagerAdapter;

	/**
	 * Audio preview state: 0 no clip, 1 loaded or stopped, 2 playing. It is static, so every
	 * instance of this activity shares it.
	 */
	private static int m_momn_audio_play_status = 0;

	/**
	 * Both runnables reschedule themselves every PROGESS_FREQUENCY ms through their handlers until
	 * removeCallbacks stops them on completion, stop or pause.
	 */
	protected Runnable m_updataProgressTimer = new Runnable() {
		@Override
		public void run() {
			updateProgressData();
		}
	};
	protected Runnable m_updataLengthTextViewTimer = new Runnable() {
		@Override
		public void run() {
			updateLengthTextViewData();
		}
	};

	/**
	 * Polling interval in milliseconds for the audio progress bar and the remaining-time label.
	 */
	private static int PROGESS_FREQUENCY = 50;

	// audio length unit: seconds
	private int gloabl_audio_length;

	/**
	 * Free image slots, 9 minus the current real count, written to the Freepp config before the
	 * gallery or edit screen opens.
	 */
	private int image_reset_selected_count = 0;

	private TextView m_momn_at_input_result;
	private View m_momn_at_input_sep_line;
	private RelativeLayout m_momn_at_contact;

	private RelativeLayout scrollView1;
	InputMethodManager imm;

	/**
	 * Marker string for the add-image cell. Most checks compare it with ==, so a cell is
	 * recognised by this field's own String instance, which is the one added to the lists.
	 */
	String IMG_ADD_BTN = "IMG_ADD_BTN";

	private SmiliesEditText m_smiliesEditText;

	/**
	 * Chooses the in-app recorder over the system camera intent in get_post_method and is passed
	 * to the gallery as use.diy.camera.
	 */
	private boolean mUseDIYCamera = true;


	private LinearLayout llMomentPrivacy;
	private LinearLayout llOpen;
	private LinearLayout llFriend;
	private RadioButton rbOpen;
	private RadioButton rbFriend;
	protected static final int MAXMENTIONCOUNT = 10;

	/**
	 * Mention state from the contact picker: comma-separated numbers, names and ids. The ids are
	 * also copied into mentionid_jsonArray, which postMomentToServer sends as a JSON string.
	 */
	private String momn_at_names_show = "";
	private String momn_at_nums = null;
	private String momn_at_names = null;
	private String momn_at_freeppid = null;
	JSONArray mentionid_jsonArray = new JSONArray();
	String[] momn_at_freeppid_array;
	String[] momn_at_names_array;

	private LinearLayout llContent;

	private ImageView m_momn_do_post_btn;
	private RelativeLayout rlTitleBar;
	private TextView titleText;
	/**
	 * Cleared on the first accepted post tap so a second tap cannot start another PostAsyncTask;
	 * no code in this class sets it back.
	 */
	private boolean post_btn_enable = true;
	/**
	 * True when the video came from the in-app recorder. needCompressVideo then skips compression,
	 * and back_momn_post deletes the video and its cover on discard.
	 */
	private boolean videoFromDiy = false;


	/**
	 * Acts on the launch extras. send_way 0 opens the recorder or system camera, 1 the photo
	 * picker and 3 the audio recorder, while -1 loads images passed in a CameraSdkParameterInfo.
	 * Bundle.getInt yields 0 for a missing key, so extras without send_way take the camera branch.
	 * An edit_moment_id that resolves to a stored moment switches the launch actions off.
	 */
	private void get_post_method() {
		if (getIntent() == null || getIntent().getExtras() == null) {
			System.out.println("get_post_method NONE");
		} else {
			int send_way = getIntent().getExtras().getInt("send_way");
			mEditMomentId = getIntent().getExtras().getString("edit_moment_id", "");
			if (!"".equals(mEditMomentId)) {
				mEditMoment = MomentsManager.getInstance().getMoment(mEditMomentId);
			}
			if (send_way == -1) {
				mCameraSdkParameterInfo = (CameraSdkParameterInfo) getIntent().getSerializableExtra("extra_camerasdk_parameter");
				if (mCameraSdkParameterInfo != null) {
					sendCameraFilter(mCameraSdkParameterInfo.getImage_list());
				}
			}
			// The intent is cleared only once a capture or picker is started, so calling this
			// again after a permission grant reruns the branch for send_way, while a call after
			// a start sees no intent and does nothing.
			switch (send_way) {
				case 0:
					if (null == mEditMoment) {
						// Needs storage, camera and microphone; the answer is judged in
						// onRequestPermissionsResult under READ_PERMISSION_FROM_CAMERA.
						List<String> noPermission = PermissionUtil.checkPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.CAMERA", "android.permission.RECORD_AUDIO");
						if (noPermission.size() != 0) {
							ActivityCompat.requestPermissions(this,
									noPermission.toArray(new String[noPermission.size()]),READ_PERMISSION_FROM_CAMERA);


						} else {
							setIntent(null);
							attachDirect = 1;
							if (mUseDIYCamera) {
								startActivityForResult(new Intent(this, VideoRecoder2Activity.class), VIDEO_REQUEST);
							} else {
								// 默认拍照
								FileChooser.createDirectory(SDCardUtil.IMAGE_PATH);
								// The file is named takephoto_ plus the current milliseconds under
								// IMAGE_PATH. The name is kept in m_takePhotoTempName because the
								// camera result branch reads the path from that field, not from
								// the result intent.
								m_takePhotoTempName = String.format(Locale.US, "%stakephoto_%d.jpg", SDCardUtil.IMAGE_PATH, System.currentTimeMillis());
								File out = new File(m_takePhotoTempName);
								Uri uri;
								Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
								if (android.os.Build.VERSION.SDK_INT >= 24) {
									uri = FileProvider.getUriForFile(Freepp.context,Freepp.context.getPackageName() + ".android7.fileprovider", out);

								} else {
									uri = Uri.fromFile(out);
								}
								intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
								startActivityForResult(intent, CAMERA_REQUEST);
							}
						}
					}
					break;
				case 1:// camera filter
					if (null == mEditMoment) {
						List<String> noPermission = PermissionUtil.checkPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE");
						if (noPermission.size() == 0) {
							setIntent(null);
							// Passes the current parameter object, so the picker opens with
							// whatever images it already lists.
							CameraFilter(mCameraSdkParameterInfo);
						} else {
							ActivityCompat.requestPermissions(this,
									noPermission.toArray(new String[noPermission.size()]),
									READ_PERMISSION_FROM_ALBUM);
						}
					}
					break;
				case 3:// audio
					if (null == mEditMoment) {
						List<String> noPermission = PermissionUtil.checkPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.RECORD_AUDIO");
						if (noPermission.size() != 0) {
							ActivityCompat.requestPermissions(this,
									noPermission.toArray(new String[noPermission.size()]),
									READ_PERMISSION_FROM_AUDIO);
						} else {
							setIntent(null);
							attachDirect = 1;
							Intent audio_intent = new Intent();
							audio_intent.setClass(this, MomentPostAudioActivity.class);
							startActivityForResult(audio_intent, MOMENT_AUDIO_RESULT);
						}
					}
					break;
			}
		}
	}

	/**
	 * Seeds the grid with the add sentinel when nothing is selected and hides the standalone
	 * picture button; that button, when shown, opens the camera-or-picker chooser.
	 */
	private void momn_image_post() {
		if (m_selectPath.size() == 0) {
			m_selectPath.add(IMG_ADD_BTN);
		}
		m_momn_pic_input.setVisibility(View.GONE);
		m_momn_pic_input.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				cameraFilter();
			}
		});
	}

	/**
	 * Drops a trailing sentinel, then opens the gallery limited to the free slots. Example: four
	 * images plus the sentinel lose the sentinel and 9 - 4 = 5 slots are offered. The current list
	 * is sent as the gallery's starting selection.
	 */
	protected void add_img() {
		if (m_selectPath.size() > 0 && m_selectPath.get(m_selectPath.size() - 1) == IMG_ADD_BTN) {
			m_selectPath.remove(m_selectPath.size() - 1);
		}
		image_reset_selected_count = MomentPostTextActivity.IMAGE_MAX_SELECT
				- m_selectPath.size();

		Intent intent = new Intent();
		Freepp.getConfig().put("key.gallery.select.max", image_reset_selected_count);
		Freepp.getConfig().put("key.gallery.select.type", false);
		Freepp.getConfig().put("use.diy.camera", mUseDIYCamera);
		intent.setClass(this,GalleryThumbnailsMainActivity.class);
		intent.putExtra(GalleryUtils.GALLERY_THUMBNAILS_SELECT_LIST, m_selectPath);
		startActivityForResult(intent, MOMENT_IMAGE_RESULT);
	}

	/**
	 * Routes each child-screen result by request and result code. The picker's request 200 matches
	 * no branch, ends in the final else, and is parsed by getBundle after the chain.
	 * enablePostButtonCheck runs on every path that does not return early.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		System.out.println("MomentPostTextActivity onActivityResult requestCode="
				+ requestCode);
		System.out.println("MomentPostTextActivity onActivityResult resultCode="
				+ resultCode);

		// A cancelled capture that was launched straight from the start intent, with nothing else
		// entered, closes the screen instead of leaving an empty editor.
		if (resultCode == RESULT_CANCELED) {
			//input empty
			if (!checkDataExist() && attachDirect == 1) {
				finish();
			}
		}

		if (requestCode == MOMENT_IMAGE_RESULT && resultCode == RESULT_OK) {
			attachDirect = 0;
			if (m_selectPath != null && m_selectPath.size() == 1 && m_selectPath.get(0) == IMG_ADD_BTN) {
				m_selectPath.remove(0);
			}
			m_selectPath_new_add = data.getStringArrayListExtra(GalleryUtils.GALLERY_THUMBNAILS_SELECT_LIST);
			if (m_selectPath_new_add.size() > 0) {

				// One new image goes through ConfirmImageActivity first and is added when that
				// screen answers under RESULT_CONFIRM_IMAGE; several images are appended directly
				// and the grid is redrawn.
				if (m_selectPath_new_add.size() == 1) {

					Intent intent = new Intent(this, ConfirmImageActivity.class);
					String path = m_selectPath_new_add.get(0);
					intent.putExtra("images", path);
					intent.putExtra("from", 1);
					intent.putExtra("direct_send", false);
					startActivityForResult(intent, RESULT_CONFIRM_IMAGE);

				} else {
					m_selectPath.addAll(m_selectPath_new_add);
					momn_image_drag();
				}
			}
		} else if (requestCode == MOMENT_IMAGE_RESULT && resultCode == RESULT_CANCELED) {
			attachDirect = 0;
			momn_image_drag();
		} else if (requestCode == MOMENT_IMAGE_EDIT_RESULT && resultCode == RESULT_OK) {
			attachDirect = 0;
			// 获取主页传递的信息
			m_selectPath = data.getStringArrayListExtra(GalleryUtils.GALLERY_THUMBNAILS_SELECT_LIST);
			// The edit screen returns the whole list. An empty list also empties the picker
			// parameters, so checkDataExist and later picker launches see no images.
			if (m_selectPath.size() == 0) {
				mCameraSdkParameterInfo.getImage_list().clear();
			} else {
				mCameraSdkParameterInfo = (CameraSdkParameterInfo) data.getSerializableExtra("extra_camerasdk_parameter");
			}
			momn_image_drag();
		} else if (requestCode == MOMENT_VIDEO_EDIT_RESULT && resultCode == RESULT_OK) {
			// An OK from the video player screen removes the video from the draft.
			delVideoUI();

		} else if (requestCode == MOMENT_AUDIO_RESULT && resultCode == RESULT_OK) {
			// doResultForAudio reads the clip length and shows the audio row.
			audio_filePath = data.getExtras().getString("audio_filePath");
			doResultForAudio();

		} else if (requestCode == MOMENT_AUDIO_RESULT && resultCode == RESULT_CANCELED) {
			attachDirect = 0;
			System.out.println("MomentPostTextActivity onActivityResult Audio Cancel.");

		} else if (requestCode == CAMERA_REQUEST && resultCode == RESULT_OK) {
			// get camera photo , send to gallery list
			attachDirect = 0;

			// The field is read and cleared here, so it holds a path only while a camera capture
			// is pending; an existing photo then goes to ConfirmImageActivity.
			String filePath = m_takePhotoTempName;
			m_takePhotoTempName = null;
			if (TextUtils.isEmpty(filePath)) return;
			File file = new File(filePath);
			if (file.exists()) {
				Intent intent = new Intent(this, ConfirmImageActivity.class);
				String ConfirmImage_path = filePath;
				intent.putExtra("images", ConfirmImage_path);
				intent.putExtra("from", 2);
				intent.putExtra("direct_send", false);
				startActivityForResult(intent, RESULT_CONFIRM_IMAGE);
			}

		} else if (requestCode == CAMERA_REQUEST && resultCode == RESULT_CANCELED) {
			attachDirect = 0;
			System.out.println("MomentPostTextActivity onActivityResult Camera Cancel.");

		} else if ((requestCode == VIDEO_REQUEST && resultCode == RESULT_OK)||(requestCode==3&& resultCode ==8888)) {

			videoFromDiy = true;
			attachDirect = 0;
			String filePath = data.getExtras().getString("filename");
			videoFirstFramePhoto = data.getExtras().getString("VideoFirstFramePhoto");
			doResultForVideo(filePath);

		} else if (requestCode == VIDEO_REQUEST && resultCode == RESULT_CANCELED) {
			attachDirect = 0;
			System.out.println("MomentPostTextActivity onActivityResult Camera Cancel.");

		} else if (requestCode == MOMENT_MENTION_RESULT && resultCode == RESULT_OK) {
			attachDirect = 0;
			if (data == null) {
				return;
			}
			momn_at_nums = data.getStringExtra("selected_user_nums");
			momn_at_names = data.getStringExtra("selected_user_names");
			momn_at_freeppid = data.getStringExtra("selected_user_freeppids");
			Print.i(">>>>", "numbers = " + momn_at_nums);
			Print.i(">>>>", "names = " + momn_at_names);
			Print.i(">>>>", "ids = " + momn_at_freeppid);
			Print.i(">>>>", "jsonArray = " + mentionid_jsonArray.length());

			// The previous selection is replaced, not merged. Names arrive comma-separated, so
			// "a,b" is shown as "@a, @b", and the ids string is split on commas into the fresh
			// JSON array.
			mentionid_jsonArray = new JSONArray();
			// A null names extra hides the mention row and separator.
			if (momn_at_names != null) {
				momn_at_freeppid_array = momn_at_freeppid.split(",");
				momn_at_names_show = momn_at_names.replaceAll(",", ", @");
				momn_at_names_show = "@" + momn_at_names_show;
				for (int i = 0; i < momn_at_freeppid_array.length; i++) {
					mentionid_jsonArray.put(momn_at_freeppid_array[i]);
				}
				m_momn_at_input_result.setVisibility(View.VISIBLE);
				m_momn_at_input_sep_line.setVisibility(View.VISIBLE);
				m_momn_at_input_result.setText(momn_at_names_show);
			} else {
				m_momn_at_input_result.setVisibility(View.GONE);
				m_momn_at_input_sep_line.setVisibility(View.GONE);
			}
		} else if (requestCode == RESULT_CONFIRM_IMAGE) {
			// A null result redraws the grid and reapplies the existing picker list, so dismissing
			// the confirm screen keeps the earlier images.
			if (data == null)
			{
				momn_image_drag();
				if (mCameraSdkParameterInfo != null && !mCameraSdkParameterInfo.getImage_list().isEmpty() && mCameraSdkParameterInfo.getImage_list().get(0) != null)
					sendCameraFilter(mCameraSdkParameterInfo.getImage_list());
				return;
			}

			mCameraSdkParameterInfo = (CameraSdkParameterInfo) data.getSerializableExtra("extra_camerasdk_parameter");
			FileLog.log_e(TAG, "MomentPostTextActivity-----------------CameraSdkParameterInfo: " +  mCameraSdkParameterInfo.getImage_list().get(0), null);
			String mCurrentPhotoPath = mCameraSdkParameterInfo.getImage_list().get(0);
			// Only the first returned path is checked; if it is empty or missing on disk the grid
			// is redrawn unchanged.
			if (TextUtils.isEmpty(mCurrentPhotoPath) || !(new File(mCurrentPhotoPath).exists())) {
				momn_image_drag();
				return;
			}
			if (m_selectPath == null) {
				m_selectPath = new ArrayList<>();
			}
			if (m_selectPath.size() == 1 && m_selectPath.get(0) == IMG_ADD_BTN) {
				m_selectPath.remove(0);
			}
			m_selectPath.add(mCurrentPhotoPath);
			// sendCameraFilter clears m_selectPath and refills it from the parameter list, so the
			// grid ends up showing exactly the list returned by the confirm screen.
			sendCameraFilter(mCameraSdkParameterInfo.getImage_list());
		} else {
			attachDirect = 0;
			System.out.println("Unexpected onActivityResult.requestCode="
					+ requestCode + "   resultCode=" + resultCode);
		}
		// Picker results from CameraFilter and cameraFilter use request code 200 and are applied
		// here, after the branch chain.
		if (requestCode == 200 && data != null) {
			getBundle(data.getExtras());
		}
		// Keeps the post button tint in step with whatever the branch above changed.
		enablePostButtonCheck();
	}

	private String m_takePhotoTempName;

	/**
	 * Applies a photo-picker result. A missing parameter object or a null first path ends it. A
	 * video result derives a cover image and, only when selectAndCompressVideo is set, shrinks the
	 * file on a worker thread while doResultForVideo shows it at once; otherwise the image list
	 * replaces the grid. mFromCameraSdkFilter is set so compressImages later copies images instead
	 * of resizing them.
	 */
	private void getBundle(Bundle extras) {
		if (extras != null) {
			mCameraSdkParameterInfo = (CameraSdkParameterInfo) extras.getSerializable("extra_camerasdk_parameter");
			if(mCameraSdkParameterInfo == null || mCameraSdkParameterInfo.getImage_list().get(0) == null) {
				return;
			}
			mFromCameraSdkFilter = true;
			if (mCameraSdkParameterInfo.isVideo()) {
				//传递了视频
				videoFromDiy = false;
				attachDirect = 0;
				final String filename = mCameraSdkParameterInfo.getImage_list().get(0);
				// The cover is written under MOMENTS_VIDEO_SAVE_PATH with a name from
				// VideoRecoder2Activity.getDate(); a finished compression replaces it with a cover
				// of the new file.
				videoFirstFramePhoto = VideoUtils.getVideoFirstFramePhotoPath(filename,SDCardUtil.MOMENTS_VIDEO_SAVE_PATH +VideoRecoder2Activity.getDate() + ".jpg");
				FileLog.log(TAG, "视频封面1：path=" + videoFirstFramePhoto);
				if(selectAndCompressVideo){
					// Opens the dialog whose message the compression progress listener below
					// updates.
					m_PostHandler.sendEmptyMessage(POST_COMPRESS_VIDEO);
					new Thread(new Runnable() {
						@Override
						public void run() {
							// Progress arrives on the worker thread, so the label update is posted
							// with runOnUiThread and skipped once the dialog is gone.
							String compressVideoPath = compressVideo(true,VideoRecoder2Activity.VIDEO_DIRECTOR, filename,new onVideoEditorProgressListener() {
								@Override
								public void onProgress(VideoEditor v, final int percent) {
									runOnUiThread(new Runnable() {
										@Override
										public void run() {
											if (m_progressDialog != null) {
												TextView tv = (TextView) m_progressDialog.findViewById(R.id.message);
												tv.setText(getString(R.string.STRID_000_053) + "... " + String.valueOf(percent) + "%");
											}
										}
									});
								}
							});


							// 视频压缩成功之后，替换原文件路径
							FileLog.log(TAG, "视频压缩完成:"+"compressVideoPath="+compressVideoPath);
							// Only a non-empty path to an existing file replaces video_filePath;
							// if compression fails the original path stays.
							if (!TextUtils.isEmpty(compressVideoPath) && new File(compressVideoPath).exists()){
								video_filePath = compressVideoPath;
								final String CurrentTimeString = SDCardUtil.MOMENTS_VIDEO_SAVE_PATH +VideoRecoder2Activity.getDate() + ".jpg";
								videoFirstFramePhoto = VideoUtils.getVideoFirstFramePhotoPath(video_filePath, CurrentTimeString);
								FileLog.log(TAG, "视频封面2：path=" + videoFirstFramePhoto);
							}
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									closeProgressDialog();
								}
							});
						}
					}).start();
				}
				// Runs at once on the main thread, so the preview shows the original file while
				// the worker thread may later swap video_filePath and videoFirstFramePhoto.
				doResultForVideo(filename);
			}else
				sendCameraFilter(mCameraSdkParameterInfo.getImage_list());
		}
	}

	/**
	 * Removes the video from the draft and shows the picture button again; the files themselves
	 * stay on disk.
	 */
	private void delVideoUI() {
		attachDirect = 0;
		m_momn_pic_input.setVisibility(View.VISIBLE);
		video_root.setVisibility(View.GONE);
		video_filePath = null;
		videoFirstFramePhoto = null;
		enablePostButtonCheck();
	}

	/**
	 * Tints the post button with one colour filter when checkDataExist finds something to post and
	 * another when not. Taps are still accepted and checked again in the click handler.
	 */
	private void enablePostButtonCheck() {
		if (checkDataExist()) m_momn_do_post_btn.setColorFilter(-1);
		else m_momn_do_post_btn.setColorFilter(-3355444);

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.moment_post_text_activity);

		// keep activity context
		mContext = this;

		// set title
		rlTitleBar = (RelativeLayout) findViewById(R.id.relativeLayout1);
		rlTitleBar.setBackgroundColor(ThemeUtils.getColorByIndex());
		titleText = (TextView) findViewById(R.id.title_text);

		// The grid, picture button and drag label are looked up before get_post_method because its
		// send_way -1 path already fills the grid through momn_image_drag.
		m_galleryDragGridView = (GalleryThumbnailsDragGridView) findViewById(R.id.grdview_gallery_drag);
		m_momn_at_input_result = (TextView) findViewById(R.id.momn_at_input_result);
		m_momn_at_input_sep_line = findViewById(R.id.momn_at_input_sep_line);

		m_selectPath_new_add = new ArrayList<String>();
		m_selectPath = new ArrayList<String>();
		m_momn_pic_input = (ImageButton) findViewById(R.id.momn_pic_input);
		m_momn_image_drag_text = (TextView) findViewById(R.id.momn_image_drag_text);
		get_post_method();
		btn_choose_faceonclick();
		ready_emoji_data();
		initView();
		initStickerpkg();
		// show reads entry mIconPosition of the list that initStickerpkg just filled, so it must
		// come after it.
		show();
		face_kb_tab_show();
		momn_image_post();

		//post button
		m_momn_do_post_btn = (ImageView) findViewById(R.id.iv_momn_do_post);
		m_momn_do_post_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// Checks run in order: network, then content, then the single-post guard. An edit
				// with nothing changed gets its own message.
				if (!HttpUtil.isInternetAvailable()) {
					Toast.makeText(mContext, R.string.STRID_067_050, Toast.LENGTH_SHORT).show();
					return;
				}
				if (!checkDataExist()) {
					if (mEditMoment != null) {
						Toast.makeText(mContext, R.string.STRID_067_079, Toast.LENGTH_SHORT).show();
					} else {
						Toast.makeText(mContext, R.string.moments_post_empty, Toast.LENGTH_SHORT).show();
					}
					return;
				}
				if(post_btn_enable){
					post_btn_enable = false;
					// A local video that needs compression opens the dialog through
					// POST_COMPRESS_VIDEO. compressVideo sends POST_PROGRESS_VISIBLE when done,
					// which then only arms the timeout because the dialog already exists.
					if (!TextUtils.isEmpty(video_filePath) && needCompressVideo(video_filePath, videoFromDiy, true))
						m_PostHandler.sendEmptyMessage(POST_COMPRESS_VIDEO);
					else
						m_PostHandler.sendEmptyMessage(POST_PROGRESS_VISIBLE);
					m_postAsyncTask = new PostAsyncTask();
					m_postAsyncTask.execute();
				}
			}
		});
		// menu check post is ok or not , set post icon color
		enablePostButtonCheck();

		llMomentPrivacy = (LinearLayout) findViewById(R.id.ll_moment_Privacy);
		llOpen = (LinearLayout) findViewById(R.id.ll_open);
		rbOpen = (RadioButton) findViewById(R.id.rb_open);
		llFriend = (LinearLayout) findViewById(R.id.ll_friend);
		rbFriend = (RadioButton) findViewById(R.id.rb_friend);

		llFriend.setOnClickListener(this);
		llOpen.setOnClickListener(this);

		llContent = (LinearLayout) findViewById(R.id.ll_content);
		// disable EditText auto popup soft input view when need
		llContent.setOnTouchListener(new View.OnTouchListener(){
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				imm.hideSoftInputFromWindow(m_smiliesEditText.getWindowToken(), 0);
				m_momn_face_layout.setVisibility(View.GONE);
				// change emoji button icon
				m_btn_choose_face.setImageResource(R.drawable.icon_moment_emoji_normal);
				return false;
			}
		});

		// UI events subscriber
		UiEventCenter.subscribe("MOMENTS_MANAGER_TOPIC", this);


		jcVideoPlayerStandard = (JCVideoPlayerStandard) findViewById(R.id.jiecao_Player);
		jcVideoPlayerStandard.setVisibility(View.GONE);

		video_root = (RelativeLayout) findViewById(R.id.video_root);
		imageView = (ImageView) findViewById(R.id.image_video);
		m_delelt = (ImageView) findViewById(R.id.iv_gallery_drag_image_item_del_main);
		// ImageView.setAlpha(int) takes 0 to 255, so 160 draws the delete icon about 63% opaque.
		m_delelt.setAlpha(160);
		m_delelt.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				delVideoUI();
			}
		});

		// Opens the player, which may cut the video; an OK from it removes the video from the
		// draft through delVideoUI.
		video_root.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				Intent intent = new Intent(mContext, MomentVideoPlayerActivity.class);
				intent.putExtra("video_filePath", video_filePath);
				intent.putExtra("videoFirstFramePhoto", videoFirstFramePhoto);
				intent.putExtra("can.cut", true);
				intent.putExtra("square", true);
				startActivityForResult(intent, MOMENT_VIDEO_EDIT_RESULT);
			}
		});

		// Runs last because it fills the text, audio, video, image and privacy views that are
		// looked up above.
		initEditMoment();

		// Hides the privacy row; the state of rbOpen still decides publicType when posting.
		if (FriendMomentActivity.closeOpenFriedFunc){
			llMomentPrivacy.setVisibility(View.GONE);
		}
	}

	/**
	 * 停止正在播放的语音
	 */
	protected void stopMediaPlayerAndProcessBar() {
		// Acts only in state 2. It releases the player and resets the label, bar, play button and
		// screen-on flag, so onPause leaves no playback running.
		if(m_momn_audio_play_status == 2) {  // 正在播放...
			m_AudioProgressBarHandler.removeCallbacks(m_updataProgressTimer);
			m_AudioLengthTextViewHandler.removeCallbacks(m_updataLengthTextViewTimer);
			resetAudioLengthTextView();
			mediaPlayer.stop();
			mediaPlayer.reset();
			mediaPlayer.release();
			mediaPlayer = null;
			m_momn_audio_play_status = 1; //停止
			m_momn_audio_play_btn.setImageResource(R.drawable.moment_audio_play);
			m_momn_audio_del_btn.setClickable(true);
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			progressbarAudio.setVisibility(View.INVISIBLE); // 隐藏播放条
			System.out.println("Audio file playing and progressbar stopped.");
		}
	}

	/**
	 * Rebuilds the grid from m_selectPath. It shows the picture button when the list is empty,
	 * strips a lone sentinel, appends the sentinel when 1 to 8 images are held, and creates or
	 * refreshes the adapter together with the picker parameters. Example: 3 images give 4 cells,
	 * the last one adding; 9 images give 9 cells and no add cell.
	 */
	private void momn_image_drag() {
		if (m_selectPath.size() == 0) {
			m_momn_pic_input.setVisibility(View.VISIBLE);
			m_momn_image_drag_text.setVisibility(View.GONE);
		} else if (m_selectPath.size() == 1 && m_selectPath.get(0).equals(IMG_ADD_BTN)) {
			m_selectPath.remove(0);
		} else {
			m_momn_pic_input.setVisibility(View.GONE);
			m_momn_image_drag_text.setVisibility(View.VISIBLE);
		}

		if (m_selectPath.size() < IMAGE_MAX_SELECT && m_selectPath.size() > 0) {
			m_selectPath.add(IMG_ADD_BTN);
			m_momn_image_drag_text.setVisibility(View.VISIBLE);
		}

		if (m_galleryDragAdapter == null) {
			m_galleryDragAdapter = new GalleryThumbnailsDragAdapter(this, m_galleryDragGridView, m_selectPath, null, mCameraSdkParameterInfo);
			m_galleryDragGridView.setAdapter(m_galleryDragAdapter);
		} else {
			m_galleryDragAdapter.setData(m_selectPath, mCameraSdkParameterInfo);
			m_galleryDragAdapter.notifyDataSetChanged();
		}

		// Drags or deletes inside the grid change the adapter's data, which recolours the post
		// button through this observer.
		m_galleryDragAdapter.registerDataSetObserver(new DataSetObserver() {
			@Override
			public void onChanged() {
				enablePostButtonCheck();
			}
		});

		if (m_selectPath.size() > 0) {
			m_galleryDragGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

					// Tapping the last cell while it is the sentinel opens the camera-or-picker
					// chooser; any other cell opens the edit screen at that position.
					if (m_selectPath.get(m_selectPath.size() - 1) == IMG_ADD_BTN && position == m_selectPath.size() - 1) {
						cameraFilter();
					} else {
						Intent intent = new Intent(MomentPostTextActivity.this, GalleryThumbnailsWindowsEditActivity.class);
						// The sentinel is removed before the list is sent, so the edit screen and
						// the free-slot count see only real paths.
						if (m_selectPath != null && m_selectPath.size() >= 1 && m_selectPath.get(m_selectPath.size() - 1) == IMG_ADD_BTN) {
							m_selectPath.remove(m_selectPath.size() - 1);
						}

						Bundle bundle = new Bundle();
						bundle.putSerializable("extra_camerasdk_parameter", mCameraSdkParameterInfo);
						intent.putExtras(bundle);
						image_reset_selected_count = MomentPostTextActivity.IMAGE_MAX_SELECT
								- m_selectPath.size();
						Freepp.getConfig().put("key.gallery.select.max", image_reset_selected_count);
						Freepp.getConfig().put("key.gallery.select.type", false);
						intent.putExtra(GalleryUtils.GALLERY_THUMBNAILS_NO, position);
						intent.putStringArrayListExtra(GalleryUtils.GALLERY_THUMBNAILS_SELECT_LIST, m_selectPath);
						startActivityForResult(intent, MOMENT_IMAGE_EDIT_RESULT);
					}
				}
			});
		}
	}
	
	/**
	 * true shows a loaded clip with its length, play and delete buttons and makes the row itself
	 * unclickable; false resets to the empty row whose tap opens the recorder.
	 */
	private void audio_file_control_skin(boolean flag, String audio_length_String) {

		if (flag) {
			m_momn_audio_length.setText(audio_length_String);
			m_momn_audio_play_btn.setImageResource(R.drawable.moment_audio_play);
			m_momn_audio_del_btn.setImageResource(R.drawable.moment_audio_del);
			m_momn_audio_play_btn.setVisibility(View.VISIBLE);
			m_momn_audio_del_btn.setVisibility(View.VISIBLE);
			momn_audio_arror.setVisibility(View.INVISIBLE);
			m_momn_audio_input.setVisibility(View.VISIBLE);
			m_momn_audio_input.setClickable(false);
		} else {
			m_momn_audio_length.setText("");
			m_momn_audio_play_btn.setVisibility(View.GONE);
			m_momn_audio_del_btn.setVisibility(View.GONE);
			momn_audio_arror.setVisibility(View.VISIBLE);
			m_momn_audio_input.setVisibility(View.VISIBLE);
			m_momn_audio_input.setClickable(true);
		}
	}

	/**
	 * Touching the text box hides the emoji panel and, until ACTION_UP, tells scrollView1 not to
	 * intercept the gesture. Every text change recolours the post button, and a touch on
	 * scrollView1 hides both the keyboard and the panel.
	 */
	private void face_kb_tab_show() {

		scrollView1 = (RelativeLayout) findViewById(R.id.scrollView1);
		m_smiliesEditText.setOnTouchListener(new View.OnTouchListener() {

			@SuppressLint("ClickableViewAccessibility")
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				m_momn_face_layout.setVisibility(View.GONE);
				// change emoji button icon
				m_btn_choose_face
						.setImageResource(R.drawable.icon_moment_emoji_normal);
				if (event.getAction() == MotionEvent.ACTION_UP) {
					scrollView1.requestDisallowInterceptTouchEvent(false);
				} else {
					scrollView1.requestDisallowInterceptTouchEvent(true);
				}

				return false;
			}
		});
		m_smiliesEditText.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
									  int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
										  int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				enablePostButtonCheck();
			}
		});
		imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		scrollView1.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				imm.hideSoftInputFromWindow(m_smiliesEditText.getWindowToken(), 0);
				m_momn_face_layout.setVisibility(View.GONE);
				m_btn_choose_face.setImageResource(R.drawable.icon_moment_emoji_normal);
				return false;
			}
		});

	}

	/**
	 * Toggles between the emoji panel and the soft keyboard; the main thread sleeps 50 ms between
	 * hiding the keyboard and showing the panel.
	 */
	private void btn_choose_faceonclick() {
		m_btn_choose_face = (ImageButton) findViewById(R.id.btn_choose_face);
		m_momn_face_layout = (LinearLayout) findViewById(R.id.momn_face_layout);
		imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		m_btn_choose_face.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (m_momn_face_layout.getVisibility() == View.VISIBLE) {
					m_momn_face_layout.setVisibility(View.GONE);
					imm.toggleSoftInput(0, 0);
					m_btn_choose_face
							.setImageResource(R.drawable.icon_moment_emoji_normal);
				} else {
					imm.hideSoftInputFromWindow(m_smiliesEditText.getWindowToken(), 0);
					SystemClock.sleep(50);
					m_momn_face_layout.setVisibility(View.VISIBLE);
					// change icon
					m_btn_choose_face
							.setImageResource(R.drawable.icon_moment_emoji_pressed);
				}
			}
		});
	}

	/**
	 * Builds mEmojiTexts in the same order as EmojiRes.EMOJI_IDS, so the emoji grid index used in
	 * emojiOnItemClickListener picks the text inserted into the editor.
	 */
	private void ready_emoji_data() {
		String[] emojiNames = getResources().getStringArray(R.array.image_face_arr);
		mEmojiTexts = new String[emojiNames.length];
		// Each emoji resource id is turned into an index into image_face_arr by subtracting the id
		// of the first emoji resource. This only holds while the generated ids stay contiguous.
		int firstEmojiId = Integer.MAX_VALUE;
		for (int id : EmojiRes.EMOJI_IDS) {
			firstEmojiId = Math.min(firstEmojiId, id);
		}
		for (int i = 0; i < EmojiRes.EMOJI_IDS.length; i++) {
			// offset of the first emoji resource id
			mEmojiTexts[i] = emojiNames[EmojiRes.EMOJI_IDS[i] - firstEmojiId];
		}
	}

	private void initView() {
		m_momn_back_btn = (ImageView) findViewById(R.id.momn_back_btn);

		viewPager = (ViewPager) findViewById(R.id.momn_pager);
		viewpagerIndicator = (LinearLayout) findViewById(R.id.momn_viewpager_indicator);
		mlayout = (LinearLayout) findViewById(R.id.momn_stiker_pkg_layout);
		mViewPagerAdapter = new momn_ViewPagerAdapter();
		m_smiliesEditText = (SmiliesEditText) findViewById(R.id.momn_Editor_msg_content);
		// The 1000-character cap matches the length check in postMomentToServer.
		m_smiliesEditText.setEditMaxLength(1000);
		audio_init();
		at_init();
		m_momn_image_drag_text = (TextView) findViewById(R.id.momn_image_drag_text);
		m_momn_image_drag_text.setVisibility(View.GONE);
		m_momn_audio_length = (TextView) findViewById(R.id.momn_audio_length);
		momn_audio_arror = (ImageButton) findViewById(R.id.momn_audio_arror);

	}

	/**
	 * The mention row starts hidden. Tapping it reopens the contact picker with the current
	 * numbers preselected and a limit of 11.
	 */
	private void at_init() {
		m_momn_at_contact = (RelativeLayout) findViewById(R.id.momn_at_contact);
		m_momn_at_contact.setVisibility(View.GONE);
		m_momn_at_contact.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(MomentPostTextActivity.this,
						SelectContactListActivity.class);
				intent.putExtra("reselect_flag", true);
				intent.putExtra("exist_user_nums", momn_at_nums);
				intent.putExtra("max_user_nums", 11);
				startActivityForResult(intent, MOMENT_MENTION_RESULT);
			}

		});

	}

	/**
	 * The audio row starts hidden and a tap opens the recorder. The play button cycles the shared
	 * status: 0 does nothing, 1 starts playback with the bar, label timers and screen-on flag, and
	 * 2 stops and releases the player.
	 */
	private void audio_init() {
		m_momn_audio_input = (RelativeLayout) findViewById(R.id.momn_audio_record);
		m_momn_audio_input.setVisibility(View.GONE);
		m_momn_audio_input.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(MomentPostTextActivity.this,
						MomentPostAudioActivity.class);
				startActivityForResult(intent, MOMENT_AUDIO_RESULT);
			}
		});
		m_momn_audio_play_btn = (ImageButton) findViewById(R.id.momn_audio_play_btn);
		m_momn_audio_play_btn.setOnClickListener(new View.OnClickListener() {
			@SuppressWarnings("deprecation")
			@Override
			public void onClick(View v) {
				switch (m_momn_audio_play_status) {
					case 0:
						System.out.println("No audio file. Do nothing.");
						break;
					case 1:
						System.out.println("Click to Start play audio file. "); // 开始播放
						// Delete is blocked while playing, so the file is not removed under the
						// running player.
						m_momn_audio_del_btn.setClickable(false);
						try {
							mediaPlayer = new MediaPlayer();
							mediaPlayer.setDataSource(audio_filePath);
							mediaPlayer.prepare();
							mediaPlayer.start();
							startProgressBar();
							startLengthTextView();
							getWindow().addFlags(
									WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
							mediaPlayer
									.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

										@Override
										public void onCompletion(
												MediaPlayer mediaPlayer22) {
											m_AudioProgressBarHandler
													.removeCallbacks(m_updataProgressTimer);
											m_AudioLengthTextViewHandler
													.removeCallbacks(m_updataLengthTextViewTimer);
											resetAudioLengthTextView();
											mediaPlayer22.stop();
											mediaPlayer22.reset();
											mediaPlayer22.release();
											System.out.println("MomentPostTextActivity: Player play complete.");

											// ProgressBar rest and stop play
											m_momn_audio_play_btn
													.setImageResource(R.drawable.moment_audio_play);
											m_momn_audio_del_btn.setClickable(true);
											// Filling the bar to 1000 × audio_length_ms matches
											// the maximum set in startProgressBar.
											progressbarAudio
													.setProgress(audio_length_ms * 1000);
											getWindow()
													.clearFlags(
															WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
											progressbarAudio
													.setVisibility(View.INVISIBLE);

											// Back to 1, so the next tap plays the clip again from
											// the start with a new player.
											m_momn_audio_play_status = 1; // 停止播放
										}
									});
						} catch (Exception e) {
							getWindow().clearFlags(
									WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
							System.out.println("prepare() failed");
						}
						m_momn_audio_play_status = 2; // 开始播放
						m_momn_audio_play_btn
								.setImageResource(R.drawable.moment_audio_stop);
						break;
					case 2:
						System.out.println("Audio file is playing....click to stop. ");
						if (mediaPlayer != null) {
							m_AudioProgressBarHandler
									.removeCallbacks(m_updataProgressTimer);
							m_AudioLengthTextViewHandler
									.removeCallbacks(m_updataLengthTextViewTimer);
							resetAudioLengthTextView();
							mediaPlayer.stop();
							mediaPlayer.reset();
							mediaPlayer.release();
							mediaPlayer = null;
							m_momn_audio_play_status = 1; // 停止播放
							m_momn_audio_play_btn
									.setImageResource(R.drawable.moment_audio_play);
							getWindow().clearFlags(
									WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
							progressbarAudio.setVisibility(View.INVISIBLE); // 隐藏播放条
							System.out.println("Audio file playing stopped.");
						} else {
							System.out.println("mediaPlayer is null !!!!!!!!!! ");
						}
						m_momn_audio_del_btn.setClickable(true);
						break;
				}
			}
		});
		m_momn_audio_del_btn = (ImageButton) findViewById(R.id.momn_audio_del_btn);
		m_momn_audio_del_btn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				audio_delete_dialog();
			}

			private void audio_delete_dialog() {

				// After confirming, the file is deleted and the row resets only when the file is
				// gone afterwards; a failed delete keeps the clip attached.
				showAlertDialogWithOKAndCancel(getString(R.string.STRID_050_008), getString(R.string.STRID_067_039),
						getString(R.string.STRID_000_001), getString(R.string.STRID_000_002),
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								File file = new File(audio_filePath); // 要删除的文件
								// 如果失败了，要再看一下路径
								if (file.exists()) {
									file.delete();
								}
								if (file.exists()) {
									System.out.println("Delete audio file failed!");
								} else {
									System.out.println("Delete audio file Success!!!!!");
									audio_file_control_skin(false, "");
									audio_filePath = null;
									enablePostButtonCheck();
								}
							}
						}, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								//cancel
								System.out.println("Delete audio file cancel!");
								return;
							}
						});


			}
		});
	}

	/**
	 * The bar maximum is in milliseconds. Example: a 7400 ms clip gives audio_length_ms 7 and a
	 * maximum of 7000, and updateProgressData feeds getCurrentPosition, also in milliseconds.
	 */
	protected void startProgressBar() {
		progressbarAudio = (ProgressBar) findViewById(R.id.progressBarAudioPlay);
		progressbarAudio.setVisibility(View.VISIBLE);
		progressbarAudio.setMax(1000 * audio_length_ms);
		progressbarAudio.setProgress(0);
		m_AudioProgressBarHandler.postDelayed(m_updataProgressTimer,
				PROGESS_FREQUENCY);
	}

	protected void startLengthTextView() {

		m_AudioLengthTextViewHandler.postDelayed(m_updataLengthTextViewTimer,
				PROGESS_FREQUENCY);
	}

	/**
	 * Shows the remaining time, capped at 300 seconds. Example: duration 95000 and position 20000
	 * give 75 seconds, so mins 1 and secs 15 print as 1' 15"; 9 seconds print as 9".
	 */
	protected void updateLengthTextViewData() {
		int milliseconds = mediaPlayer.getCurrentPosition();
		int seconds = (mediaPlayer.getDuration() - milliseconds) / 1000;
		int set_audio_length = 5 * 60; // 5分钟
		if (seconds < set_audio_length) {
			set_audio_length = seconds;
		}
		int mins = set_audio_length / 60;
		int secs = set_audio_length % 60;
		String timerString = "";
		if (mins > 0) {
			timerString = mins + "' " + String.format("%02d", secs) + "\"";
		} else {
			timerString = secs + "\"";
		}
		m_momn_audio_length.setText(timerString);

		m_AudioLengthTextViewHandler.postDelayed(m_updataLengthTextViewTimer,
				PROGESS_FREQUENCY);
	}

	protected void updateProgressData() {
		int milliseconds = mediaPlayer.getCurrentPosition();
		progressbarAudio.setProgress(milliseconds);
		m_AudioProgressBarHandler.postDelayed(m_updataProgressTimer,
				PROGESS_FREQUENCY);
	}


	/**
	 * The page listener keeps mCurrenPage and the indicator dots in step with swipes.
	 */
	private void show() {
		viewPager.setAdapter(mViewPagerAdapter);
		viewPager.setOnPageChangeListener(new momn_PageChangeLister());
		showSelectedStickerView(mIconPosition);
	}

	/**
	 * Builds the emoji pages. The chosen entry's pkgName is set to SYSTEM_FACE first, so the
	 * system-emoji branch runs whatever package sits at that position.
	 */
	@SuppressLint("InflateParams")
	private void showSelectedStickerView(int position) {
		int numColumns = 7;
		StickerPackage stickerPackageInfo = (StickerPackage) mStickerPackageInfoList
				.get(position);
		stickerPackageInfo.pkgName = (SYSTEM_FACE);

		if (stickerPackageInfo.pkgName.equals(SYSTEM_FACE)) {
			listView.clear();
			viewPager.removeAllViews();
			int face[] = EmojiRes.EMOJI_IDS;
			int len = face.length;
			// Ceiling division: with 45 ids and 20 per page, 45 % 20 is 5, so 45 / 20 + 1 = 3
			// pages.
			int pages = len % emojiTotalPage == 0 ? len / emojiTotalPage : len
					/ emojiTotalPage + 1;
			initViewpagerIndictor(pages);

			for (int i = 0; i < pages; i++) {
				ArrayList<Map<String, Object>> grid = new ArrayList<Map<String, Object>>();
				for (int j = 0; j < emojiTotalPage; j++) {
					Map<String, Object> map = new HashMap<String, Object>();
					int index = i * emojiTotalPage + j;
					if (index < len) {
						map.put("emoji", face[index]);
						grid.add(map);
					}

				}
				int size = grid.size();
				// Short pages are padded with 0 entries, which momn_CustSimpleAdapter disables, so
				// the delete cell always sits at index 20. Example: the third of 3 pages holds 5
				// emoji, 15 blanks and the delete cell, 21 cells in 7 columns.
				if (size < emojiTotalPage) {
					for (int z = 0; z < emojiTotalPage - size; z++) {
						Map<String, Object> map = new HashMap<String, Object>();
						map.put("emoji", 0);
						grid.add(map);
					}
				}
				if (grid.size() == emojiTotalPage) {
					Map<String, Object> map = new HashMap<String, Object>();
					map.put("emoji", R.drawable.btn_emoji_clear);
					grid.add(map);
				}
				RelativeLayout layout = new RelativeLayout(mContext);
				StickerGridview gridview = new StickerGridview(mContext);
				gridview.setNumColumns(numColumns);
				gridview.setPadding(12, 0, 12, 0);
				gridview.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
				gridview.setSelector(new ColorDrawable(Color.TRANSPARENT));
				mEmojiAdapter = new momn_CustSimpleAdapter(mContext, grid,
						R.layout.mms_list_emoji_item, new String[] { "emoji" },
						new int[] { R.id.img_one_emoji });
				gridview.setAdapter(mEmojiAdapter);
				gridview.setOnItemClickListener(emojiOnItemClickListener);
				RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
						ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
				params.addRule(RelativeLayout.CENTER_IN_PARENT);
				layout.addView(gridview, params);
				listView.add(layout);
			}
		}
		mViewPagerAdapter.notifyDataSetChanged();
	}

	/**
	 * All four create and modify outcomes, success or failure, end posting the same way; the what
	 * code travels as arg1 and becomes exitFlag. Returning false leaves the message to other
	 * handlers.
	 */
	@Override
	public boolean handleMessage(Message msg) {
		msg.getData();
		switch (msg.what) {
			// moment create / modify results
			case MomentManagerUiMessage.WHAT_MOMENTS_CREATE:
			case MomentManagerUiMessage.WHAT_MOMENTS_CREATE_FAIL:
			case MomentManagerUiMessage.WHAT_MOMENTS_MODIFY:
			case MomentManagerUiMessage.WHAT_MOMENTS_MODIFY_FAIL:
				FileLog.log(TAG, "handle Message: MOMENTS_CREATE finish, what=" + msg.what);
				Message msg2 = Message.obtain();
				msg2.what = POST_PROGRESS_INVISIBLE;
				msg2.arg1 = msg.what;
				m_PostHandler.sendMessage(msg2);
				break;

		}
		return false;
	}

	/**
	 * Maps upload progress onto the 60–99 part of the dialog, after the 0–60 part used by video
	 * compression. Example: 50% gives 50 / 100 × 40 + 60 = 80; 100% gives 100, shown as 99.
	 */
	@Override
	public void uploadCallBackListener(final FileUploadProgress progress) {
		if (m_progressDialog != null) {
			//update progress
			TextView tv = (TextView) m_progressDialog.findViewById(R.id.message);
			int val = (int) (((double) progress.getPercentage() / 100) * 40) + 60;
			if (val > 99)
				val = 99;
			tv.setText(getString(R.string.STRID_067_015) + "..." + ' ' + String.valueOf(val) + '%');
		}
	}

	/**
	 * switch image
	 *
	 * @param selectItem
	 */
	private void setNavigationDrable(int selectItem) {
		// Marks the dot at selectItem as selected and every other dot as unselected.
		int count = viewpagerIndicator.getChildCount();
		for (int i = 0; i < count; i++) {
			if (selectItem != i) {
				((ImageView) viewpagerIndicator.getChildAt(i))
						.setBackgroundResource(R.drawable.indicator_unselected);
			} else {
				((ImageView) viewpagerIndicator.getChildAt(i))
						.setBackgroundResource(R.drawable.indicator_selected);
			}

		}

	}

	/**
	 * Rebuilds one dot per page with the first one selected; the start and end margins are only
	 * applied from API 17, where those setters exist.
	 */
	private void initViewpagerIndictor(int page) {
		viewpagerIndicator.removeAllViews();
		viewpagerIndicator.setPadding(6, 3, 6, 3);

		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		if (Build.VERSION.SDK_INT >= 17) {
			params.setMarginStart((int) mContext.getResources().getDimension(
					R.dimen.sticker_indicator_padding));
			params.setMarginEnd((int) mContext.getResources().getDimension(
					R.dimen.sticker_indicator_padding));
		}

		for (int i = 0; i < page; i++) {
			ImageView image = new ImageView(mContext);
			image.setLayoutParams(params);
			if (i == 0) {
				image.setBackgroundResource(R.drawable.indicator_selected);
			} else {
				image.setBackgroundResource(R.drawable.indicator_unselected);
			}
			viewpagerIndicator.addView(image);
		}

	}

	/***
	 * init Stickerpkg
	 */
	private void initStickerpkg() {
		// The list always starts with the system-emoji entry; an out-of-range saved position falls
		// back to it.
		momn_getStickerpkg();
		if (mIconPosition > mStickerPackageInfoList.size() - 1) {
			mIconPosition = 0;
			mCurrenPage = 0;
		}

		// The loop bound is 1, so only the first package, the system emoji, gets a tab icon, with
		// view id 0.
		for (int i = 0; i < 1; i++) {
			ImageButton icon = new ImageButton(mContext);
			icon.setId(i);
			String path = "";

			if (mStickerPackageInfoList.get(i).pkgName.equals(SYSTEM_FACE)) {
				icon.setImageResource(R.drawable.mms_face_icon);
			} else {
				path = mStickerPackageInfoList.get(i).pkgIcon;

				Drawable d = DrawableContainer.createFromPath(path);
				if (d != null) {
					icon.setImageDrawable(d);
				} else {
					icon.setImageResource(R.drawable.sticker_lose);
				}
			}

			if (i == mIconPosition) {
				icon.setBackgroundColor(getResources().getColor(
						R.color.trgb_ffffffff));
			} else {
				icon.setBackgroundColor(getResources().getColor(
						R.color.trgb_00000000));
			}

			icon.setOnClickListener(this);

			int width = (int) mContext.getResources().getDimension(
					R.dimen.sticker_icon_width);
			int height = (int) mContext.getResources().getDimension(
					R.dimen.sticker_icon_height);

			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width,
					height);
			icon.setLayoutParams(params);
			icon.setScaleType(ImageView.ScaleType.FIT_XY);
			mlayout.addView(icon, params);
		}

	}

	/**
	 * Rebuilds the package list with the system emoji first, then every downloaded package when
	 * the manager returns a list.
	 */
	private void momn_getStickerpkg() {
		mStickerPackageInfoList.clear();
		StickerPackage systemFace = new StickerPackage(SYSTEM_FACE);
		mStickerPackageInfoList.add(systemFace);
		List<StickerPackage> pkg = StickerManager.getInstance()
				.getAllDownloadStickerPkg();
		if (pkg != null) {
			mStickerPackageInfoList.addAll(pkg);
		}
	}

	/**
	 * Asks before discarding only when checkDataExist finds content. For an edit it just finishes.
	 * For a new post it deletes the recorded audio, and deletes the video and its cover only when
	 * videoFromDiy is set, so files picked from the gallery stay.
	 */
	public void back_momn_post(View view) {
		if (checkDataExist()) {
			showAlertDialogWithOKAndCancel(getString(R.string.STRID_067_017), getString(R.string.STRID_067_018),
					getString(R.string.STRID_000_001), getString(R.string.STRID_000_002),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							if (mEditMoment != null) {
								finish();
								return;
							}
							if (audio_filePath != null) {
								File file = new File(audio_filePath);
								//delete audio file when not exist, for post delete
								if (file.exists()) file.delete();
							}

							if (videoFromDiy) {
								// delete video file when not exist, for post delete
								if (video_filePath != null) {
									File video = new File(video_filePath);
									if (video.exists()) video.delete();
								}
								if (videoFirstFramePhoto != null) {
									File photo = new File(videoFirstFramePhoto);
									if (photo.exists()) photo.delete();
								}
							}
							finish();
						}

					},new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
						}
					});
		} else {
			finish();
		}
	}

	/**
	 * The two privacy rows act as a radio group; any other view, such as the sticker tab icon,
	 * falls through to default.
	 */
	@Override
	public void onClick(View view) {
		System.out.println("test onClick 1 ");
		switch (view.getId()) {
			case R.id.ll_open:
				rbOpen.setChecked(true);
				rbFriend.setChecked(false);
				break;
			case R.id.ll_friend:
				rbOpen.setChecked(false);
				rbFriend.setChecked(true);
				break;
			default:
				break;
		}

	}


	@Override
	protected void onResume() {
		super.onResume();
		// Loader and upload listeners are registered while the screen is resumed and the upload
		// listener is removed again in onPause.
		ImageAsyncLoader.registerListener(this);
		NIMHttpCallbackManager.getInstance().registUpLoadListener(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Stops preview playback and releases video players whenever the screen leaves the
		// foreground.
		stopMediaPlayerAndProcessBar();
        JCVideoPlayer.releaseAllVideos();
        NIMHttpCallbackManager.getInstance().unregistUpLoadListener(this);

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		UiEventCenter.unSubscribe("MOMENTS_MANAGER_TOPIC", this);
	}

	@Override
	public void onBackPressed() {
		// A full-screen player consumes back first, then an open emoji panel closes; otherwise the
		// back button view's click is simulated.
		if (JCVideoPlayer.backPress()) {
			return;
		}
		// 关闭弹窗，用于返回
		if (m_momn_face_layout.getVisibility() == View.VISIBLE) {
			m_momn_face_layout.setVisibility(View.GONE);

			m_btn_choose_face.setImageResource(R.drawable.icon_moment_emoji_normal);
		} else {
			m_momn_back_btn.performClick();
		}

	}

	private class momn_PageChangeLister extends
			ViewPager.SimpleOnPageChangeListener {

		@Override
		public void onPageSelected(int position) {
			mCurrenPage = position;
			mIconPosition = position;
			setNavigationDrable(position);
		}
	}

	/**
	 * Serves the page views from listView; the pager adds and removes them without creating new
	 * ones.
	 */
	class momn_ViewPagerAdapter extends PagerAdapter {
		private int mChildCount = 0;

		@Override
		public void notifyDataSetChanged() {
			mChildCount = getCount();
			super.notifyDataSetChanged();
		}

		@Override
		public int getItemPosition(Object object) {
			// After notifyDataSetChanged, the next mChildCount queries return POSITION_NONE, so
			// the pager drops and re-creates every page from the rebuilt listView. Example: 3
			// pages make the first 3 queries return POSITION_NONE.
			if (mChildCount > 0) {
				mChildCount--;
				return POSITION_NONE;
			}
			return super.getItemPosition(object);
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			// A rebuild may already have shrunk listView, so only positions still in range are
			// removed.
			if (position < listView.size()) {
				((ViewPager) container).removeView(listView.get(position));
			}

		}

		@Override
		public int getCount() {
			return listView.size();
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			View v = (View) listView.get(position);
			((ViewPager) container).addView(v, 0);
			return v;
		}

		@Override
		public boolean isViewFromObject(View arg0, Object arg1) {
			return arg1 == arg0;
		}

	}

	private String[] mEmojiTexts;
	private SimpleAdapter mEmojiAdapter;

	AdapterView.OnItemClickListener emojiOnItemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
								long id) {
			// Position 20 is each page's delete cell. Other positions index mEmojiTexts as page ×
			// 20 + position, so page 1 position 3 inserts entry 23; indexes past the end are
			// ignored.
			if (position == emojiTotalPage) {
				momn_deleteText();
			} else {
				if (mCurrenPage * emojiTotalPage + position < mEmojiTexts.length) {
					momn_handlerEmoji(mEmojiTexts[mCurrenPage * emojiTotalPage
							+ position]);
				}
			}
		}

		private void momn_handlerEmoji(String emojiName) {
			System.out.println("emojiName=" + emojiName);
			if (!TextUtils.isEmpty(emojiName)) {
				m_smiliesEditText.insertIcon(emojiName);
			} else {
				System.out.println("Eric test click 6-3 Markded ! ");
			}
		}

		private void momn_deleteText() {
			// Deleting is done by feeding a synthetic DEL key down event to the editor, so an
			// inserted emoji is removed the same way a hardware key would remove it.
			KeyEvent event = new KeyEvent(KeyEvent.ACTION_DOWN,
					KeyEvent.KEYCODE_DEL);
			m_smiliesEditText.onKeyDown(KeyEvent.KEYCODE_DEL, event);
		}

		private MsgListActivity getActivity() {
			return null;
		}

	};

	/**
	 * A value of 0 under "emoji" marks a padding cell; such cells report disabled and are inflated
	 * bare without binding data.
	 */
	public class momn_CustSimpleAdapter extends SimpleAdapter {

		public momn_CustSimpleAdapter(Context context,
									  List<? extends Map<String, ?>> data, int resource,
									  String[] from, int[] to) {
			super(context, data, resource, from, to);
		}

		@Override
		public boolean isEnabled(int position) {
			Map map = (Map) getItem(position);
			if ((Integer) map.get("emoji") == 0) {
				return false;
			}
			return super.isEnabled(position);
		}

		@Override
		public View getView(int position, View itemView, ViewGroup parent) {
			if (isEnabled(position)) {
				return super.getView(position, itemView, parent);
			} else {
				LayoutInflater vi = LayoutInflater.from(mContext);
				return vi.inflate(R.layout.mms_list_emoji_item, parent, false);
			}
		}
	}

	private ImageView imageView;
	private JCVideoPlayerStandard jcVideoPlayerStandard;
	private RelativeLayout video_root;


	@Override
	public void onLoadImageComplete(ImageResult mImageResult) {

		// Only results loaded by path for the gallery are applied, and only when the target view
		// is an ImageView and a bitmap arrived.
		switch (mImageResult.type) {
			case ImageRequest.TYPE_REQ_IMAGE_BY_PATH_FOR_GALLERY:
				View view = mImageResult.getView();
				if (view != null) {
					if (view instanceof ImageView) {
						ImageView imageView = (ImageView) view;
						if (mImageResult.getBitmap() != null) {
							imageView.setImageDrawable(mImageResult
									.newDrawable(mContext));
						}
					}
				}
				break;
			default:
				break;
		}

	}

	/**
	 * Shows the whole clip length after playback stops, clamping gloabl_audio_length to 300
	 * seconds. Example: 75 seconds print as 1' 15".
	 */
	private void resetAudioLengthTextView() {
		if (gloabl_audio_length >= 5 * 60) {        // 5分钟
			gloabl_audio_length = 5 * 60;
		}
		int mins = gloabl_audio_length / 60;
		int secs = gloabl_audio_length % 60;
		String timerString = "";
		if (mins > 0) {
			timerString = mins + "' " + String.format("%02d", secs) + "\"";
		} else {
			timerString = secs + "\"";
		}
		m_momn_audio_length.setText(timerString);
	}

	/**
	 * Set only when edit_moment_id resolves to a stored moment; null means a new post.
	 */
	private Moment mEditMoment;
	/**
	 * Picker parameters shared with the grid adapter, picker and edit screens; checkDataExist
	 * compares its image_list with a stored moment's images.
	 */
	private CameraSdkParameterInfo mCameraSdkParameterInfo = new CameraSdkParameterInfo();
	/**
	 * True makes compressImages copy images unchanged; false makes it downscale them.
	 */
	private boolean mFromCameraSdkFilter = true;
	/**
	 * The id of the moment being edited, or empty for a new post; postMomentToServer also tests
	 * whether it contains "-".
	 */
	private String mEditMomentId = "";

	/**
	 * Runs on the PostAsyncTask thread. It copies the selected paths without the sentinel into
	 * m_realPath, prepares temporary image copies, builds attachments with ids counted from 1, and
	 * either modifies the edited moment or sends a new one.
	 */
	private void postMomentToServer() {

		String momentMsg = m_smiliesEditText.getText().toString();
		if (momentMsg.length() > 1000) {
			Toast.makeText(mContext, R.string.STRID_067_022, Toast.LENGTH_SHORT).show();
			return;
		}
		attachid = 0;
		m_realPath = new ArrayList<String>();
		m_compressPath = new ArrayList<String>();
		// m_realPath is rebuilt on every post and then rewritten by compressImages to point at the
		// prepared copies.
		if (m_selectPath != null && m_selectPath.size() > 0) {
			m_realPath.addAll(m_selectPath);
			if (m_realPath.get(m_realPath.size() - 1) == IMG_ADD_BTN) {
				m_realPath.remove(m_realPath.size() - 1);
			}
		}
		m_compressPath = compressImages(mFromCameraSdkFilter);
		// null means no SD card or no space; the post stops here without sending.
		if (m_compressPath == null) return;

		Print.d(TAG,"Ready to Post=============");
		Print.d(TAG,"Post Data : m_smiliesEditText=[" + m_smiliesEditText.getText() + "]");
		Print.d(TAG,"Post Data : m_realPath=" + m_realPath);
		Print.d(TAG,"Post Data : m_compressPath=" + m_compressPath);
		Print.d(TAG,"Post Data : audio_filePath=" + audio_filePath);
		Print.d(TAG,"==========================");
		// Post Attach items
		List<Attachment> attachsPort = new ArrayList<Attachment>();
		Attachment attach;
		// With no media, an empty attachment is built, while both send branches below pass null as
		// the attachment list.
		if (audio_filePath == null && video_filePath == null && m_realPath.size() == 0) {
			attach = new Attachment();
			attach.setMine("");
			attach.setPath("");
			attach.setDuration(0);
			attach.setAttachId(0);
			attach.setMd5("");
			attach.setSize(0);
			attach.setCreateTime(DateUtil.getCurrentTime());
			attach.setThumbnailImagePath("");
			attachsPort.add(attach);
		}else {
			image_attach(m_realPath,attachsPort);
			audio_attach(audio_filePath, attachsPort);
			video_attach(video_filePath,videoFirstFramePhoto, attachsPort);
		}
		String momn_at_freeppid_array = null;
		if (mentionid_jsonArray != null && mentionid_jsonArray.length() > 0) {
			momn_at_freeppid_array = mentionid_jsonArray.toString();
		}

		String momentTypeStr = "friend";

		if (rbOpen.isChecked()){
			momentTypeStr = "all";
		}

		// Send Moment
		// edit and update
		if (mEditMoment != null && !TextUtils.isEmpty(mEditMomentId) && mEditMomentId.contains("-")) {
			if (audio_filePath == null && video_filePath == null && m_realPath.size() == 0) {
				MomentsHelper.modifyMoment(mEditMoment, Util.getCurrentProfileId(), momentMsg, null);
			} else {
				MomentsHelper.modifyMoment(mEditMoment, Util.getCurrentProfileId(), momentMsg, attachsPort);
			}
		} else { //send new
			if (mEditMoment != null) MomentsManager.getInstance().deleteMomentinDB(mEditMoment.getMomentId());
			if (audio_filePath == null && video_filePath == null && m_realPath.size() == 0) {
				MomentsHelper.sendMoment(Util.getCurrentProfileId(), momentTypeStr, momentMsg, null, momn_at_freeppid_array);
			} else {
				MomentsHelper.sendMoment(Util.getCurrentProfileId(), momentTypeStr, momentMsg, attachsPort, momn_at_freeppid_array);
			}
		}
	}

	/**
	 * One image attachment per path, ids continuing from attachid. A size read failure is printed
	 * and leaves the size at the Attachment default.
	 */
	private void image_attach(ArrayList<String> m_pathList, List<Attachment> attach_list) {
		Attachment attach;
		if (m_pathList.size() > 0) {
			for (int i = 0; i < m_pathList.size(); i++) {
				attach = new Attachment();
				// set image attach data
				attach.setMine("image");
				attach.setPathLocal(m_pathList.get(i));
				
				attachid++;
				attach.setAttachId(attachid);
				attach.setMd5(Md5Util.getFileMD5(m_pathList.get(i)));
				try {
					attach.setSize(size_count(m_pathList.get(i)));
				} catch (IOException e) {
					e.printStackTrace();
				}
				attach.setCreateTime(get_creat_time(m_pathList.get(i)));
				attach.setDuration(0);
				attach.setThumbnailImagePath("");
				attach_list.add(attach);
			}
		} else {
			Print.d(TAG,"There is no image attached.");
		}
	}

	/**
	 * Attaches the recording with audio_length_ms as duration and the next id after the images.
	 */
	private void audio_attach(String m_pathList, List<Attachment> attach_list) {
		Attachment attach;
		if (null != m_pathList) {
			attach = new Attachment();
			// set audio attach data
			attach.setMine("audio");

			attach.setPathLocal(m_pathList);
			// set duration data
			attach.setDuration(audio_length_ms);
			
			attachid++;
			attach.setAttachId(attachid);
			attach.setMd5(Md5Util.getFileMD5(m_pathList));
			try {
				attach.setSize(size_count(m_pathList));
			} catch (IOException e) {
				e.printStackTrace();
			}
			attach.setCreateTime(get_creat_time(m_pathList));
			attach.setThumbnailImagePath("");
			attach_list.add(attach);
		} else {
			System.out.println("There is no audio attached.");
		}
	}

	/**
	 * Attaches the video with its cover as local thumbnail and video_length as duration, taking
	 * the id after any audio.
	 */
	private void video_attach(String m_pathList, String photo_path, List<Attachment> attach_list) {
		Attachment attach;
		if (!TextUtils.isEmpty( m_pathList)) {
			attach = new Attachment();
			// set video attach data
			attach.setMine("video");
			attach.setPathLocal(m_pathList);
			attach.setThumbnailImageLocal(photo_path);
			// set duration data
			attach.setDuration(video_length);

			attachid++;
			attach.setAttachId(attachid);
			attach.setMd5(Md5Util.getFileMD5(m_pathList));
			try {
				attach.setSize(size_count(m_pathList));
			} catch (IOException e) {
				e.printStackTrace();
			}
			attach.setCreateTime(get_creat_time(m_pathList));
			attach.setThumbnailImagePath("");
			attach_list.add(attach);
		} else {
			System.out.println("There is no audio attached.");
		}
	}

	private String get_creat_time(String filePath) {
		// The creation time is the file's last-modified time converted by DateUtil.
		File file = new File(filePath);
		String result = DateUtil.convertTimestampToTime(file.lastModified());
		return result;
	}

	private long size_count(String filePath) throws IOException {
		// The size comes from FileInputStream.available() on a freshly opened stream, returned as
		// an int widened to long.
		File file = new File(filePath);
		FileInputStream fis = new FileInputStream(file);
		int file_size = fis.available();
		fis.close();
		return file_size;
	}

	//***************************** new CameraFilter ***********************

	private ArrayList<String> compressImages(boolean fromCameraSdkFilter) {

		// Needs external storage and free space, or returns null. Each image becomes a
		// moment_temp_<millis> file under MOMENTS_IMAGES_SAVE_PATH, either copied or downscaled,
		// and m_realPath[i] is switched to it. An image that fails keeps its original path in
		// m_realPath but is missing from the returned list.
		if (!SDCardUtil.getExternalStorageCard()) {
			Print.toast("SD card doesn't exist");
			return null;
		}
		if(!SDCardUtil.diskSpaceAvailable()){
			Print.toast("SD card not available");
			return null;
		}

		ArrayList<String> compressImageList = new ArrayList<>();
		for (int i = 0; i < m_realPath.size(); i++) {
			String path = m_realPath.get(i);
			// The extension keeps the dot: "/x/a.jpg" gives ".jpg", reused for the copy's name.
			String temp = path.substring(path.lastIndexOf("."), path.length());

			Bitmap bitmap = null;
			String destinationPath;

			try {
				FileChooser.createDirectory(SDCardUtil.IMAGE_PATH);
				destinationPath = SDCardUtil.MOMENTS_IMAGES_SAVE_PATH + "moment_temp_" + System.currentTimeMillis() + temp;
				// In filter mode the file is copied unchanged and the source, which may be the
				// user's own picture, is kept. Otherwise the image is downscaled to fit 1920x1920
				// and saved again.
				if (fromCameraSdkFilter) { // copy original image
					File sourceFile = new File(path);
					FileUtil.fileCopy(sourceFile, new File(destinationPath));
					if (new File(destinationPath).exists()) {
						compressImageList.add(destinationPath);
						m_realPath.set(i, destinationPath);
					}
				} else {
					try {
						// The image is scaled to fit within 1920 × 1920; a bitmap that fails to
						// load skips this image.
						bitmap = ImageUtil.resizeBitmap(path, 1920, 1920);
					} catch (Exception e) {
						e.printStackTrace();
					}
					if (bitmap == null) {
						continue;
					}
					File file = null;
					try {
						file = ImageUtil.saveBitmap(bitmap, destinationPath);
					} catch (IOException e) {
						Print.w(TAG, "Save resize image failed. info=" + e.getMessage());
					}
					// The bitmap is recycled once saved; only a file saved with a non-empty path
					// counts.
					bitmap.recycle();
					bitmap = null;
					String saveComPressImage = null;
					if (file != null)
						saveComPressImage = file.getAbsolutePath();
					if (TextUtils.isEmpty(saveComPressImage))
						continue;
					compressImageList.add(destinationPath);
					m_realPath.set(i, destinationPath);
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		Print.i(TAG, "CompressFileSize = " + compressImageList.size() + "|" + compressImageList);
		return compressImageList;
	}

	/**
	 * Deletes each listed file that exists; a null or empty list does nothing.
	 */
	private void delCompressImages(ArrayList<String> realPathImages) {
		if (realPathImages == null || realPathImages.isEmpty()){
			return;
		}
		for(String imagePath: realPathImages) {
			File file = new File(imagePath);
			if (file.exists()) {
				file.delete();
			}
		}
	}

	/**
	 * Clears audio_filePath only when the file existed and was deleted.
	 */
	private void delAudioFile(){
		if(audio_filePath!=null) {
			File file = new File(audio_filePath); // 要删除的文件
			// 如果失败了，要再看一下路径
			if (file.exists()) {
				file.delete();
				audio_filePath = null;
			}
		}
	}
	
	/**
	 * The video, when it needs it, is compressed before postMomentToServer reads video_filePath,
	 * so the post carries the compressed file and its new cover.
	 */
	class PostAsyncTask extends FreePPAsyncTask<Void, Void, Void>{
		
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
		}

		@Override
		protected Void doInBackground(Void... params) {
			if (!TextUtils.isEmpty(video_filePath) && needCompressVideo(video_filePath, videoFromDiy, true)){
				compressVideo();
			}
			postMomentToServer();
			return null;
		}

	}


	/**
	 * Opens the same dialog as showProgressDialog; a touch outside it does not close it.
	 */
	public void showCompressVideoDialog() {
		m_progressDialog = DialogFactory.createProgressDlg(this,
				getString(R.string.STRID_067_015) + "...");
		m_progressDialog.setCanceledOnTouchOutside(false);
		m_progressDialog.show();
	}
	
	/**
	 * A second call replaces the reference without closing the previous dialog.
	 */
	public void showProgressDialog() {

		m_progressDialog = DialogFactory.createProgressDlg(this,
				getString(R.string.STRID_067_015) + "...");
		m_progressDialog.setCanceledOnTouchOutside(false);
		m_progressDialog.show();
		
	}

	/**
	 * Sets the field to null so later progress callbacks skip the label update.
	 */
	public void closeProgressDialog() {
		if (m_progressDialog != null) {
			m_progressDialog.dismiss();
			m_progressDialog = null;
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

		// A grant value of 0 is PackageManager.PERMISSION_GRANTED. On success get_post_method runs
		// again and starts the action. Audio and album refusals toast and go back, while camera
		// refusals toast and offer the settings dialog.
		switch (requestCode) {
			case READ_PERMISSION_FROM_AUDIO:
				// An empty result array for the audio prompt counts as a refusal.
				if (grantResults.length == 0) {
					onBackPressed();
					Toast.makeText(this, getResources().getString(R.string.STRID_000_048), Toast.LENGTH_SHORT).show();
				} else if (grantResults.length == 1) {
					if (grantResults[0] == 0) {
						get_post_method();
					} else {
						Toast.makeText(this, getResources().getString(R.string.STRID_000_048), Toast.LENGTH_SHORT).show();
						onBackPressed();
					}

				} else {
					// With more than one result, only the first two are checked.
					if( grantResults[0] == 0 && grantResults[1] == 0){
						// all permission allow
						get_post_method();
					} else {
						Toast.makeText(this, getResources().getString(R.string.STRID_000_048), Toast.LENGTH_SHORT).show();
						onBackPressed();
					}
				}
				break;
			case READ_PERMISSION_FROM_CAMERA:
				if (grantResults.length == 1) {
					if (grantResults[0] == 0) {
						get_post_method();
					} else {
						showGoSettingDialog(getString(R.string.STRID_000_050), getString(R.string.STRID_998_025));
						Toast.makeText(this, getResources().getString(R.string.STRID_000_048), Toast.LENGTH_SHORT).show();
					}

				} else {
					if (grantResults.length > 1 && grantResults[0] == 0 && grantResults[1] == 0) {
						get_post_method();
					} else {
						showGoSettingDialog(getString(R.string.STRID_000_050), getString(R.string.STRID_998_025));
						Toast.makeText(this, getResources().getString(R.string.STRID_000_048), Toast.LENGTH_SHORT).show();

					}
				}
				break;
			case READ_PERMISSION_FROM_ALBUM:
				// An empty grantResults array is treated as a denial.
				if (grantResults.length > 0 && grantResults[0] == 0) {
					get_post_method();
				} else {
					Toast.makeText(this, getResources().getString(R.string.STRID_000_048), Toast.LENGTH_SHORT).show();
					onBackPressed();
				}
				break;
		}
	}

	private int dp2px(int dp) {

		// Converts dp to pixels with the current display metrics.
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (float) dp, getResources().getDisplayMetrics());
	}


	// show  photoPick
	private void CameraFilter(CameraSdkParameterInfo parameterInfo) {
		// Configures the picker for multiple images with no camera, up to 9 images, no crop,
		// filtering on and video mode 2, then opens it under request 200.
		parameterInfo.setSingle_mode(false);
		parameterInfo.setShow_camera(false);
		parameterInfo.setMax_image(9);
		parameterInfo.setCroper_image(false);
		parameterInfo.setFilter_image(true);
		parameterInfo.setSupportVideoMode(2);
		Intent intent = new Intent();
		intent.setClassName(FreeppApplication.getInstance(), "com.muzhi.camerasdk.PhotoPickActivity");
		Bundle bundle = new Bundle();
		bundle.putSerializable("extra_camerasdk_parameter", parameterInfo);
		intent.putExtras(bundle);
		startActivityForResult(intent, 200);
	}

	/**
	 * Offers two choices: 0 opens the recorder, asking for photos only when images are already
	 * chosen, and 1 opens the picker under request 200 with the current parameters.
	 */
	private void cameraFilter() {
		String[] items = {getResources().getString(R.string.STRID_067_011_1), getResources().getString(R.string.STRID_024_019)};
		final int[] itemIds = {0, 1};
		DialogFactory.createSingleChoiceDialog(this, "", items, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				int temp_id=itemIds[which];
				switch (temp_id){
					case 0:
						// 拍摄视频
						Intent intent = new Intent(MomentPostTextActivity.this,VideoRecoder2Activity.class);
						ArrayList<String> mCameraImages=mCameraSdkParameterInfo.getImage_list();
						if(mCameraImages!=null&&mCameraImages.size()>0){
							// 传递了拍摄图片的flag
							intent.putExtra("only.take.photo",true);
						}
						startActivityForResult(intent, VIDEO_REQUEST);
						break;
					case 1:
						mCameraSdkParameterInfo.setShow_camera(false);
						ArrayList<String> temp = mCameraSdkParameterInfo.getImage_list();
						Intent intentFilter = new Intent();
						intentFilter.setClassName(FreeppApplication.getInstance(), "com.muzhi.camerasdk.PhotoPickActivity");
						Bundle bundle = new Bundle();
						bundle.putSerializable("extra_camerasdk_parameter", mCameraSdkParameterInfo);
						intentFilter.putExtras(bundle);
						startActivityForResult(intentFilter, 200);

						break;
				}
			}
		}).show();
	}

	/**
	 * Replaces the grid contents with the given list.
	 */
	private void sendCameraFilter(ArrayList<String> pathList) {
		momn_image_drag_Camera(pathList);
	}

	/**
	 * Both sentinel checks are followed by clear(), so the grid is rebuilt solely from camera_list
	 * and momn_image_drag adds the sentinel back when there is room.
	 */
	private void momn_image_drag_Camera(ArrayList<String> camera_list) {
		attachDirect = 0;
		// send photo to grag temp
		if (m_selectPath != null && m_selectPath.size() == 1 && m_selectPath.get(0) == IMG_ADD_BTN) {
			m_selectPath.remove(0);
		}
		if (m_selectPath.size() > 0 && m_selectPath.get(m_selectPath.size() - 1) == IMG_ADD_BTN) {
			m_selectPath.remove(m_selectPath.size() - 1);
		}
		m_selectPath.clear();
		m_selectPath.addAll(camera_list);
		momn_image_drag();

	}

	/**
	 * Reads the clip length by preparing a temporary player and releasing it at once, then shows
	 * the audio row. A null path changes nothing, and a read failure is printed without showing
	 * the row.
	 */
	private void doResultForAudio() {
		attachDirect = 0;
		if (audio_filePath != null) {
			// set audio length
			m_momn_audio_play_status = 1;
			mediaPlayer = new MediaPlayer();
			try {
				mediaPlayer.setDataSource(audio_filePath);
				mediaPlayer.prepare();
				// must use int, not double
				int milliseconds = mediaPlayer.getDuration() / 1000;
				// Despite its name the local holds whole seconds: 7400 ms gives 7, shown as 7"; 75
				// gives 1' 15", and lengths over 300 are shown as 5' 00".
				gloabl_audio_length = milliseconds;
				int seconds = milliseconds;
				int set_audio_length = 5 * 60; // 5分钟
				if (seconds < set_audio_length) {
					set_audio_length = seconds;
				}
				int mins = set_audio_length / 60;
				int secs = set_audio_length % 60;
				String timerString = "";
				if (mins > 0) {
					timerString = mins + "' " + String.format("%02d", secs) + "\"";
				} else {
					timerString = secs + "\"";
				}
				audio_length_ms = mediaPlayer.getDuration() / 1000;
				
				mediaPlayer.stop();
				mediaPlayer.reset();
				mediaPlayer.release();
				mediaPlayer = null;
				// GUI info
				audio_file_control_skin(true, timerString);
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

	/**
	 * A missing file is ignored. A path ending in mp4 becomes the draft video, with the grid
	 * refreshed, the image controls hidden and the cover loaded when it exists. Any other file is
	 * added to the picker list and opened in FilterImageActivity, whose answer arrives under
	 * RESULT_CONFIRM_IMAGE.
	 */
	private void doResultForVideo(String filePath) {
		if (!new File(filePath).exists()) return;
		if(filePath.endsWith("mp4")){
			//video
		  video_filePath = filePath;
		  File file = new File(videoFirstFramePhoto);

		  momn_image_drag();
		  m_momn_pic_input.setVisibility(View.GONE);
		  m_momn_image_drag_text.setVisibility(View.GONE);
          video_root.setVisibility(View.VISIBLE);
            if (file.exists()) {
			  Picasso.with(mContext).load("file://" + videoFirstFramePhoto).into(imageView);
			}
		}
		else{
			//image
			ArrayList<String> pathList = new ArrayList<>();
			pathList.add(filePath);
			ArrayList<String> temp = mCameraSdkParameterInfo.getImage_list();
			temp.add(filePath);
			mCameraSdkParameterInfo.setImage_list(temp);
			Intent intentE = new Intent();
			Bundle bundle = new Bundle();
			bundle.putSerializable("extra_camerasdk_parameter", mCameraSdkParameterInfo);
			intentE.putExtras(bundle);
			// Filtering is switched on just before the check, so the filter screen is always
			// opened from this branch.
			mCameraSdkParameterInfo.setFilter_image(true);
			if (mCameraSdkParameterInfo.isFilter_image()) {
				PhotoPickActivity.instance = null;
				Intent FilterIntent = new Intent(MomentPostTextActivity.this, FilterImageActivity.class);
				FilterIntent.putExtras(bundle);
				startActivityForResult(FilterIntent, RESULT_CONFIRM_IMAGE);
			}
			return;
		}
	}

	//	edit moment
	private void initEditMoment() {
		// Loads a stored moment into the editor: the privacy row is hidden, the radio buttons
		// mirror publicType, and the text, first audio attachment, video from the first
		// attachment, and image attachments that still exist locally are restored.
		if (mEditMoment != null) {
			llMomentPrivacy.setVisibility(View.GONE);
			titleText.setText(R.string.STRID_067_078);
			// 私密，好友
			List<BaseMoment.MomentType> momentTypeList = mEditMoment.getMomentTypes();
			String publicType = mEditMoment.getPublicType();
			if ("all".equals(publicType)) {
				rbOpen.setChecked(true);
				rbFriend.setChecked(false);
			} else if ("friend".equals(publicType)) {
				rbFriend.setChecked(true);
				rbOpen.setChecked(false);
			}

			if (momentTypeList.contains(BaseMoment.MomentType.TEXT)) {
				m_smiliesEditText.setText(mEditMoment.getMsg());
			}
			if (momentTypeList.contains(BaseMoment.MomentType.AUDIO)) {
				List<Attachment> attachments = mEditMoment.getAttachList();
				for (Attachment attachment : attachments) {
					// Only the first audio attachment is used; a missing local file leaves no
					// audio.
					if (!attachment.getMine().startsWith("audio")) continue;
					if (!TextUtils.isEmpty(attachment.getPathLocal()) && new File(attachment.getPathLocal()).exists()) {
						audio_filePath = attachment.getPathLocal();

					} else {
						audio_filePath = null;
					}
					break;
				}
				doResultForAudio();
			}
			if (momentTypeList.contains(BaseMoment.MomentType.VIDEO)) {
				if (mEditMoment.getAttachList().size() > 0){
					String thumbPath = mEditMoment.getAttachList().get(0).getThumbnailImageLocal();
					String videoPath = mEditMoment.getAttachList().get(0).getPathLocal();
					if (!TextUtils.isEmpty(videoPath) && new File(videoPath).exists()){
						if (!TextUtils.isEmpty(thumbPath) && new File(thumbPath).exists()){
							videoFirstFramePhoto = thumbPath;
						}
						doResultForVideo(videoPath);
					}
				}
			}
			if (momentTypeList.contains(BaseMoment.MomentType.SINGLE_PICTURE) ||
					momentTypeList.contains(BaseMoment.MomentType.MULTI_PICTURE)) {
				List<Attachment> attachments = mEditMoment.getAttachList();
				ArrayList<String>imagePaths = new ArrayList<>();
				for (Attachment attachment :attachments){
					if (attachment.getMine().startsWith("image")
							&& !TextUtils.isEmpty(attachment.getPathLocal()) && new File(attachment.getPathLocal()).exists())
						imagePaths.add(attachment.getPathLocal());
				}
				// The picker list is set to the same paths, so checkDataExist can compare it with
				// the stored attachments.
				mCameraSdkParameterInfo.setImage_list(imagePaths);
				momn_image_drag_Camera(imagePaths);
			}
			enablePostButtonCheck();
		}
	}

	/**
	 * 保存编辑的内容
	 */
	private boolean checkDataExist() {
		// The last condition binds as size != 0 && not-only-the-sentinel, because && is evaluated
		// before ||. Without content the result is false. A new post with content is true. An edit
		// is true only when the text or one attachment kind differs from the stored moment,
		// checked as text, then audio, else video, else images.
		if (m_smiliesEditText.getText().toString().trim().length() != 0 || video_filePath != null || audio_filePath != null
				|| m_selectPath.size() != 0 && !(m_selectPath.size() == 1 && m_selectPath.get(0).equals(IMG_ADD_BTN))) {
			if (mEditMoment != null) {
				List<BaseMoment.MomentType> momentTypeList = mEditMoment.getMomentTypes();
				//check in the order of MsgText -> Audio -> Video -> Images
				String editMsg = m_smiliesEditText.getText().toString().trim();
				if (mEditMoment.getMsg() != null && !mEditMoment.getMsg().equals(editMsg)) {
					return true;
				}
				if (mEditMoment.getMsg() == null && !editMsg.equals(""))
					return true;

				if (momentTypeList.contains(BaseMoment.MomentType.AUDIO)) {
					List<Attachment> attachments = mEditMoment.getAttachList();
					for (Attachment attachment : attachments) {
						if (attachment.getMine().startsWith("audio")
								&& !TextUtils.isEmpty(attachment.getPathLocal()) && new File(attachment.getPathLocal()).exists()) {
							if (!attachment.getPathLocal().equals(audio_filePath))
								return true;
						}
					}
				} else if (momentTypeList.contains(BaseMoment.MomentType.VIDEO)) {
					if (mEditMoment.getAttachList().size() > 0) {
						String CoverPath = mEditMoment.getAttachList().get(0).getThumbnailImageLocal();
						String videoPath = mEditMoment.getAttachList().get(0).getPathLocal();
						if (!TextUtils.isEmpty(videoPath) && new File(videoPath).exists()) {
							if (!TextUtils.isEmpty(CoverPath) && new File(CoverPath).exists()) {
								if (!CoverPath.equals(videoFirstFramePhoto))
									return true;
							}
						}
					}
				} else if (momentTypeList.contains(BaseMoment.MomentType.SINGLE_PICTURE) || momentTypeList.contains(BaseMoment.MomentType.MULTI_PICTURE)) {
					List<Attachment> attachments = mEditMoment.getAttachList();
					ArrayList<String> imagePaths = mCameraSdkParameterInfo.getImage_list();
					// Images are compared by count and then position by position against the
					// picker list; any difference counts as a change.
					if (attachments.size() != imagePaths.size()) return true;
					else {
						for (int i = 0; i < attachments.size(); i++) {
							Attachment attachment = attachments.get(i);
							if (attachment.getMine().startsWith("image")
									&& !TextUtils.isEmpty(attachment.getPathLocal()) && new File(attachment.getPathLocal()).exists()) {
								if (!attachment.getPathLocal().equals(imagePaths.get(i))){
									return true;
								}
							}
						}
					}
				}
				return false;
			} else
				return true;
		} else {
			return false;
		}
	}

	/**
	 * Compresses video_filePath with the square compressor when the editor library is loaded, then
	 * replaces the path and the cover with new ones. Progress fills 0–60 of the dialog: 50% shows
	 * 30%. It always ends by sending POST_PROGRESS_VISIBLE.
	 */
	public void compressVideo() {
		if (Freepp.mLanSoEditorLoaded) {
			LanSoEditor.setTempFileDir(SDCardUtil.MOMENTS_VIDEO_SAVE_PATH);
			VideoEditor editor = new VideoEditor();
			//视频编辑的进度监听
			editor.setOnProgessListener(new onVideoEditorProgressListener() {
				@Override
				public void onProgress(VideoEditor v, int percent) {
					if (m_progressDialog != null) {
						TextView tv = (TextView) m_progressDialog.findViewById(R.id.message);
						double temp = percent;
						tv.setText( getString(R.string.STRID_067_015) + "... " + String.valueOf((long)( temp/100*60)) + "%");
					}
				}
			});
			editor.setOnEncodeChangedListener(new onVideoEditorEncodeChangedListener(){
				@Override
				public void onChanged(VideoEditor v, boolean isHardMode) {
				}
			});
			FileLog.log(TAG,"开始压缩...");
			String compressVideoPath;
			compressVideoPath = VideoUtils.executeSqureVideoCompress(editor, video_filePath, VIDEO_MIN_SIZE, 1024 * 1024);
			FileLog.log(TAG,"压缩后视频路径："+compressVideoPath);
			// 视频压缩成功之后，替换原文件路径
			if (!TextUtils.isEmpty(compressVideoPath) && new File(compressVideoPath).exists()){
				video_filePath = compressVideoPath;
				if (!TextUtils.isEmpty(videoFirstFramePhoto) && new File(videoFirstFramePhoto).exists()) {
					File file = new File(videoFirstFramePhoto);
					file.delete();
				}
				final String CurrentTimeString = SDCardUtil.MOMENTS_VIDEO_SAVE_PATH + VideoRecoder2Activity.getDate() + ".jpg";
				videoFirstFramePhoto = VideoUtils.getVideoFirstFramePhotoPath(video_filePath, CurrentTimeString);
				FileLog.log(TAG, "视频封面2：path=" + videoFirstFramePhoto);
			}
		}
		m_PostHandler.sendEmptyMessage(POST_PROGRESS_VISIBLE);
	}


	/**
	 * Returns the compressed path, or "" when the editor library is not loaded; squareCompress
	 * picks the square compressor over the scale compressor.
	 */
	public static String compressVideo(boolean squareCompress, String compressPath , String path ,onVideoEditorProgressListener onVideoEditorProgressListener){
		String compressVideoPath = "";
		if (Freepp.mLanSoEditorLoaded) {
			LanSoEditor.setTempFileDir(compressPath);
			VideoEditor editor = new VideoEditor();
			//视频编辑的进度监听
			editor.setOnProgessListener(onVideoEditorProgressListener);
			editor.setOnEncodeChangedListener(new onVideoEditorEncodeChangedListener(){
				@Override
				public void onChanged(VideoEditor v, boolean isHardMode) {
				}
			});
			FileLog.log(TAG,"开始压缩...");
			if (squareCompress)
				compressVideoPath = VideoUtils.executeSqureVideoCompress(editor, path, VIDEO_MIN_SIZE, 1024 * 1024);
			else
				compressVideoPath = VideoUtils.executeVideoScaleCompress(editor, path, VIDEO_MIN_SIZE, 1024 * 1024);
			FileLog.log(TAG,"压缩后视频路径："+compressVideoPath);
			if (!TextUtils.isEmpty(compressVideoPath) && new File(compressVideoPath).exists()){
			}
		}
		return compressVideoPath;
	}

	/**
	 * Videos from the in-app camera always return false. For other videos, a moment post
	 * compresses when the frame is not square or is wider than 480: 720 × 1280 does, 480 × 480
	 * does not. Other callers compress when the shorter side exceeds 480 or the bitrate is above
	 * the threshold.
	 */
	public static boolean needCompressVideo(String videoPath, boolean videoFromCamera, boolean sendFromMoment) {
		boolean compressVideo = false;
		//本地视频，短边480，码率1.2M
		if (!videoFromCamera) {
			int inputWidth = MediaHelper.GetWidth(Uri.parse(videoPath));
			int inputHeight = MediaHelper.GetHeight(Uri.parse(videoPath));
			int videoBitrate = MediaHelper.GetBitRate(Uri.parse(videoPath));
			boolean needCrop = videoBitrate > 1.2582912E06;
			if (sendFromMoment)
				compressVideo = (inputWidth != inputHeight || inputWidth > VIDEO_MIN_SIZE);
			else
				compressVideo = (inputWidth >= inputHeight && inputHeight > VIDEO_MIN_SIZE)
						|| (inputWidth < inputHeight && inputWidth > VIDEO_MIN_SIZE)
						|| needCrop;
			FileLog.log(TAG, " 压缩视频：" + "bitRate = " + videoBitrate + " , inputWidth = " + inputWidth + " , inputHeight = " + inputHeight);
		}
		FileLog.log(TAG, "压缩视频：" + "need = " + compressVideo + " , videoFromDiy = " + videoFromCamera);
		return compressVideo;
	}


}
