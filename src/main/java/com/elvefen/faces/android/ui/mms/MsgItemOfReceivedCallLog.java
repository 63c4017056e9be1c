/*
 * Binds a received call-log message to its list row, turning the message type into an icon and a
 * status text. The constructor applies the configured font size and routes clicks and long clicks
 * on the bubble, text and icon to this object. setItemContent stores the message, rewrites its
 * content from the type, and renders it with emoji parsing. Clicks go to
 * ConvMsgUtil.checkCallLogState on Lollipop and later, long clicks start multi-select in the
 * hosting MsgListActivity, and setCheckItem toggles that mode through mIsOpen.
 */
package com.elvefen.faces.android.ui.mms;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.text.SpannableString;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elvefen.faces.android.R;
import com.elvefen.faces.android.entity.nim.BaseMessage;
import com.elvefen.faces.android.entity.nim.BaseProfile;
import com.elvefen.faces.android.manager.nim.DeviceManager;
import com.elvefen.faces.android.manager.nim.NIMProfileManager;
import com.elvefen.faces.android.system.Freepp;
import com.elvefen.faces.android.ui.widget.LongClickLinkMovementMethod;
import com.elvefen.faces.android.ui.widget.MmsNoLineClickSpan;
import com.elvefen.faces.android.utility.DateUtil;
import com.elvefen.faces.android.utility.nim.ConvMsgUtil;

import java.util.List;

