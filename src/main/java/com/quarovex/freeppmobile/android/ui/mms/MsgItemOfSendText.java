/*
 * Binds one sent text message to a conversation row whose views are looked up once in the
 * constructor. Long-pressing the content either enters batch selection or opens the context menu
 * on the hosting MsgListActivity. setItemContent fills time, status and parsed content for each
 * message. setCheckItem toggles selection mode through mIsOpen, which setItemContent reads again
 * so a later bind keeps the same clickability.
 */
package com.quarovex.freeppmobile.android.ui.mms;

import android.content.Context;
import android.text.SpannableString;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.quarovex.freeppmobile.android.R;
import com.quarovex.freeppmobile.android.entity.BaseMsg;
import com.quarovex.freeppmobile.android.manager.impl.MmsManager;
import com.quarovex.freeppmobile.android.system.Freepp;
import com.quarovex.freeppmobile.android.ui.widget.LongClickLinkMovementMethod;
import com.quarovex.freeppmobile.android.ui.widget.NoLineClickSpan;
import com.quarovex.freeppmobile.android.utility.ConvMMSUtil;

import java.util.List;

public class MsgItemOfSendText implements MsgItem
{	
	private Context mContext;
	private View mRootView;
	private BaseMsg mMsgObj;
	private TextView mContentTV;
	private TextView mCreateTime;
	private TextView mSendStatus;
	private TextView mResendBnt;
	private boolean mIsGroup=false;//是否are a group message
	private boolean mIsService = false;
	/**
	 * Selection mode flag, written only by setCheckItem and read by setItemContent.
	 */
	private boolean mIsOpen = false;
	
	public CheckBox mCheckBox;
	
	public MsgItemOfSendText(Context c, View rootView){		
		this.mContext = c;
		this.mRootView = rootView;
		this.mContentTV = (TextView)rootView.findViewById(R.id.txt_mmsContent);
		this.mCreateTime = (TextView)rootView.findViewById(R.id.txt_receiveTime);
		this.mSendStatus = (TextView)rootView.findViewById(R.id.txt_mmsStatus);
		this.mResendBnt = (TextView)rootView.findViewById(R.id.btn_resend);
		this.mCheckBox = (CheckBox)rootView.findViewById(R.id.check_box);
		
		//get font size
		float mFontSize = Freepp.getConfig().getFloat("key.text.mms.font.size", 18.0F);
		// The size comes from the app config, defaulting to 18, and is passed to setTextSize,
		// which reads it as sp.
		mContentTV.setTextSize(mFontSize);
		
		mContentTV.setOnLongClickListener(new View.OnLongClickListener() {
			public boolean onLongClick(View v) {
				// The cast requires this item to be built with a MsgListActivity as its context;
				// any other Context throws ClassCastException on the first long press.
				MsgListActivity contextMenu = (MsgListActivity) mContext;
				if (ConvMMSUtil.isEnableBatch()){
					contextMenu.showCheckBox(mMsgObj);
					contextMenu.setLongCilck(true);
				} else {
					contextMenu.showContextMenu(mMsgObj);
				}
				// Returning false leaves the long click unconsumed.
				return false;
			}
		});
		mResendBnt.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The button is hidden before reSendMms runs; setItemContent shows it again only
				// while the bound status is still 5.
				v.setVisibility(View.GONE);
				MmsManager.getInstance().reSendMms(mMsgObj.msgSerialNum, mIsGroup, mIsService);
			}
		});
	}
	
	public View getItemView()
	{
		return this.mRootView;
	}
	
	/**
	 * 
	 * 设置选定消息状态
	 * 
	 * @param isOpen true:图标设为view.无记录选定消息。false：隐藏图标
	 */
	public void setCheckItem(BaseMsg baseMsg, boolean isOpen, List<BaseMsg> checkList) {
		mIsOpen = isOpen;
		if (isOpen){
			mCheckBox.setVisibility(View.VISIBLE);
			mContentTV.setMovementMethod(null);
			mContentTV.setClickable(false);
			mResendBnt.setClickable(false);
			// A null or empty list leaves the box unchecked; otherwise contains relies on BaseMsg
			// equality.
			if (checkList!=null&&checkList.size()>0&&checkList.contains(baseMsg)){
				mCheckBox.setChecked(true);
			} else {
				mCheckBox.setChecked(false);
			}
		} else {
			mContentTV.setMovementMethod(LongClickLinkMovementMethod.getInstance());
			mContentTV.setClickable(true);
			mResendBnt.setClickable(true);
			mCheckBox.setVisibility(View.GONE);
		}
	}
	
	
	public void setItemContent(BaseMsg msgObj, boolean isGroup, boolean isService)
	{
		this.mMsgObj = msgObj;
		mIsGroup = isGroup;
		mIsService = isService;
		this.mCreateTime.setText(ConvMMSUtil.getMsgShowTime(mMsgObj.msgCreateTime, mMsgObj.msgTime));
		this.mSendStatus.setText(ConvMMSUtil.getSendMsgStatus(msgObj.status));
		
		// Status 5 swaps the status and time labels for the resend button; every other status
		// shows the labels and hides the button.
		if(5 == this.mMsgObj.status){
			this.mSendStatus.setVisibility(View.GONE);
			this.mCreateTime.setVisibility(View.GONE);
			this.mResendBnt.setVisibility(View.VISIBLE);
			
		}else{
			this.mSendStatus.setVisibility(View.VISIBLE);
			this.mCreateTime.setVisibility(View.VISIBLE);
			this.mResendBnt.setVisibility(View.GONE);
		}
		
		
		// parseMsgFace turns the raw content into displayable text before it is wrapped as
		// spannable.
		SpannableString spStr = new SpannableString(ConvMMSUtil.parseMsgFace(mContext,mMsgObj.content,0,2));
		@SuppressWarnings("unused")
		NoLineClickSpan span = new NoLineClickSpan(spStr);		
		mContentTV.setText(spStr);
		
		// Clickability is set again on every bind so it matches the last mode passed to
		// setCheckItem.
		if (mIsOpen){
			this.mContentTV.setMovementMethod(null);
			mContentTV.setClickable(false);
			this.mResendBnt.setClickable(false);
		} else {
			this.mContentTV.setMovementMethod(LongClickLinkMovementMethod.getInstance());
			mContentTV.setClickable(true);
			this.mResendBnt.setClickable(true);
		}
				
	}

	@Override
	public void setProgressValue(String msgSerialNum) {
	}
}
