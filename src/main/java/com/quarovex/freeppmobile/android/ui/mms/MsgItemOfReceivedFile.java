/*
 * Row for a received file message, with a bubble showing the name, size and path, sender details,
 * a new-message mark, a download percentage and a batch checkbox. The constructor looks up the
 * views and wires click and long click on the bubble. Both listeners act on whatever message
 * setItemContent last bound. On click, status 8 or 14 starts a download, 17 marks the message read
 * and then opens it, and 13 or 15 opens the file. setCheckItem records batch mode in mIsOpen,
 * which setItemContent reads again so rebinding keeps the bubble inert. setProgressValue refreshes
 * the percent only for the bound message.
 */
package com.quarovex.freeppmobile.android.ui.mms;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.quarovex.freeppmobile.android.R;
import com.quarovex.freeppmobile.android.entity.BaseConv;
import com.quarovex.freeppmobile.android.entity.BaseMsg;
import com.quarovex.freeppmobile.android.entity.Contact;
import com.quarovex.freeppmobile.android.entity.SpecialService;
import com.quarovex.freeppmobile.android.entity.VcardUiEntity;
import com.quarovex.freeppmobile.android.manager.impl.MmsManager;
import com.quarovex.freeppmobile.android.utility.ConvMMSUtil;
import com.quarovex.freeppmobile.android.utility.SDCardUtil;

import java.util.List;
import java.util.Locale;

public class MsgItemOfReceivedFile implements MsgItem {
	private Context mContext;
	private View mRootView;
	private View mContentBackground;
	private TextView mFileName;
	private TextView mFilePath;
	private ImageView mNewMsgSign;
	private View mDownloadLayout;
	private TextView mDownloadProgress;
	private TextView mCreateTime;
	private TextView mNameTV;
	private ImageView mHeaderPhoto;
	private CheckBox mCheckBox;

	/**
	 * Replaced on every setItemContent; the listeners read this field, so they always act on the
	 * current message.
	 */
	private BaseMsg mMsgObj;
	private boolean mIsService = false;
	/**
	 * Last batch state passed to setCheckItem; setItemContent reapplies it when the row is
	 * rebound.
	 */
	private boolean mIsOpen = false;

