/*
 * Screen for filing a report: it collects a required text description, up to four images chosen
 * through the camera SDK picker and filter screens, and optionally a set of chat messages picked
 * from a conversation, then sends the report to the server. onCreate reads the report target from
 * the intent and wires the views. Each picker, filter, editor or message-selection screen returns
 * through onActivityResult, which rebuilds m_selectPath and the thumbnail grid via
 * momn_image_drag. Submitting shows a progress dialog and runs PostAsyncTask, which compresses the
 * images, packs them into a tar file and pushes a command through CommandManager, storing its
 * request id. The server reply reaches callBackUIListener, registered in onCreate and removed in
 * onDestroy, which handles only replies tagged with that stored id.
 */
package com.elvefen.faces.android.ui.report;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.DataSetObserver;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.elvefen.faces.android.R;
import com.elvefen.faces.android.entity.nim.BaseMessage;
import com.elvefen.faces.android.http.HttpUiMessage;
import com.elvefen.faces.android.http.NIMHttpCallbackManager;
import com.elvefen.faces.android.http.NIMHttpUICallbackListener;
import com.elvefen.faces.android.http.NIMReqResponse;
import com.elvefen.faces.android.http.command.CreateReportDetailWithImage;
import com.elvefen.faces.android.http.command.ReportDetail;
import com.elvefen.faces.android.manager.nim.CommandManager;
import com.elvefen.faces.android.manager.nim.NIMProfileManager;
import com.elvefen.faces.android.system.Freepp;
import com.elvefen.faces.android.system.FreeppApplication;
import com.elvefen.faces.android.ui.base.BaseActivity;
import com.elvefen.faces.android.ui.gallery.GalleryThumbnailsWindowsEditActivity;
import com.elvefen.faces.android.ui.gallery.adapter.GalleryThumbnailsDragAdapter;
import com.elvefen.faces.android.ui.gallery.widget.GalleryThumbnailsDragGridView;
import com.elvefen.faces.android.ui.mms.MsgListActivity;
import com.elvefen.faces.android.ui.mms.widget.SmiliesEditText;
import com.elvefen.faces.android.ui.video.VideoRecoder2Activity;
import com.elvefen.faces.android.utility.FileChooser;
import com.elvefen.faces.android.utility.FileLog;
import com.elvefen.faces.android.utility.FileUtil;
import com.elvefen.faces.android.utility.FreePPAsyncTask;
import com.elvefen.faces.android.utility.GalleryUtils;
import com.elvefen.faces.android.utility.ImageUtil;
import com.elvefen.faces.android.utility.Print;
import com.elvefen.faces.android.utility.SDCardUtil;
import com.elvefen.faces.android.utility.ThemeUtils;
import com.elvefen.faces.android.utility.Util;
import com.muzhi.camerasdk.FilterImageActivity;
import com.muzhi.camerasdk.PhotoPickActivity;
import com.muzhi.camerasdk.model.CameraSdkParameterInfo;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

import org.apache.commons.compress.archivers.ArchiveOutputStream;
import org.apache.commons.compress.archivers.ArchiveStreamFactory;
import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.io.IOUtils;

public class ReportDetailActivity extends BaseActivity implements NIMHttpUICallbackListener{

	private static final String TAG = ReportDetailActivity.class.getSimpleName();
	private Context mContext;
	/**
	 * Cap on selected images: it is handed to the picker through setMax_image, and the grid shows
	 * an add tile only while fewer real images than this are selected.
	 */
	public static int IMAGE_MAX_SELECT = 4;
	/**
	 * Request code for GalleryThumbnailsWindowsEditActivity; its result is used only when
	 * resultCode is -1 (RESULT_OK).
	 */
	public static int MOMENT_IMAGE_EDIT_RESULT = 6;
	/**
	 * Request code for FilterImageActivity, started after a video result; a null result intent
	 * here only refreshes the grid.
	 */
	public static int RESULT_CONFIRM_IMAGE = 9;

	private ImageView mIvBack;
	private TextView tvAccuseData;

	/**
	 * Request code whose OK result carries a "filename" extra that is passed to doResultForVideo.
	 */
	private static final int VIDEO_REQUEST = 8000;	// Video

