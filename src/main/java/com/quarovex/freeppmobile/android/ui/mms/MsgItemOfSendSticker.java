/*
 * Binds one sent sticker message to a reused list row. setItemContent looks up the sticker whose
 * id is the message content; when it has status 2 and its file exists, the image is taken from the
 * image cache, and otherwise a MsgOfSticker carrying the content and mime is handed to
 * StickerManager.onReceivedStickerMessage to obtain it. A tap on the bubble replays the sticker
 * animation when the sticker is ready and repeats that request when it is not. Unlike the image
 * item it does not extend MsgOfBase and uses ConvMMSUtil for the time and status text.
 */
package com.quarovex.freeppmobile.android.ui.mms;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.quarovex.freeppmobile.android.R;
import com.quarovex.freeppmobile.android.entity.BaseMsg;
import com.quarovex.freeppmobile.android.entity.MsgOfSticker;
import com.quarovex.freeppmobile.android.entity.Sticker;
import com.quarovex.freeppmobile.android.manager.impl.MmsManager;
import com.quarovex.freeppmobile.android.manager.impl.StickerManager;
import com.quarovex.freeppmobile.android.ui.mms.widget.StickerView;
import com.quarovex.freeppmobile.android.utility.ConvMMSUtil;
import com.quarovex.freeppmobile.android.utility.ImageAsyncLoader;
import com.quarovex.freeppmobile.android.utility.ImageRequest;
import com.quarovex.freeppmobile.android.utility.ImageResult;

import java.io.File;
import java.util.List;

public class MsgItemOfSendSticker implements MsgItem{
	
	public static final String TAG = MsgItemOfSendSticker.class.getSimpleName();
	
	private Context mContext;
	private View mRootView;
	
	private View mContentBackground;
	private StickerView mStickerView;
	private TextView mCreateTime;
	private TextView mSendStatus;
	private TextView mResendBnt;
	private CheckBox  mCheckBox;

	private BaseMsg mMsgObj;
	/**
	 * Looked up again on every setItemContent and null when StickerManager has no sticker for the
	 * id; the click handler reads it.
	 */
	private Sticker mSticker;
	private ImageRequest mStickerReq;
	private boolean mIsGroup = false;
	private boolean mIsService = false;
	/**
	 * Set by setCheckItem and read by setItemContent to restore clickability on a recycled row.
	 */
	private boolean mIsOpen = false;
	
