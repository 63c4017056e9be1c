/*
 * Binds one outgoing text message to a chat-list row view. The constructor looks up the row's
 * child views once and installs the click and long-click handlers. setItemContent later fills
 * those views from a BaseMessage and keeps it in mMsgObj, so each handler acts on whichever
 * message the row shows when the event fires. setCheckItem switches the row between normal mode,
 * where the text's links and taps work, and select mode, where a checkbox appears and those
 * interactions are off. The handlers cast the Context to MsgListActivity, so the row has to be
 * created with that activity as its context.
 */
package com.elvefen.faces.android.ui.mms;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.text.SpannableString;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.mtl.appmonitor.AppMonitorDelegate;
import com.elvefen.faces.android.R;
import com.elvefen.faces.android.entity.nim.BaseMessage;
import com.elvefen.faces.android.entity.nim.MyProfile;
import com.elvefen.faces.android.manager.nim.MessageManager;
import com.elvefen.faces.android.manager.nim.NIMProfileManager;
import com.elvefen.faces.android.system.Freepp;
import com.elvefen.faces.android.ui.dialog.DialogFactory;
import com.elvefen.faces.android.ui.mms.widget.ResizeTextView;
import com.elvefen.faces.android.ui.test.TranslateActivity;
import com.elvefen.faces.android.ui.widget.LongClickLinkMovementMethod;
import com.elvefen.faces.android.ui.widget.MmsNoLineClickSpan;
import com.elvefen.faces.android.utility.FileUtil;
import com.elvefen.faces.android.utility.ThemeUtils;
import com.elvefen.faces.android.utility.Util;
import com.elvefen.faces.android.utility.nim.ConvMsgUtil;

import java.util.List;

public class MsgItemOfSendText extends MsgOfBase implements MsgItem {
	/****************  base UI element variable *****************************************/
	private ImageView mHeaderPhoto;
	private ResizeTextView mContentTV;
	public CheckBox mCheckBox;
	private TextView mSendStatus;
	private TextView mResendBnt;
	private TextView mCreateTime;
	private TextView mName;
	private View mRootView;
	private Context mContext;
	private boolean mIsGroup = false;
	/**
	 * Null until setItemContent first runs; the listeners read it only when they fire, so a
	 * recycled row acts on its latest bound message.
	 */
	private BaseMessage mMsgObj;
	private boolean mIsOpen = false;
	private final RelativeLayout mRlTranslateTip;
	/** Long click flag **/
	public static final String LONGCLICK = "isLongClick";

