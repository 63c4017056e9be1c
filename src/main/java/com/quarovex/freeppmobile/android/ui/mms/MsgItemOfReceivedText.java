/*
 * Binds a received text message to a row view: sender name, avatar, time, and the message text
 * after ConvMMSUtil.parseMsgFace, with links handled by LongClickLinkMovementMethod. Multi-select
 * mode is set through setCheckItem and reapplied on each setItemContent; it removes link handling
 * and clickability. A long press on the text starts that mode or opens the context menu.
 */
package com.quarovex.freeppmobile.android.ui.mms;

import android.content.Context;
import android.text.SpannableString;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.quarovex.freeppmobile.android.R;
import com.quarovex.freeppmobile.android.entity.BaseMsg;
import com.quarovex.freeppmobile.android.entity.Contact;
import com.quarovex.freeppmobile.android.entity.VcardUiEntity;
import com.quarovex.freeppmobile.android.system.Freepp;
import com.quarovex.freeppmobile.android.ui.widget.LongClickLinkMovementMethod;
import com.quarovex.freeppmobile.android.ui.widget.NoLineClickSpan;
import com.quarovex.freeppmobile.android.utility.ConvMMSUtil;

import java.util.List;

public class MsgItemOfReceivedText implements MsgItem {

	private BaseMsg mMsgObj;
	// 消息 View
	private View mRootView;
	// 消息文本控件
	private TextView mContentTV;
	// 消息时间
	private TextView mCreateTime;
	// 联系人姓名
	private TextView mNameTV;
	// 联系人头像
	private ImageView mHeaderPhoto;
	// 选择一条消息的采集段
	private CheckBox mCheckBox;

	private Context mContext;
	private boolean mIsService = false;

	// 是否多选
	private boolean mIsOpen = false;

	public MsgItemOfReceivedText(Context context, View view) {
		this.mContext = context;
		this.mRootView = view;

		this.mNameTV = (TextView) view.findViewById(R.id.txt_contactName);
		this.mHeaderPhoto = (ImageView) view.findViewById(R.id.img_contactPhoto);
		this.mContentTV = (TextView) view.findViewById(R.id.txt_mmsContent);
		this.mCreateTime = (TextView) view.findViewById(R.id.txt_receiveTime);
		this.mCheckBox = (CheckBox) view.findViewById(R.id.check_box);
		// Text size comes from the config key "key.text.mms.font.size", defaults to 18, and is
		// read once when the row is built.
		float fontSize = Freepp.getConfig().getFloat("key.text.mms.font.size", 18);
		mContentTV.setTextSize(fontSize);
		// 添加长按弹框
		mContentTV.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				// The context must be a MsgListActivity; batch mode starts multi-select from this
				// message, and otherwise the context menu opens.
				MsgListActivity activity = (MsgListActivity) mContext;
				if (ConvMMSUtil.isEnableBatch()) {
					activity.showCheckBox(mMsgObj);
					activity.setLongCilck(true);
				} else {
					activity.showContextMenu(mMsgObj);
				}
				return false;
			}
		});
	}

	@Override
	public View getItemView() {
		return mRootView;
	}

	@Override
	public void setItemContent(BaseMsg msgObj, boolean isGroup, boolean isService) {
		this.mMsgObj = msgObj;
		this.mIsService = isService;
		// 设置联系人姓名,头像,和消息内容(文本,已下载图片缩略图或未下载的相关信息)
		mCreateTime.setText(ConvMMSUtil.getMsgShowTime(mMsgObj.msgCreateTime, mMsgObj.msgTime));
		Contact tempContact = MsgListActivity.m_convContacts.get(msgObj.senderNumber);
		VcardUiEntity tempVcard = MsgListActivity.m_convVcards.get(msgObj.senderNumber);
		mNameTV.setText(ConvMMSUtil.getMmsShowName(msgObj.senderNumber, tempContact, tempVcard, MsgListActivity.m_convSpecialObj, mIsService));
		ConvMMSUtil.getMmsShowHeaderImg(mHeaderPhoto, msgObj.senderNumber, tempContact, tempVcard, MsgListActivity.m_convSpecialObj, mIsService);
		
		// The raw content is converted by parseMsgFace and wrapped in a SpannableString before
		// display.
		SpannableString spanString = new SpannableString(ConvMMSUtil.parseMsgFace(mContext, mMsgObj.content, 0, 2));
		new NoLineClickSpan(spanString);
		mContentTV.setText(spanString);
		mContentTV.setMovementMethod(LongClickLinkMovementMethod.getInstance());
		// In multi-select the movement method is removed and the text made unclickable; the flag
		// persists across binds, so links stay off until setCheckItem ends the mode.
		if (mIsOpen) {
			mContentTV.setMovementMethod(null);
			mContentTV.setClickable(false);
		}else{
			mContentTV.setMovementMethod(LongClickLinkMovementMethod.getInstance());
			mContentTV.setClickable(true);
		}
	}

	@Override
	public void setProgressValue(String msgSerialNum) {
	}

	@Override
	public void setCheckItem(BaseMsg baseMsg, boolean isOpen, List<BaseMsg> checkList) {
		mIsOpen = isOpen;
		if (isOpen) {
			mCheckBox.setVisibility(View.VISIBLE);
			mContentTV.setMovementMethod(null);
			mContentTV.setClickable(false);
			// Checked only when checkList contains this message; a null or empty list unchecks it.
			if (checkList != null && checkList.size() > 0 && checkList.contains(baseMsg)) {
				mCheckBox.setChecked(true);
			} else {
				mCheckBox.setChecked(false);
			}
		} else {
			// Leaving multi-select restores link handling and clickability and hides the box.
			mContentTV.setMovementMethod(LongClickLinkMovementMethod.getInstance());
			mContentTV.setClickable(true);
			mCheckBox.setVisibility(View.GONE);
		}
	}
}
