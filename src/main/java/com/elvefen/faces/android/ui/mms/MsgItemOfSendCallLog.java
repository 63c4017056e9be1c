/*
 * Binds one sent call-log message to a recycled list row. setItemContent shows the local profile's
 * name and the send time, picks a status icon and replaces the content with call text for certain
 * types, then renders it through the emoji parser into a text view with a long-click link movement
 * method. The row listens to its own views: a long press asks MsgListActivity to enter checkbox
 * selection, and a tap is handed to ConvMsgUtil.checkCallLogState. setCheckItem switches selection
 * mode on or off, and mIsOpen carries that state into both handlers.
 */
package com.elvefen.faces.android.ui.mms;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.SpannableString;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elvefen.faces.android.R;
import com.elvefen.faces.android.entity.nim.BaseMessage;
import com.elvefen.faces.android.entity.nim.MyProfile;
import com.elvefen.faces.android.manager.nim.NIMProfileManager;
import com.elvefen.faces.android.system.Freepp;
import com.elvefen.faces.android.ui.widget.LongClickLinkMovementMethod;
import com.elvefen.faces.android.ui.widget.MmsNoLineClickSpan;
import com.elvefen.faces.android.utility.DateUtil;
import com.elvefen.faces.android.utility.ThemeUtils;
import com.elvefen.faces.android.utility.nim.ConvMsgUtil;

import java.util.List;

/**
 * The adapter class for <code>MsgListActivity</code> to show different message
 * Using this adapter to show send call log message object.
 */