	private Button btnSave;

	private PostAsyncTask m_postAsyncTask;
	/**
	 * Picker state shared with the camera SDK screens; onActivityResult replaces it with the copy
	 * each screen sends back.
	 */
	private CameraSdkParameterInfo mCameraSdkParameterInfo = new CameraSdkParameterInfo();

	private GalleryThumbnailsDragAdapter m_galleryDragAdapter;
	private GalleryThumbnailsDragGridView m_galleryDragGridView;
	private ImageButton m_momn_pic_input;

	private SmiliesEditText m_smiliesEditText;
	/**
	 * Marker entry in m_selectPath that stands for the add tile; it is not a file path and is
	 * stripped before upload or before handing the list to the editor.
	 */
	String IMG_ADD_BTN = "IMG_ADD_BTN";

	/**
	 * Upload copy of the selection without the marker; compressImages overwrites each entry with
	 * its saved temp path.
	 */
	private ArrayList<String> m_realPath;
	private ArrayList<String> m_compressPath;

	/**
	 * Id returned by CommandManager.pushCommand; callBackUIListener drops any response whose tag
	 * differs from it.
	 */
	private int currentRequestId;

	/**
	 * List backing the thumbnail grid adapter: real image paths, possibly followed by the
	 * IMG_ADD_BTN marker.
	 */
	private ArrayList<String> m_selectPath;
	private ArrayList<String> m_selectPath_new_add;
	private int image_reset_selected_count = 0;

	private String m_currConvId = null;
	private ArrayList<BaseMessage> m_msgList = null;
	/**
	 * Ids of the chat messages attached to the report; set from the intent, replaced by the
	 * MsgListActivity result, and a null list counts as zero.
	 */
	private ArrayList<String> m_msgIdList = null;

	private LinearLayout llChat;
	private RelativeLayout rlChat;

	/**
	 * These four values come from the intent and are passed unchanged to whichever report command
	 * is built.
	 */
	private String reason = "";
	private String reportedPid = "";
	private String reportType = "";
	private String momentId = "";

	public static int RESULT_SELECT_MSG = 9000;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Created first because the result handlers and momn_image_drag read its size without a
		// null check.
		m_selectPath = new ArrayList<>();
		// set max image count
		mCameraSdkParameterInfo.setMax_image(IMAGE_MAX_SELECT);

		// add NIM Callback
		NIMHttpCallbackManager.getInstance().registUIListener(this);