	public MsgItemOfSendText(Context ct, View rootView) {
		mContext = ct;
		mRootView = rootView;
		mContentTV = (ResizeTextView) mRootView.findViewById(R.id.txt_mmsContent);
		mCreateTime = (TextView) mRootView.findViewById(R.id.txt_receiveTime);
		mSendStatus = (TextView) mRootView.findViewById(R.id.txt_mmsStatus);
		mResendBnt = (TextView) mRootView.findViewById(R.id.btn_resend);
		mHeaderPhoto = (ImageView) mRootView.findViewById(R.id.img_contactPhoto);
		mCheckBox = (CheckBox) mRootView.findViewById(R.id.check_box);
		mName = (TextView) mRootView.findViewById(R.id.txt_contactName);
		mRlTranslateTip = (RelativeLayout) mRootView.findViewById(R.id.ll_translate_tip);
		mName.setVisibility(View.VISIBLE);
		// The font size is read from the app config once per row, with 16 used when the key is
		// unset, so a changed setting shows only on rows built afterwards.
		mContentTV.setTextSize(Freepp.getConfig().getFloat("key.text.mms.font.size", 16.0f));
		mRlTranslateTip.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				// Returning false leaves the long click unconsumed, so the view's own long-click
				// handling can still run after the activity is told.
				MsgListActivity activity = (MsgListActivity) mContext;
				activity.showCheckBoxTranslate(mMsgObj);
				activity.setLongClick(false);
				return false;
			}
		});
		mContentTV.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				MsgListActivity activity = (MsgListActivity) mContext;
				activity.showCheckBox(mMsgObj);
				activity.setLongClick(false);
				MmsNoLineClickSpan.mmsNoLineClickSpan(999);
				return false;
			}
		});
		mContentTV.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The translate screen opens only when the monitor debug flag is set and the app
				// is in the foreground; otherwise a tap on the text does nothing.
				if (AppMonitorDelegate.IS_DEBUG && Util.isAppOnForeground()) {
					Intent intent = new Intent(mContext, TranslateActivity.class);
					intent.putExtra("translate", mMsgObj.getContent());
					mContext.startActivity(intent);
				}
			}
		});
		// SRC_ATOP keeps the bubble drawable's shape and alpha but paints it in the theme's sub
		// color.
		mContentTV.getBackground().setColorFilter(ThemeUtils.getSubColorByIndex(), PorterDuff.Mode.SRC_ATOP);
		mResendBnt.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// The order of these two strings must match the which index in the switch below:
				// entry 0 resends and entry 1 deletes.
				String[] item_array = new String[2];
				item_array[0] = mContext.getResources().getString(R.string.STRID_050_009);
				item_array[1] = mContext.getResources().getString(R.string.STRID_050_008);
				DialogFactory.createSingleChoiceDialog(mContext, null, item_array, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						switch (which) {
						case 0:
							// Resend is skipped entirely when the activity's popup-window status
							// is false.
							if (!((MsgListActivity) mContext).getPopWindowStatues()) {
								return;
							}
							MessageManager.getInstance().reSendMms(mMsgObj);
							break;

						case 1:
							MessageManager mm = MessageManager.getInstance();
							// The local file and thumbnail are removed only when at least one
							// stored message was deleted and both paths are non-null; for example,
							// a deleteCount of 0 leaves both files on disk.
							long deleteCount = mm.deleteMsg(mMsgObj.getMsgSerialNum(), mMsgObj.getConvId(), mMsgObj.getMyProfileId());
							if (deleteCount > 0 && mMsgObj != null && mMsgObj.getFileLocal() != null && mMsgObj.getThumbLocal() != null) {
								FileUtil.deleteFile(mMsgObj.getFileLocal());
								FileUtil.deleteFile(mMsgObj.getThumbLocal());
							}
							break;

						}
					}
				}).show();
			}
		});

	}

	@Override
	public View getItemView() {
		return mRootView;
	}

	@Override
	public void setItemContent(final BaseMessage msgObj, boolean isGroup) {
		mMsgObj = msgObj;
		mIsGroup = isGroup;
		mMsgObj.setGroup(isGroup);
		mCreateTime.setText(getMsgShowTime(mMsgObj.getMsgTime(), mMsgObj.getMsgTime()));
		// Status 2 shows an empty status line; every other value is turned into text from the
		// status, the read count and the group flag.
		if (msgObj.getSenderStatus() == 2) {
			mSendStatus.setText("");
		} else {
			mSendStatus.setText(getSendMsgStatus(msgObj.getSenderStatus(), msgObj.getReadCount(), mIsGroup));
		}
		// The sender name comes from the current local profiles, looked up by the message's
		// profile id; when no profile matches, the raw id is shown instead.
		MyProfile profile = (MyProfile) NIMProfileManager.getInstance().getCurrentLocalProfiles().get(mMsgObj.getMyProfileId());
		if (profile != null) {
			mName.setText(profile.getName());
		} else {
			mName.setText(mMsgObj.getMyProfileId());
		}
		// Status 5: sending failed, offer the resend button instead of status and time
		if (5 == mMsgObj.getSenderStatus()) {
			mSendStatus.setVisibility(View.GONE);
			mCreateTime.setVisibility(View.GONE);
			mResendBnt.setVisibility(View.VISIBLE);
		} else {
			mSendStatus.setVisibility(View.VISIBLE);
			mCreateTime.setVisibility(View.VISIBLE);
			mResendBnt.setVisibility(View.GONE);
		}
		// Tags are parsed first, then face codes are turned into emoji images using the small
		// emoji ids and the image_face_arr names, before the result is wrapped for click spans.
		CharSequence msgText = ConvMsgUtil.parseMsgTag(mMsgObj.getContent());
		msgText = ConvMsgUtil.parseMsgFace(mContext, msgText, 0, 2, EmojiRes.SMALL_EMOJI_IDS, mContext.getResources().getStringArray(R.array.image_face_arr));

		SpannableString spanableInfo = new SpannableString(msgText);
		new MmsNoLineClickSpan(spanableInfo);
		msgText = spanableInfo;
		mContentTV.setText(msgText);
		// This movement method is what lets spans in the text receive clicks; setCheckItem removes
		// it and restores it with the same pair of calls.
		mContentTV.setMovementMethod(LongClickLinkMovementMethod.getInstance());
		mContentTV.setClickable(true);
		loadDisplayHeaderImg(mHeaderPhoto, mMsgObj.getMyProfileId());
	}

	@Override
	public void setCheckItem(BaseMessage baseMsgObj, boolean isOpen, List<BaseMessage> checkList) {
		mIsOpen = isOpen;
		if (mIsOpen) {
			mCheckBox.setVisibility(View.VISIBLE);
			// In select mode the link handling and clickability are removed, so a tap can't open a
			// span or resend while rows are being picked.
			mContentTV.setMovementMethod(null);
			mContentTV.setClickable(false);
			mResendBnt.setClickable(false);
			// The box is checked only when checkList holds this message as matched by contains; a
			// null or empty list leaves it unchecked.
			if (checkList != null && checkList.size() > 0 && checkList.contains(baseMsgObj)) {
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

	@Override
	public void setProgressValue(String millSecond, int progress) {
	}
}
