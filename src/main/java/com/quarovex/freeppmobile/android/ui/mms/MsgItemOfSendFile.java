/*
 * Binds a sent file message to a reused list row. The constructor finds the views and attaches
 * listeners that act on the BaseMsg stored by setItemContent, so the row must be bound before any
 * tap. Tapping the bubble opens the file, first asking MmsManager to retrieve it when no path is
 * stored. The resend button checks that the local file exists, then hands the message to
 * MmsManager.reSendMms with the group and service flags saved at bind time. setItemContent fills
 * in the name, size, status and time, and setCheckItem toggles multi-select, which disables both
 * the bubble and the resend button.
 */
package com.quarovex.freeppmobile.android.ui.mms;

import android.content.Context;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.quarovex.freeppmobile.android.R;
import com.quarovex.freeppmobile.android.entity.BaseMsg;
import com.quarovex.freeppmobile.android.manager.impl.MmsManager;
import com.quarovex.freeppmobile.android.utility.ConvMMSUtil;
import com.quarovex.freeppmobile.android.utility.SDCardUtil;

import java.io.File;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MsgItemOfSendFile implements MsgItem {

	public static final String TAG = MsgItemOfSendFile.class.getSimpleName();
	private Context mContext;

	private View mRootView;
	private BaseMsg mMsgObj;
	private boolean mIsGroup = false;
	private boolean mIsService = false;
	private boolean mIsOpen = false;
	private TextView mFileName,mFilePath,mCreateTime,mSendStatus,mResendBnt; //fileName，filePath，receiveTime，txt_mmsStatus ,btn_resend
	private CheckBox mCheckBox; //选择框按钮
	private ImageView mFileIcon; //文件类型图标，img_mmsType
	private View mContentBackground,mDownloadLayout; //内容背景 展示长按，下载layout
	private TextView mDownloadProgress; //下载进度
	public MsgItemOfSendFile(Context context,View rootView) {
		mContext = context;
		mRootView = rootView;
		// Findviews
		mContentBackground = rootView.findViewById(R.id.layout_mms_content);
		mFileIcon = (ImageView) rootView.findViewById(R.id.img_mmsType);
		mFileName = (TextView) rootView.findViewById(R.id.txt_fileName);
		mFilePath = (TextView) rootView.findViewById(R.id.txt_filePath);
		mCreateTime = (TextView) rootView.findViewById(R.id.txt_receiveTime);
		mSendStatus = (TextView) rootView.findViewById(R.id.txt_mmsStatus);
		mResendBnt = (TextView) rootView.findViewById(R.id.btn_resend);
		mCheckBox = (CheckBox) rootView.findViewById(R.id.check_box);
		mDownloadLayout = rootView.findViewById(R.id.layout_mms_content_download);
		mDownloadProgress = (TextView) rootView.findViewById(R.id.txt_download_percent);
		mContentBackground.setBackgroundResource(R.drawable.bg_mms_send);
		mContentBackground.setOnLongClickListener(new View.OnLongClickListener() {
			
			@Override
			public boolean onLongClick(View v) {
				// The cast requires the Context to be a MsgListActivity; any other Context throws
				// ClassCastException on long press.
				MsgListActivity activity = (MsgListActivity) mContext;
				if (ConvMMSUtil.isEnableBatch()) {
					activity.showCheckBox(mMsgObj);
					activity.setLongCilck(true);
				}else{
					activity.showContextMenu(mMsgObj);					
				}
				// Returning true consumes the long press, so the click listener does not also
				// fire.
				return true;
			}
		});
		// 单击打开文件
		mContentBackground.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				switch (mMsgObj.status) {
				// Status 1 ignores taps; every other status tries to open the file.
				case 1: // 此状态下不打开文件
					break;
				default:
					// With no stored path, retrieval is requested when storage is usable.
					// Otherwise a toast is shown and the method returns before openFile.
					if(TextUtils.isEmpty(mMsgObj.filePath)){
						if (SDCardUtil.getExternalStorageCard() && SDCardUtil.diskSpaceAvailable()) {
							MmsManager.getInstance().retrieveAttachment(mMsgObj);
						} else {
							MmsManager.getInstance().showToastMsg(mContext,mContext.getString(R.string.conv_send_mms_sd_error));
							return;
						}
					}
					ConvMMSUtil.openFile(mContext, mMsgObj.filePath);
					break;
				}
			}
		});
		//点击重发
		mResendBnt.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
					//重发之前检测文件可用
					if (TextUtils.isEmpty(mMsgObj.filePath) || !(new File(mMsgObj.filePath).exists())) {
						// A resend needs the original file on disk; the toast tells unavailable
						// storage apart from a missing file.
						if (!SDCardUtil.getExternalStorageCard()) {
							MmsManager.getInstance().showToastMsg(mContext,mContext.getString(R.string.conv_send_mms_sd_error));
						}else{
							MmsManager.getInstance().showToastMsg(mContext,mContext.getString(R.string.STRING_MMS_FILEMANAGER_INFO));
						}
						return;
					}
					// The button hides itself at once; setItemContent shows it again only if the
					// status is still 5 at the next bind.
					v.setVisibility(View.GONE);
					// 进行MMS重发
					MmsManager.getInstance().reSendMms(mMsgObj.msgSerialNum,mIsGroup,mIsService);
			}
		});
	}

	@Override
	public View getItemView() {

		return mRootView;
	}

	@Override
	public void setItemContent(BaseMsg msgObj,boolean isGroup,boolean isService) {		
		mMsgObj = msgObj;
		mIsGroup = isGroup;
		mIsService = isService;
		mCreateTime.setText(ConvMMSUtil.getMsgShowTime(mMsgObj.msgCreateTime,mMsgObj.msgTime));
		
		// originalStatus defaults to 0 and is read from the first object in the forward JSON
		// array. On malformed JSON, an empty array or a missing key, the exception is printed and
		// 0 is kept.
		int originalStatus = 0;
		if(!TextUtils.isEmpty(msgObj.forward)){
			try {
				JSONArray jsonArray = new JSONArray(msgObj.forward);
				JSONObject jsonObject = jsonArray.getJSONObject(0);
				originalStatus = jsonObject.getInt(ConvMMSUtil.FROWARD_STATUS);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		// The status text depends on both the message's own status and the original status read
		// from the forward data.
		mSendStatus.setText(ConvMMSUtil.getSendMsgStatus(msgObj.status,originalStatus));
		
		// The progress area is hidden first because the row is reused; only status 12 shows it
		// again.
		mDownloadLayout.setVisibility(View.GONE);
		switch (mMsgObj.status) {
		case 8:// 待接收
		case 14:// 正在下载
			mMsgObj.process = 0;
			break;
		
		case 12:// 正在传送
			mDownloadLayout.setVisibility(View.VISIBLE);
			mDownloadProgress.setText(mMsgObj.process+"%");
			break;
			
		case 13:
			mMsgObj.process = 0;
			break;
		default:
			break;
		}

		// Status 5 swaps the status and time labels for the resend button; any other status shows
		// those labels and hides the button.
		if (5 == msgObj.status) {//失败
			mSendStatus.setVisibility(View.GONE);
			mCreateTime.setVisibility(View.GONE);
			mResendBnt.setVisibility(View.VISIBLE);
		}else {
			mSendStatus.setVisibility(View.VISIBLE);
			mCreateTime.setVisibility(View.VISIBLE);
			mResendBnt.setVisibility(View.GONE);
		}
		//设置的文件名称和大小属于textview内不同的样式
		String fileSize =ConvMMSUtil.formatFileSize(mMsgObj.fileSize);
		// 14 is scaled by screen density, giving 42 at density 3.0. The span below is built with
		// dip false, so this value is taken as pixels.
		int size = Math.round(14 * mContext.getResources().getDisplayMetrics().density);
		SpannableString mFileNameStr = new SpannableString(String.format(Locale.US, "%s %s", mMsgObj.fileName,fileSize));
		// The styled range starts after the name and its separating space. For fileName "a.pdf" (5
		// characters) and a 4-character size text, the string has 10 characters and the spans
		// cover indices 6 to 10.
		int start = mMsgObj.fileName.length()+1;
		int end = mFileNameStr.length();
		mFileNameStr.setSpan(new AbsoluteSizeSpan(size, false), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		mFileNameStr.setSpan(new ForegroundColorSpan(mContext.getResources().getColor(R.color.trgb_ff787878)), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		mFileName.setText(mFileNameStr);
		mFilePath.setText(mMsgObj.filePath);

		if(mIsOpen) {
			mResendBnt.setClickable(false);
			mContentBackground.setClickable(false);
			mContentBackground.setFocusable(false);
			mContentBackground.setLongClickable(false);
		}else{
			mResendBnt.setClickable(true);
			mContentBackground.setClickable(true);
			mContentBackground.setLongClickable(true);
		}
	}
	

	@Override
	public void setProgressValue(String msgSerialNum) {
	}

	@Override
	public void setCheckItem(BaseMsg baseMsg, boolean isOpen, List<BaseMsg> checkList) {
		// Stored so that setItemContent reapplies the same click lock when the row is rebound.
		mIsOpen = isOpen;
		if (isOpen) {//多选
			mCheckBox.setVisibility(View.VISIBLE);
			mResendBnt.setClickable(false);
			mContentBackground.setClickable(false);
			mContentBackground.setFocusable(false);
			mContentBackground.setLongClickable(false);
			// The box is ticked only when checkList contains baseMsg; a null or empty list leaves
			// it unticked.
			if (checkList != null && checkList.size()>0 && checkList.contains(baseMsg)) {
				mCheckBox.setChecked(true);
			}else {
				mCheckBox.setChecked(false);
			}
		}else {
			// Leaving multi-select restores clicks on the bubble and the resend button and hides
			// the box.
			mResendBnt.setClickable(true);
			mContentBackground.setClickable(true);
			mContentBackground.setLongClickable(true);
			mCheckBox.setVisibility(View.GONE);
		}
	}
}