	@SuppressWarnings("deprecation")
	public MsgItemOfReceivedFile(Context context, View rootView) {
		mContext = context;
		mRootView = rootView;
		mContentBackground = rootView.findViewById(R.id.layout_mms_content);
		mFileName = (TextView) rootView.findViewById(R.id.txt_fileName);
		mFilePath = (TextView) rootView.findViewById(R.id.txt_filePath);

		mNewMsgSign = (ImageView) rootView.findViewById(R.id.img_newMsgTip);
		mDownloadLayout = rootView.findViewById(R.id.layout_mms_content_download);
		mDownloadProgress = (TextView) rootView.findViewById(R.id.txt_download_percent);
		mCreateTime = (TextView) rootView.findViewById(R.id.txt_receiveTime);
		mNameTV = (TextView) rootView.findViewById(R.id.txt_contactName);
		mHeaderPhoto = (ImageView) rootView.findViewById(R.id.img_contactPhoto);
		
		mCheckBox = (CheckBox)rootView.findViewById(R.id.check_box);

		mContentBackground.setBackgroundResource(R.drawable.bg_mms_receive);

		mContentBackground.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				// Long press shows the selection checkbox when batch mode is enabled, otherwise
				// the context menu. In batch mode, returning false lets a normal click still follow.
				MsgListActivity activity = ((MsgListActivity) mContext);
				if (ConvMMSUtil.isEnableBatch()) {
					activity.showCheckBox(mMsgObj);
					activity.setLongCilck(true);
				} else {
					activity.showContextMenu(mMsgObj);
					return true;
				}
				return false;
			}
		});

		mContentBackground.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Cleared first; the download statuses 8 and 14 show it again.
				mNewMsgSign.setVisibility(View.GONE);
				boolean needSendMrd = false;
				switch (mMsgObj.status) {
				case 8:
				case 14:
					mNewMsgSign.setVisibility(View.VISIBLE);
					// A download starts only with external storage present and free space,
					// otherwise a toast is shown.
					if (SDCardUtil.getExternalStorageCard() && SDCardUtil.diskSpaceAvailable()) {
						MmsManager.getInstance().retrieveAttachment(mMsgObj);
					} else {
						MmsManager.getInstance().showToastMsg(mContext, mContext.getString(R.string.conv_send_mms_sd_error));
					}
					break;
				case 17:
					// Status 17 is saved as 13, so later clicks go straight to opening the file.
					mMsgObj.status = 13;
					MmsManager.getInstance().changeMsgStatus(mMsgObj.msgSerialNum, mMsgObj.status);
					BaseConv convObj = MmsManager.getInstance().queryConv(mMsgObj.convId);
					// A read receipt goes only to conversations of type 1; for a service it also
					// needs a receipt value above 0 (receipt 0 sends none), and for other
					// conversations it is always sent.
					if (convObj != null && convObj.convType == 1) {
						if(convObj.isService){
							 SpecialService ss = MmsManager.getInstance().getSpecialServiceInfo(mMsgObj.convId);
							 if(ss!=null && ss.receipt.intValue()>0){
								 needSendMrd = true;
							 }else{
								 needSendMrd = false;
							 }
						}else{
							needSendMrd = true;
						}
					}
					if (needSendMrd) {
						MmsManager.getInstance().sendMRDMsg(mMsgObj.convId, mMsgObj.msgSerialNum);
					}
					// after marking as read, fall through to open the file
				case 13:
				case 15:
					ConvMMSUtil.openFile(mContext, mMsgObj.filePath);
					break;
				}
			}
		});
	}

	@Override
	public View getItemView() {
		return mRootView;
	}

	@SuppressWarnings("deprecation")
	@Override
	public void setItemContent(BaseMsg msgObj, boolean isGroup, boolean isService) {
		mMsgObj = msgObj;
		mIsService = isService;

		mCreateTime.setText(ConvMMSUtil.getMsgShowTime(mMsgObj.msgCreateTime, mMsgObj.msgTime));

		// Name and photo come from static caches on MsgListActivity, keyed by sender number.
		Contact tempContact = MsgListActivity.m_convContacts.get(msgObj.senderNumber);
		VcardUiEntity tempVcard = MsgListActivity.m_convVcards.get(msgObj.senderNumber);
		mNameTV.setText(ConvMMSUtil.getMmsShowName(msgObj.senderNumber, tempContact, tempVcard, MsgListActivity.m_convSpecialObj, mIsService));
		ConvMMSUtil.getMmsShowHeaderImg(mHeaderPhoto, msgObj.senderNumber, tempContact, tempVcard, MsgListActivity.m_convSpecialObj, mIsService);

		// Both indicators are reset because the row view is reused, then the switch shows the one
		// that fits the status.
		mNewMsgSign.setVisibility(View.GONE);
		mDownloadLayout.setVisibility(View.GONE);

		switch (mMsgObj.status) {
		case 8:
		case 14:
		case 17:
			// Progress is zeroed for every status except 12, which shows it; process 45 shows as
			// "45%".
			mMsgObj.process = 0;
			mNewMsgSign.setVisibility(View.VISIBLE);
			break;
		case 12:
			mDownloadLayout.setVisibility(View.VISIBLE);
			mDownloadProgress.setText(new StringBuilder(String.valueOf(mMsgObj.process)).append("%").toString());
			break;
		case 13:
		case 15:
			mMsgObj.process = 0;
			break;
		}

		String fileSize = ConvMMSUtil.formatFileSize(mMsgObj.fileSize);

		// Screen density, not the font scale, turns 14 into pixels: density 2.0 gives 28, and
		// AbsoluteSizeSpan with dip false reads it as pixels.
		final float fontScale = mContext.getResources().getDisplayMetrics().density;
		final int fontSize = Math.round(14 * fontScale);
		SpannableString fileSizeStr = new SpannableString(String.format(Locale.US, "%s %s", mMsgObj.fileName, fileSize));
		// The span starts after the name and its space: "a.pdf" with size "1.2KB" gives "a.pdf
		// 1.2KB", span 6 to 11, so only the size is smaller and grey.
		int startIndex = mMsgObj.fileName.length() + 1;
		int endIndex = fileSizeStr.length();
		fileSizeStr.setSpan(new AbsoluteSizeSpan(fontSize, false), startIndex, endIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		fileSizeStr.setSpan(new ForegroundColorSpan(mContext.getResources().getColor(R.color.trgb_ff787878)), startIndex, endIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		mFileName.setText(fileSizeStr);

		mFilePath.setText(mMsgObj.filePath);
		
		// Only the batch branch clears focusable; the other branch does not set it back.
		if(mIsOpen){
			mContentBackground.setClickable(false);
			mContentBackground.setFocusable(false);
			mContentBackground.setLongClickable(false);
		}else{
			mContentBackground.setClickable(true);
			mContentBackground.setLongClickable(true);
		}
	}

	@Override
	public void setProgressValue(String msgSerialNum) {
		// Reused rows get progress events for other messages, so only a matching serial number
		// updates this one; it shows mMsgObj.process, which must already hold the new value.
		if (mMsgObj != null && mMsgObj.msgSerialNum != null && mMsgObj.msgSerialNum.equals(msgSerialNum)) {
			mDownloadProgress.setText(new StringBuilder(String.valueOf(mMsgObj.process)).append("%").toString());
		}
	}

	@Override
	public void setCheckItem(BaseMsg baseMsg, boolean open, List<BaseMsg> checkList) {
		mIsOpen = open;
		if(open){
			mCheckBox.setVisibility(View.VISIBLE);
			mContentBackground.setClickable(false);
			mContentBackground.setFocusable(false);
			mContentBackground.setLongClickable(false);
			// The box is ticked only when checkList contains baseMsg by equals; a null or empty
			// list leaves it unchecked.
			if(checkList !=null && checkList.size() > 0 && checkList.contains(baseMsg)){
				mCheckBox.setChecked(true);
			}else{
				mCheckBox.setChecked(false);
			}
		}else{
			mContentBackground.setClickable(true);
			mContentBackground.setLongClickable(true);
			mCheckBox.setVisibility(View.GONE);
		}
	}
	
}