public class MsgItemOfSendCallLog extends MsgOfBase implements MsgItem,
		OnClickListener, OnLongClickListener {
	private View mRootView;
	
	private Context mContext;
	private TextView mContentTV;
	private TextView mCreateTime;
	private ImageView mHeaderPhoto;
	private TextView mName;
	private BaseMessage mMsgObj;
	private LinearLayout mContentLayout;
	private ImageView mStatusIcon;
	public CheckBox mCheckBox;

	private boolean mIsGroup = false;
	/**
	 * True while selection checkboxes are shown; the long-press handler then does nothing, and the
	 * flag is passed to checkCallLogState on taps.
	 */
	private boolean mIsOpen = false;

	/**
	 * Constructs an object for message view setting.
	 * 
	 * @param ctx
	 *            the context of activity.
	 * @param rootView
	 *            the send item root view.
	 */
	public MsgItemOfSendCallLog(Context ctx, View rootView) {
		mContext = ctx;
		mRootView = rootView;
		mContentTV = (TextView) rootView.findViewById(R.id.txt_mmsContent);
		mCreateTime = (TextView) rootView.findViewById(R.id.txt_receiveTime);
		mHeaderPhoto = (ImageView) rootView.findViewById(R.id.img_contactPhoto);
		mStatusIcon = (ImageView) rootView.findViewById(R.id.img_mmsContent);
		mCheckBox = (CheckBox) rootView.findViewById(R.id.check_box);
		mName = (TextView) rootView.findViewById(R.id.txt_contactName);
		mName.setVisibility(View.VISIBLE);
		mContentLayout = (LinearLayout) rootView
				.findViewById(R.id.ll_mmsContent);
		// Font size comes from the config key "key.text.mms.font.size", defaulting to 16;
		// TextView.setTextSize(float) reads it as scaled pixels.
		mContentTV.setTextSize(Freepp.getConfig().getFloat("key.text.mms.font.size", 16f));
		
		// The layout, text and icon all share this object's handlers, so a tap anywhere on the
		// bubble takes the same path; the text view gets only the click handler.
		mContentLayout.setOnLongClickListener(this);
		mContentLayout.setOnClickListener(this);
		mContentTV.setOnClickListener(this);
		mStatusIcon.setOnClickListener(this);
		mStatusIcon.setOnLongClickListener(this);
		
		Drawable d = mContentLayout.getBackground();
		// Tints the bubble background with the theme's sub colour; SRC_ATOP keeps the background's
		// own shape.
		d.setColorFilter(ThemeUtils.getSubColorByIndex() ,PorterDuff.Mode.SRC_ATOP);
	}

	@Override
	public View getItemView() {
		return mRootView;
	}

	@Override
	public void setItemContent(BaseMessage msgObj, boolean isGroup) {
		mMsgObj = msgObj;
		mIsGroup = isGroup;
		mMsgObj.setGroup(isGroup);
		String showTime = getMsgShowTime(mMsgObj.getMsgTime(),
				mMsgObj.getMsgTime());
		mCreateTime.setText(showTime);
		// Shows the name of the local profile that sent the message, falling back to the raw
		// profile id when that profile is not in the map.
		MyProfile myProfile = (MyProfile) NIMProfileManager.getInstance()
				.getCurrentLocalProfiles()
				.get(mMsgObj.getMyProfileId());
		if(myProfile != null)
			mName.setText(myProfile.getName());
		else
			mName.setText(mMsgObj.getMyProfileId());
		
		mCreateTime.setVisibility(View.VISIBLE);
		int type = msgObj.getType();
		// Types 18, 19, 20 and 23 replace the message content with call text before it is rendered;
		// other types keep their stored content.
		switch (type) {
		case 18:
			// Type 18 shows the duration converted by DateUtil.convertSecondsToTime and uses the
			// call icon.
			msgObj.setContent(String.valueOf(DateUtil.convertSecondsToTime(msgObj.getDuration())));
			mStatusIcon.setBackgroundResource(R.drawable.message_detail_ico_call);
			break;
		case 19:
			// Types 19, 20 and 23 each use their own string resource but share the same icon.
			msgObj.setContent(mContext.getResources().getString(R.string.STRID_050_124));
			mStatusIcon.setBackgroundResource(R.drawable.message_detail_ico_missedcall);
			break;
		case 20:
			msgObj.setContent(mContext.getResources().getString(R.string.STRID_050_122));
			mStatusIcon.setBackgroundResource(R.drawable.message_detail_ico_missedcall);
			break;
		case 23:
			msgObj.setContent(mContext.getResources().getString(R.string.STRID_050_123));
			mStatusIcon.setBackgroundResource(R.drawable.message_detail_ico_missedcall);
			break;
		}
		// Face codes in the content are converted by ConvMsgUtil.parseMsgFace using the small
		// emoji ids and the image_face_arr names.
		SpannableString spannableString = new SpannableString(ConvMsgUtil.parseMsgFace(mContext,
				mMsgObj.getContent(), 0, 2,
				EmojiRes.SMALL_EMOJI_IDS,
				mContext.getResources().getStringArray(R.array.image_face_arr)));
		new MmsNoLineClickSpan(spannableString);
		mContentTV.setText(spannableString);
		// The movement method lets spans in the text react to touches, and clickability is then
		// set explicitly.
		mContentTV.setMovementMethod(LongClickLinkMovementMethod
				.getInstance());
		mContentTV.setClickable(true);
		loadDisplayHeaderImg(mHeaderPhoto, mMsgObj.getMyProfileId());
	}

	@Override
	public void setProgressValue(String serialNum, int progress) {
		// call logs have no attachment to download
	}

	@Override
	public void setCheckItem(BaseMessage msgObj, boolean isOpen,
			List<BaseMessage> checkList) {
		mIsOpen = isOpen;
		// In selection mode the movement method and clickability are removed so text taps do not
		// act on spans; the box is checked exactly when checkList contains msgObj.
		if (isOpen) {
			mCheckBox.setVisibility(View.VISIBLE);
			mContentTV.setMovementMethod(null);
			mContentTV.setClickable(false);
			if (checkList != null && checkList.size() > 0) {
				if (checkList.contains(msgObj)) {
					mCheckBox.setChecked(true);
				}else {
					mCheckBox.setChecked(false);
				}
			} else {
				mCheckBox.setChecked(false);
			}
			
		} else {
			// Leaving selection mode restores the same movement method and clickability that
			// setItemContent sets.
			mContentTV.setMovementMethod(LongClickLinkMovementMethod
					.getInstance());
			mContentTV.setClickable(true);
			mCheckBox.setVisibility(View.GONE);
		}

	}


	@Override
	public boolean onLongClick(View v) {
		// During selection a long press is consumed and does nothing.
		if (mIsOpen) {
			return true;
		}
		MsgListActivity ctx = (MsgListActivity) mContext;
		ctx.showCheckBox(mMsgObj);
		ctx.setLongClick(false);
		// After asking the activity to show checkboxes, it returns false, leaving the long press
		// unconsumed.
		return false;
	}

	@Override
	public void onClick(View v) {
		// On platform versions below Lollipop a tap does nothing.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			ConvMsgUtil.checkCallLogState(v, mContext, mIsOpen, mMsgObj);
		}
		
	}

}