	public MsgItemOfSendSticker(Context context, View rootView){
		mContext = context;
		mRootView = rootView;
		
		mContentBackground = rootView.findViewById(R.id.layout_mms_content);
		mStickerView = (StickerView) rootView.findViewById(R.id.img_sticker);
		mCreateTime = (TextView) rootView.findViewById(R.id.txt_receiveTime);
		mSendStatus = (TextView) rootView.findViewById(R.id.txt_mmsStatus);
		mResendBnt = (TextView) rootView.findViewById(R.id.btn_resend);
		mCheckBox = (CheckBox) rootView.findViewById(R.id.check_box);
		
		mContentBackground.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View arg0) {
				// The context must be a MsgListActivity for this cast to succeed.
				MsgListActivity activity = (MsgListActivity) mContext;
				if(ConvMMSUtil.isEnableBatch()){
					activity.showCheckBox(mMsgObj);
					activity.setLongCilck(true);
				} else {
					activity.showContextMenu(mMsgObj);
				}
				return false;
			}
		});
		mContentBackground.setOnClickListener(new View.OnClickListener() {	
			@Override
			public void onClick(View arg0) {				
				// Only statuses 2 through 5 react to a tap; any other status ignores it.
				switch(mMsgObj.status){
					case 2:
					case 3:
					case 4:
					case 5:
						// Uses the same readiness test as setItemContent, and the animation only
						// restarts when the current drawable is an AnimationDrawable.
						if (mSticker != null && mSticker.stickerStatus == 2 && !TextUtils.isEmpty(mSticker.stickerPath) && new File(mSticker.stickerPath).exists()){
							Drawable drawable = mStickerView.getDrawable();
							if (drawable instanceof AnimationDrawable) {
								AnimationDrawable animationDrawable = (AnimationDrawable)(drawable);
								animationDrawable.start();
								mStickerView.startAnim();
							}
						}else {
							//貼圖未在加載狀態，需要從新加載
							MsgOfSticker obj = new MsgOfSticker();
							// Only the content and mime are copied, which is what StickerManager
							// is given to fetch the sticker.
							obj.content = mMsgObj.content;
							obj.mime = mMsgObj.mime;
							StickerManager.getInstances().onReceivedStickerMessage(obj);
						}
						
						break;
				}							
			}
		});
		
		mResendBnt.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {		
				// Unlike the image item, resending checks no local file: the button is hidden at
				// once and MmsManager gets the serial and the group and service flags.
				v.setVisibility(View.GONE);
				MmsManager.getInstance().reSendMms(mMsgObj.msgSerialNum, mIsGroup, mIsService);
			}
		});
	}

	@Override
	public View getItemView() {
		return mRootView;
	}

	@Override
	public void setItemContent(BaseMsg msgObj, boolean IsGroup, boolean IsService) {
		mMsgObj = msgObj;
		mIsGroup = IsGroup;
		mIsService = IsService;
		mCreateTime.setText(ConvMMSUtil.getMsgShowTime(mMsgObj.msgCreateTime, mMsgObj.msgTime));
		// The status text depends on the status alone, since no forward data is parsed here.
		mSendStatus.setText(ConvMMSUtil.getSendMsgStatus(msgObj.status));
		
		if(5 == msgObj.status){
			mSendStatus.setVisibility(View.GONE);
			mCreateTime.setVisibility(View.GONE);
			mResendBnt.setVisibility(View.VISIBLE);
		}else{
			mSendStatus.setVisibility(View.VISIBLE);
			mCreateTime.setVisibility(View.VISIBLE);
			mResendBnt.setVisibility(View.GONE);
		}
		
		// The lost-sticker image is set first and stays when the cache misses or the sticker is
		// not ready.
		mStickerView.setImageResource(R.drawable.ic_sticker_lose);
		mSticker = StickerManager.getInstances().getStickerByStickerId(mMsgObj.content);
		if (mSticker != null && mSticker.stickerStatus == 2
				&& !TextUtils.isEmpty(mSticker.stickerPath) && new File(mSticker.stickerPath).exists()){
			// The request is keyed by the sticker file path and tied to this message's serial
			// number as requester.
			mStickerReq = new ImageRequest();
			mStickerReq.type = 507;
			mStickerReq.requester = mMsgObj.msgSerialNum;
			mStickerReq.key = mSticker.stickerPath;
			
			ImageResult imgResult = ImageAsyncLoader.sendPendingRequestQuryCache(mStickerReq);	
			if(null != imgResult && null != imgResult.getBitmap()){
				mStickerView.setImageDrawable(imgResult.newDrawable(mContext));
			}
			
			// Clickability is reapplied from the selection mode only when the sticker is ready.
			if (mIsOpen) {
				mResendBnt.setClickable(false);
				mContentBackground.setClickable(false);
				mContentBackground.setLongClickable(false);
			} else {
				mResendBnt.setClickable(true);
				mContentBackground.setClickable(true);
				mContentBackground.setLongClickable(true);
			}
			
		} else {
			// A missing or unready sticker is requested from StickerManager each time the row is
			// bound.
			MsgOfSticker obj = new MsgOfSticker();
			obj.content = mMsgObj.content;
			obj.mime = mMsgObj.mime;
			StickerManager.getInstances().onReceivedStickerMessage(obj);
		}
	}

	@Override
	public void setProgressValue(String serialNum) {
		
	}

	@Override
	public void setCheckItem(BaseMsg baseMsg, boolean isOpen, List<BaseMsg> checkList) {
		// The mode is stored so the next setItemContent on this row keeps clicks disabled while
		// selecting.
		mIsOpen = isOpen;
		if (isOpen) {
			mCheckBox.setVisibility(View.VISIBLE);
			mResendBnt.setClickable(false);
			mContentBackground.setClickable(false);
			mContentBackground.setFocusable(false);
			mContentBackground.setLongClickable(false);
			// The checkbox is ticked only when checkList is non-empty and contains baseMsg.
			if (checkList != null && checkList.size() >0 && checkList.contains(baseMsg)) {
				mCheckBox.setChecked(true);
			} else {
				mCheckBox.setChecked(false);
			}
		}else {
			mResendBnt.setClickable(true);
			mContentBackground.setClickable(true);
			mContentBackground.setLongClickable(true);
			mCheckBox.setVisibility(View.GONE);
		}	
	}

}