		setContentView(R.layout.activity_report_detail);
		mContext = this;
		// Must run before findViews, which reads m_msgIdList for the count label and m_currConvId
		// for the chat row.
		resolveIntent(getIntent());
		findViews();
	}

	/**
	 * A missing string extra becomes null here, replacing the empty-string defaults of the fields.
	 */
	private void resolveIntent(Intent i){
		m_currConvId = i.getStringExtra("conv_id");
		reason = i.getStringExtra("reason");
		reportedPid = i.getStringExtra("reportedPid");
		reportType = i.getStringExtra("reportType");
		momentId = i.getStringExtra("MomentId");

		if(i.getExtras() != null)
			m_msgIdList = i.getExtras().getStringArrayList("message_id");
	}

	private void findViews(){
		/*******Change Themecolor*******/
		findViewById(R.id.rl_title).setBackgroundColor(ThemeUtils.getColorByIndex());
		mIvBack = (ImageView) findViewById(R.id.btn_back);
		mIvBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ReportDetailActivity.this.onBackPressed();
			}
		});

		m_smiliesEditText = (SmiliesEditText)findViewById(R.id.momn_Editor_msg_content);
		m_smiliesEditText.setEditMaxLength(1000);

		tvAccuseData = (TextView) findViewById(R.id.tv_accuse_data);
		// The count is formatted as a string, so three attached message ids put "3" into the label
		// text.
		int count = m_msgIdList != null ? m_msgIdList.size() : 0;
		String accuse = String.format(getString(R.string.STRID_081_099), "" + count);
		tvAccuseData.setText(accuse);
		
		m_galleryDragGridView = (GalleryThumbnailsDragGridView) findViewById(R.id.grdview_gallery_drag);
		m_momn_pic_input = (ImageButton) findViewById(R.id.momn_pic_input);
		m_momn_pic_input.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				cameraFilter();
			}
		});

		llChat = (LinearLayout)findViewById(R.id.ll_chat);
		// The message-selection row is shown only when a conversation id was supplied.
		if(TextUtils.isEmpty(m_currConvId)){
			llChat.setVisibility(View.GONE);
		}
		else{
			llChat.setVisibility(View.VISIBLE);
		}

		rlChat = (RelativeLayout)findViewById(R.id.rl_chat);
		rlChat.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(ReportDetailActivity.this, MsgListActivity.class);
				intent.putExtra("conv_id", m_currConvId);
				intent.putExtra("FromReport", true);
				// The current ids are sent along so MsgListActivity receives the existing
				// selection; its answer returns under RESULT_SELECT_MSG.
				intent.putExtra("message_id", m_msgIdList);
				startActivityForResult(intent, RESULT_SELECT_MSG);
			}
		});
		
		btnSave = (Button) findViewById(R.id.btn_save);
		btnSave.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				doSubmit();
			}
		});
 	}
	
	/**
	 * A description that is empty after trimming only shows a toast; otherwise the progress dialog
	 * stays up until handleReportDetailResult or the tar failure branch in postReportToServer
	 * hides it.
	 */
	private void doSubmit(){
		String description = m_smiliesEditText.getText().toString().trim();
		if(TextUtils.isEmpty(description)){
			Print.toast(getString(R.string.STRID_067_066));
			return;
		}
		
		// start postAsyncTask, then upload the data.
		showProDlg(null);
		m_postAsyncTask = new PostAsyncTask();
		m_postAsyncTask.execute();
	}

	/**
	 * Opens the SDK picker by class name with the shared parameter object serialized into the
	 * bundle; request code 200 brings the answer back to getBundle.
	 */
	private void cameraFilter(){
		//add Camera   /isShow_camera/为CameraSdkParameterInfo对象的自定义开关（是否显示拍照按钮)
		mCameraSdkParameterInfo.setShow_camera(false);
		mCameraSdkParameterInfo.getImage_list();
		Intent intent = new Intent();
		intent.setClassName(FreeppApplication.getInstance(),"com.muzhi.camerasdk.PhotoPickActivity");
		//    改用intent传参的方式，将CameraSdkParameterInfo对象传入CameraSDK
		Bundle bundle = new Bundle();
		bundle.putSerializable("extra_camerasdk_parameter",mCameraSdkParameterInfo);
		intent.putExtras(bundle);
		startActivityForResult(intent, 200);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		System.out.println("MomentPostTextActivity onActivityResult requestCode="+requestCode);
		if(requestCode == VIDEO_REQUEST && resultCode == RESULT_OK){ //Video result
			String filename = intent.getExtras().getString("filename");
			doResultForVideo(filename);
		}
		else if (requestCode == VIDEO_REQUEST && resultCode == RESULT_CANCELED) {
			System.out.println("MomentPostTextActivity onActivityResult Camera Cancel.");
		}
		else if (requestCode == 200) {
			if (intent != null) {
				Bundle bl = intent.getExtras();
				getBundle(bl);
			}
		}
		else if (requestCode == RESULT_CONFIRM_IMAGE) {
			if (intent == null) {
				momn_image_drag();
				// When the filter screen returns no data, the grid is refreshed from the current
				// selection, and the previous image list is re-applied if it has a first entry.
				if (mCameraSdkParameterInfo != null && !mCameraSdkParameterInfo.getImage_list().isEmpty() && mCameraSdkParameterInfo.getImage_list().get(0) != null) {
					sendCameraFilter(mCameraSdkParameterInfo.getImage_list());
				}
				return;
			}
			// The filter screen returns an updated parameter object whose first image list entry
			// is the confirmed image.
			mCameraSdkParameterInfo = (CameraSdkParameterInfo) intent.getSerializableExtra("extra_camerasdk_parameter");
			FileLog.log_e(TAG,"MomentPostTextActivity-----------------CameraSdkParameterInfo: " + mCameraSdkParameterInfo.getImage_list().get(0),null);
			String imagePath = mCameraSdkParameterInfo.getImage_list().get(0);
			// Only an existing file is added; otherwise the grid is just rebuilt from the current
			// selection.
			if(!TextUtils.isEmpty(imagePath) && new File(imagePath).exists()){
				if (m_selectPath == null) {
					m_selectPath = new ArrayList<String>();
				}
				if (m_selectPath.size() == 1 && m_selectPath.get(0) == IMG_ADD_BTN) {
					m_selectPath.remove(0);
				}
				m_selectPath.add(imagePath);
				// sendCameraFilter then replaces the whole selection with the returned image list,
				// so m_selectPath ends up equal to that list plus the add marker if room is left.
				sendCameraFilter(mCameraSdkParameterInfo.getImage_list());
			} else {
				momn_image_drag();
			}
		}
		else if (requestCode == MOMENT_IMAGE_EDIT_RESULT && resultCode == -1) {
			// The editor returns the remaining selection; an empty one clears the picker's image
			// list, otherwise the editor's parameter object is adopted.
			m_selectPath = intent.getStringArrayListExtra(GalleryUtils.GALLERY_THUMBNAILS_SELECT_LIST);
			if (m_selectPath.size()==0) {
				mCameraSdkParameterInfo.getImage_list().clear();
			} else {
				mCameraSdkParameterInfo = (CameraSdkParameterInfo) intent.getSerializableExtra("extra_camerasdk_parameter");
			}
			momn_image_drag();
		}
		else if (requestCode == RESULT_SELECT_MSG && resultCode == -1) {
			m_msgIdList = intent.getExtras().getStringArrayList("message_id");
			int count = m_msgIdList != null ? m_msgIdList.size() : 0;
			// Same label refresh as in findViews, now with the returned ids.
			String accuse = String.format(getString(R.string.STRID_081_099), "" + count);
			tvAccuseData.setText(accuse);
		}
	}

	/**
	 * A missing file ends here with no change; otherwise the video path is appended to the
	 * picker's image list and FilterImageActivity is opened with that list.
	 */
	private void doResultForVideo(String filename){
		File videoFile = new File(filename);
		if (videoFile.exists() == false) {
			return;
		}

		ArrayList<String> one_arr_path = new ArrayList<>();
		one_arr_path.add(filename);

		//set video path
		ArrayList<String> image_list = mCameraSdkParameterInfo.getImage_list();
		image_list.add(filename);
		mCameraSdkParameterInfo.setImage_list(image_list);
		
		Bundle bundle = new Bundle();
		bundle.putSerializable("extra_camerasdk_parameter",mCameraSdkParameterInfo);
		Intent intent_new = new Intent();
		intent_new.putExtras(bundle);

		// for filter
		mCameraSdkParameterInfo.setFilter_image(true);
		// will be goto edit activity ,for filter
		if(mCameraSdkParameterInfo.isFilter_image()){
			PhotoPickActivity.instance = null;
			Intent intent_EditImage = new Intent(ReportDetailActivity.this,FilterImageActivity.class);
			intent_EditImage.putExtras(bundle);
			startActivityForResult(intent_EditImage, RESULT_CONFIRM_IMAGE);
		}
	}

	/**
	 * Normalizes the add marker and rebinds the grid. An empty list shows the large add button; a
	 * lone marker is removed; any other list hides the button. Then the marker is appended when 1
	 * to 3 entries remain, so two images become [a, b, IMG_ADD_BTN] while four images get no
	 * marker.
	 */
	private void momn_image_drag() {
		if(m_selectPath.size()==0){
			m_momn_pic_input.setVisibility(View.VISIBLE);
		} else if(m_selectPath.size()==1 && m_selectPath.get(0).equals(IMG_ADD_BTN)){
			m_selectPath.remove(0);
		}else{
			m_momn_pic_input.setVisibility(View.GONE);
		}
		if (m_selectPath.size() < IMAGE_MAX_SELECT && m_selectPath.size()>0) {
			m_selectPath.add(IMG_ADD_BTN);
		}
		// The adapter is built once; later calls hand it the new list and parameter object and
		// notify it.
		if (m_galleryDragAdapter == null) {
			m_galleryDragAdapter = new GalleryThumbnailsDragAdapter(ReportDetailActivity.this, m_galleryDragGridView, m_selectPath, null, mCameraSdkParameterInfo);
			m_galleryDragGridView.setAdapter(m_galleryDragAdapter);
		} else {
			m_galleryDragAdapter.setData(m_selectPath, mCameraSdkParameterInfo);
			m_galleryDragAdapter.notifyDataSetChanged();
		}
		m_galleryDragAdapter.registerDataSetObserver(new DataSetObserver() {
			@Override
			public void onChanged() {
			}
		});
		// The click listener is attached only once the grid has entries.
		if(m_selectPath.size()>0){
			m_galleryDragGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					// Tapping the last tile while it is the marker reopens the picker; any other
					// tile opens the editor at that position.
					if (m_selectPath.get(m_selectPath.size()-1) == IMG_ADD_BTN && position == m_selectPath.size()-1) {
						cameraFilter();
					} else {
						Intent intent_pwe = new Intent(ReportDetailActivity.this, GalleryThumbnailsWindowsEditActivity.class);
						// The marker is removed so the editor receives only real paths.
						if (m_selectPath != null && m_selectPath.size() >= 1 && m_selectPath.get(m_selectPath.size() - 1) == IMG_ADD_BTN) {
							m_selectPath.remove(m_selectPath.size() - 1);
						}
						Bundle bundle = new Bundle();
						bundle.putSerializable("extra_camerasdk_parameter",mCameraSdkParameterInfo);
						intent_pwe.putExtras(bundle);
						//set max image selected if select delete image need add image.
						image_reset_selected_count = IMAGE_MAX_SELECT -m_selectPath.size();
						Freepp.getConfig().put("key.gallery.select.max", image_reset_selected_count);
						Freepp.getConfig().put("key.gallery.select.type", false);
						//set position
						intent_pwe.putExtra(GalleryUtils.GALLERY_THUMBNAILS_NO,position);
						//set selected image list for album compare
						intent_pwe.putStringArrayListExtra(GalleryUtils.GALLERY_THUMBNAILS_SELECT_LIST,m_selectPath);
						startActivityForResult(intent_pwe,MOMENT_IMAGE_EDIT_RESULT);
					}
				}
			});
		}
	}

	private void sendCameraFilter(ArrayList<String> stringArrayList) {
		momn_image_drag_Camera(stringArrayList);
	}
	
	/**
	 * The selection is replaced wholesale by the given list, then momn_image_drag re-adds the
	 * marker if there is room.
	 */
	private void momn_image_drag_Camera(ArrayList<String> stringArrayList) {
		if (m_selectPath != null && m_selectPath.size() == 1 && m_selectPath.get(0) == IMG_ADD_BTN) {
			m_selectPath.remove(0);
		}
		if(m_selectPath.size() > 0) {
			if(m_selectPath.get(m_selectPath.size()-1) == IMG_ADD_BTN) {
				m_selectPath.remove(m_selectPath.size()-1);
			}
		}
		m_selectPath.clear();
		m_selectPath.addAll(stringArrayList);
		momn_image_drag();
	}

	/**
	 * Adopts the picker's returned parameter object and refreshes the grid only when its image
	 * list is non-empty with a non-null first entry.
	 */
	private void getBundle(Bundle bundle){
		if (bundle != null) {
			mCameraSdkParameterInfo = (CameraSdkParameterInfo) bundle.getSerializable("extra_camerasdk_parameter");
			if (mCameraSdkParameterInfo != null && !mCameraSdkParameterInfo.getImage_list().isEmpty() && mCameraSdkParameterInfo.getImage_list().get(0) != null) {
				sendCameraFilter(mCameraSdkParameterInfo.getImage_list());
			}
		}
	}

	/**
	 * Runs postReportToServer off the UI thread; the outcome reaches the UI through
	 * callBackUIListener, not through onPostExecute.
	 */
	class PostAsyncTask extends FreePPAsyncTask<Void, Void, Void> {

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
		}

		@Override
		protected Void doInBackground(Void... params) {
			//Async send.
			postReportToServer(); 
			return null;
		}

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// remove NIM Callback
		NIMHttpCallbackManager.getInstance().unReisterUIListener(this);
	}

	/**
	 * Drops null responses, responses tagged with another request id and responses without a
	 * result; both report request types go to the same handler.
	 */
	@Override
	public void callBackUIListener(NIMReqResponse response) {
		if(response==null)
			return;

		// filter the message which not responsed(canceled)
		if(this.currentRequestId!=response.getTag())
			return;

		// get the requestid
		int requestId = Integer.valueOf(response.getRequestId());
		if (response.getResult()==null)
			return;

		String resType = response.getResult().getType();
		switch (requestId) {

		// get create report detail's response. 
		case HttpUiMessage.TYPE_REPORT_DETAIL:
			handleReportDetailResult(resType, response);
			break;
			
		// get create report detail's response. 
		case HttpUiMessage.TYPE_CREATE_REPORT_WITH_IMAGE:
			handleReportDetailResult(resType, response);
			break;

		default:
			break;
		}
	}

	/**
	 * Hides the progress dialog first; only the result type "Report.Success" shows the
	 * confirmation dialog whose OK button finishes the activity, while any other type or any
	 * exception shows the generic failure toast.
	 */
	private void handleReportDetailResult(String resType, NIMReqResponse response){
		try{
		hideProDlg();

		if(resType.equals("Report.Success")){
			String msg = String.format(getString(R.string.STRID_081_101), NIMProfileManager.getInstance().getProfileByPid(reportedPid, reportedPid).getName());

			showAlertDialogWithOK(getString(R.string.STRID_081_100), msg, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					ReportDetailActivity.this.finish();
				}
			});
		}
		else{
			Print.toast(getString(R.string.STRID_088_006));
		}
		}catch(Exception ex){
			ex.printStackTrace();
			Print.toast(getString(R.string.STRID_088_006));
		}
	}

	/**
	 * Text over 1000 characters returns without building a command. With images, the upload list
	 * is compressed and tarred and a CreateReportDetailWithImage command is pushed; without images
	 * a plain ReportDetail command is pushed.
	 */
	private void postReportToServer(){
		String content = m_smiliesEditText.getText().toString();
		if(content.length()>1000){
			Toast.makeText(mContext, R.string.STRID_067_022, Toast.LENGTH_SHORT).show();
			return;
		}
		final String pid = Util.getCurrentProfileId();

		m_realPath = new ArrayList<>();
		m_compressPath = new ArrayList<>();
		
		if(m_selectPath != null && m_selectPath.size()>0){
			m_realPath.addAll(m_selectPath);
			// The add marker, when last, is not a file and must not reach compression.
			if (m_realPath.get(m_realPath.size() - 1) == IMG_ADD_BTN) {
				m_realPath.remove(m_realPath.size() - 1);
			}
			//Do compress
			m_compressPath = compressImages(false);
			// Null means the storage checks in compressImages failed, so no command is sent.
			if(m_compressPath == null){
				return;
			}
			
			String tarFileName = bundleFilesToTar(m_compressPath);
			if(!TextUtils.isEmpty(tarFileName) && new File(tarFileName).exists()){
				CreateReportDetailWithImage com = new CreateReportDetailWithImage(pid, reportType, reportedPid, reason, content, m_msgIdList, momentId, tarFileName, m_compressPath);
				// Stored so callBackUIListener can match the reply to this request.
				this.currentRequestId = CommandManager.getInstance().pushCommand(com);
			}
			else{
				// Without a tar file no command is sent, so the dialog is hidden here instead of
				// by the reply.
				hideProDlg();
			}
		}
		else{
			ReportDetail com = new ReportDetail(pid, reportType, reportedPid, reason, content, m_msgIdList, momentId);
			this.currentRequestId = CommandManager.getInstance().pushCommand(com);
		}
	}
	
	/**
	 * 压缩上传的图片
	 */
	private ArrayList<String> compressImages(boolean needResize) {
		if (!SDCardUtil.getExternalStorageCard()) {
			Print.toast("SD card doesn't exist");
			return null;
		}
		if (!SDCardUtil.diskSpaceAvailable()) {
			Print.toast("SD card not available");
			return null;
		}
		ArrayList<String> newArgs = new ArrayList<String>();
		for (int i = 0; i < m_realPath.size(); ++i) {
			String path = m_realPath.get(i);
			String ex = path.substring(path.lastIndexOf("."), path.length());
			FileChooser.createDirectory(SDCardUtil.IMAGE_PATH);
			String temp_file_path = SDCardUtil.MOMENTS_IMAGES_SAVE_PATH + "moment_temp_" + System.currentTimeMillis() + ex;
			Bitmap bitmap = null;
			File mTempFile = null;
			if (needResize) {
				try {
					File file = new File(path);
					FileUtil.fileCopy(file, new File(temp_file_path));
					if (new File(temp_file_path).exists()) {
						file.delete();
						newArgs.add(temp_file_path);
						m_realPath.set(i, temp_file_path);
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
			} else {
				try {
					bitmap = ImageUtil.resizeBitmap(path, 1920, 1920);
				} catch (Exception e) {
					e.printStackTrace();
				}
				if (bitmap != null) {
					try {
						mTempFile = ImageUtil.saveBitmap(bitmap, temp_file_path);
					} catch (IOException e) {
						Print.w(TAG, "Save resize image failed. info=" + e.getMessage());
					}
					// The bitmap is recycled whether or not saving succeeded; only a saved file
					// adds its path.
					bitmap.recycle();
					String mSavedRealPath = mTempFile != null ? mTempFile.getAbsolutePath() : null;
					if (!TextUtils.isEmpty(mSavedRealPath)) {
						newArgs.add(temp_file_path);
						m_realPath.set(i, temp_file_path);
					}
				}
			}
		}
		Print.i(TAG, "CompressFileSize = " + newArgs.size() + "|" + newArgs);
		return newArgs;
	}
	
	/**
	 * Writes each existing file into a tar under the directory
	 * SDCardUtil.EXTERNAL_ROOT_ANYFILE_PATH, named from VideoRecoder2Activity.getDate(), creating
	 * the directory when needed. Entries use only the file's base name, so the archive has no
	 * folders. Paths that no longer exist are left out.
	 */
	private String bundleFilesToTar(ArrayList<String> pathList){
		String fileName = VideoRecoder2Activity.getDate();
		String tarFilePath = SDCardUtil.EXTERNAL_ROOT_ANYFILE_PATH;
		File tarFilePathFile = new File(tarFilePath);
		if(!tarFilePathFile.exists()){
			tarFilePathFile.mkdirs();
		}
		tarFilePath = tarFilePath + fileName + ".tar";
		try{
			BufferedOutputStream buff = new BufferedOutputStream(new FileOutputStream(tarFilePath));
			ArchiveOutputStream tarout = new ArchiveStreamFactory().createArchiveOutputStream(ArchiveStreamFactory.TAR, buff);

			ArrayList<File> fileEntryList = new ArrayList<File>();
			for (String pt : pathList) {
				File file = new File(pt);
				if(file.exists())
					fileEntryList.add(file);
			}

			for(File fileT : fileEntryList){
				TarArchiveEntry entry = new TarArchiveEntry(fileT.getName());
				// The tar header needs the entry size before its content is copied in.
				entry.setSize(FileUtil.sizeOfFile(fileT));
				tarout.putArchiveEntry(entry);
				BufferedInputStream bufferedInputStream = new BufferedInputStream(new FileInputStream(fileT));
				IOUtils.copy(bufferedInputStream, tarout);
				bufferedInputStream.close();
				tarout.closeArchiveEntry();
			}
			// finish writes the closing archive blocks before the underlying file stream is
			// closed.
			tarout.finish();
			buff.close();
		}catch(Exception e){
			e.printStackTrace();
		}
		// The path is returned even when writing threw; postReportToServer checks that the file
		// exists before uploading.
		return tarFilePath;
	}

}