public class MsgItemOfReceivedCallLog extends MsgOfBase implements MsgItem, View.OnClickListener,
		View.OnLongClickListener {

	private View mRootView;

	private TextView mNameTV;

	private ImageView mHeaderPhoto;

	private ImageView mStatusIcon;

	private TextView mContentTV;

	private TextView mCreateTime;

	private Context mContext;

	private CheckBox mCheckBox;

	/**
	 * Message bound by setItemContent; the click and long-click handlers read it, so binding must
	 * happen before the row can be tapped.
	 */
	private BaseMessage mMsgObj;

	/**
	 * Multi-select flag set by setCheckItem; it blocks long presses and is passed to
	 * checkCallLogState on each click.
	 */
	private boolean mIsOpen = false;

	private LinearLayout mContentLayout;

	public MsgItemOfReceivedCallLog(Context context, View rootView) {
		this.mContext = context;
		this.mRootView = rootView;
		mNameTV = (TextView) mRootView.findViewById(R.id.txt_contactName);
		mHeaderPhoto = (ImageView) mRootView.findViewById(R.id.img_contactPhoto);
		mStatusIcon = (ImageView) mRootView.findViewById(R.id.img_mmsContent);
		mContentTV = (TextView) mRootView.findViewById(R.id.txt_mmsContent);
		mCreateTime = (TextView) mRootView.findViewById(R.id.txt_receiveTime);
		mCheckBox = (CheckBox) mRootView.findViewById(R.id.check_box);
		mContentLayout = (LinearLayout) mRootView.findViewById(R.id.ll_mmsContent);

		// Text size is read from the app config under key.text.mms.font.size, with 16 passed as
		// the default.
		mContentTV.setTextSize(Freepp.getConfig().getFloat("key.text.mms.font.size", 16F));
		mContentLayout.setOnLongClickListener(this);
		mContentLayout.setOnClickListener(this);
		mContentTV.setOnClickListener(this);
        mStatusIcon.setOnClickListener(this);
        mStatusIcon.setOnLongClickListener(this);
        mContentLayout.setBackgroundDrawable(MsgOfBase.getReceiveMsgBg(mContext));
	}

	@Override
	public View getItemView() {
		return mRootView;
	}

	@Override
	public void setItemContent(BaseMessage messageObj, boolean isGroup) {
		mMsgObj = messageObj;
		mMsgObj.setGroup(isGroup);
		mCreateTime.setText(getMsgShowTime(mMsgObj.getMsgTime(), mMsgObj.getMsgTime()));
		loadSenderHeaderImg(mHeaderPhoto, messageObj);

		String myProfileId = messageObj.getMyProfileId();
		String anotherProfileId = messageObj.getAnotherProfileId();
		String convId = messageObj.getConvId();
		if (isGroup) {
			String senderName = ConvMsgUtil.getMemberName(myProfileId,
					anotherProfileId, convId, isGroup, messageObj);
			senderName = DeviceManager.getInstance().getRobotName(anotherProfileId, senderName);
			mNameTV.setText(senderName);
			mNameTV.setVisibility(View.VISIBLE);
		} else {
			BaseProfile profile = NIMProfileManager.getInstance().getProfileDao().getBaseProfile(anotherProfileId);
			if (profile != null) {
				String senderName = profile.getName();
				mNameTV.setText(senderName);
				mNameTV.setVisibility(View.VISIBLE);
			}
		}

        // 21: incoming call, 22: missed call, 23: line busy, 19: cancelled, 20: no answer
        switch (mMsgObj.getType()) {
        case 21:
            // Each recognised type overwrites the message object's content, so the shown text
            // comes from the type (and the duration, for an answered call) rather than from the
            // stored content; other types keep their stored content.
            mMsgObj.setContent(String.valueOf(DateUtil.convertSecondsToTime(mMsgObj.getDuration())));
            mStatusIcon.setBackgroundResource(R.drawable.message_detail_ico_call);
            break;
        case 22:
            mMsgObj.setContent(mContext.getResources().getString(R.string.STRID_050_122));
            mStatusIcon.setBackgroundResource(R.drawable.message_detail_ico_missedcall);
            break;
        case 23:
            mMsgObj.setContent(mContext.getResources().getString(R.string.STRID_050_123));
            mStatusIcon.setBackgroundResource(R.drawable.message_detail_ico_missedcall);
            break;
        case 19:
            mMsgObj.setContent(mContext.getResources().getString(R.string.STRID_050_124));
            mStatusIcon.setBackgroundResource(R.drawable.message_detail_ico_missedcall);
            break;
        case 20:
            // Type 20 reuses the same text resource as type 22.
            mMsgObj.setContent(mContext.getResources().getString(R.string.STRID_050_122));
            mStatusIcon.setBackgroundResource(R.drawable.message_detail_ico_missedcall);
            break;
        default:
            break;
        }

        // The content runs through ConvMsgUtil.parseMsgFace with the small emoji ids and the
        // face-name array before being shown.
        SpannableString msg = new SpannableString(ConvMsgUtil.parseMsgFace(
                mContext,
                mMsgObj.getContent(), 0, 2,
                EmojiRes.SMALL_EMOJI_IDS, mContext.getResources()
                        .getStringArray(R.array.image_face_arr)));
        new MmsNoLineClickSpan(msg);
        mContentTV.setText(msg);
        // setCheckItem removes this movement method during multi-select and restores it
        // afterwards.
        mContentTV.setMovementMethod(LongClickLinkMovementMethod.getInstance());
	}

	/**
	 * While multi-select is open, the text loses its movement method and clickability, and the
	 * checkbox is ticked only if msgItem is in a non-empty list. The bubble and icon stay
	 * clickable, and their clicks still reach checkCallLogState with mIsOpen set to true.
	 */
	@Override
	public void setCheckItem(BaseMessage msgItem, boolean state, List<BaseMessage> list) {
		mIsOpen = state;
		if (mIsOpen) {
			mCheckBox.setVisibility(View.VISIBLE);
            mContentTV.setMovementMethod(null);
            mContentTV.setClickable(false);
			if (list != null && list.size() > 0 && list.contains(msgItem)) {
				mCheckBox.setChecked(true);
			} else {
				mCheckBox.setChecked(false);
			}
		} else {
            mContentTV.setMovementMethod(LongClickLinkMovementMethod.getInstance());
            mContentTV.setClickable(true);
			mCheckBox.setVisibility(View.GONE);
		}
	}

	/**
	 * Call logs have no download, so progress events are ignored.
	 */
	@Override
	public void setProgressValue(String serialNum, int progress) {
	}

	/**
	 * In multi-select a long press is consumed and does nothing. Otherwise it starts multi-select
	 * with this message and returns false, leaving the event unconsumed.
	 */
	@Override
	public boolean onLongClick(View v) {
		if (mIsOpen) {
			return true;
		}
		((MsgListActivity) mContext).showCheckBox(mMsgObj);
		((MsgListActivity) mContext).setLongClick(false);
		return false;
	}

    /**
     * Below Lollipop, taps do nothing; on Lollipop and later, checkCallLogState decides the action
     * from the tapped view, the context, the multi-select state and the message.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    @Override
	public void onClick(View v) {
        if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP){
            ConvMsgUtil.checkCallLogState(v, mContext, mIsOpen, mMsgObj);
        }
	}
}
