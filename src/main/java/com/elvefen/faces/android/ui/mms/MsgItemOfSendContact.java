/*
 * Binds a sent contact-card chat message to one row of the message list and wires that row's touch
 * actions. The constructor finds the child views and installs three listeners: a long press on the
 * bubble enters selection mode, a tap either toggles selection or opens the contact's friend page,
 * and the resend button offers resend or delete. Every listener reads mMsgObj and mIsOpen, so
 * setItemContent must run before the row is touched, and setCheckItem decides what a tap does. The
 * context must be a MsgListActivity, because each listener casts to it.
 */
package com.elvefen.faces.android.ui.mms;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.PorterDuff;
import android.text.SpannableString;
import android.text.TextUtils;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elvefen.faces.android.R;
import com.elvefen.faces.android.entity.nim.BaseMessage;
import com.elvefen.faces.android.entity.nim.MyProfile;
import com.elvefen.faces.android.manager.nim.MessageManager;
import com.elvefen.faces.android.manager.nim.NIMProfileManager;
import com.elvefen.faces.android.ui.dialog.DialogFactory;
import com.elvefen.faces.android.ui.mms.widget.ResizeTextView;
import com.elvefen.faces.android.ui.widget.MmsNoLineClickSpan;
import com.elvefen.faces.android.utility.FileUtil;
import com.elvefen.faces.android.utility.ImageUtil;
import com.elvefen.faces.android.utility.ThemeUtils;
import com.elvefen.faces.android.utility.nim.ConvMsgUtil;
import com.squareup.picasso.Picasso;

import java.util.List;

public class MsgItemOfSendContact extends MsgOfBase implements MsgItem {

	private Context mContext;
	private View mRootView;
	private LinearLayout mLayoutMmsContent;
	private ImageView mImgContact;
	private ResizeTextView mContentTV;
	private TextView mCreateTime;
	private TextView mSendStatus;
	private TextView mResendBnt;
	private ImageView mHeaderPhoto;
	/**
	 * Visible only while selection mode is on (see setCheckItem).
	 */
	public  CheckBox  mCheckBox;
	private TextView mName;
	/**
	 * Set by setItemContent and read by every listener, so it stays null until the row is first
	 * bound.
	 */
	private BaseMessage mMsgObj;
	/**
	 * Selection-mode flag copied in by setCheckItem; when true a tap selects the message instead
	 * of opening the contact.
	 */
	private boolean mIsOpen = false;
	private boolean mIsGroup = false;
	
	public static final String LONGCLICK="isLongClick";
    
    public MsgItemOfSendContact(Context context, View rootView) {
		mContext = context;
		this.mRootView = rootView;

		mLayoutMmsContent = (LinearLayout) mRootView.findViewById(R.id.ll_mmsContent);
		mImgContact = (ImageView) mRootView.findViewById(R.id.img_mmsContent);
		mContentTV = (ResizeTextView) mRootView.findViewById(R.id.txt_mmsContent);
		mCreateTime = (TextView) mRootView.findViewById(R.id.txt_receiveTime);
		mSendStatus = (TextView) mRootView.findViewById(R.id.txt_mmsStatus);
		mResendBnt = (TextView) mRootView.findViewById(R.id.btn_resend);
		mHeaderPhoto = (ImageView) mRootView.findViewById(R.id.img_contactPhoto);
		mCheckBox = (CheckBox) mRootView.findViewById(R.id.check_box);
		mName = (TextView) mRootView.findViewById(R.id.txt_contactName);
		mName.setVisibility(View.VISIBLE);
		
		// Asks the activity to show checkboxes with this message and clears its long-click flag;
		// returning false leaves the long press unconsumed.
		mLayoutMmsContent.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				MsgListActivity at=(MsgListActivity)mContext;
				at.showCheckBox(mMsgObj);
				at.setLongClick(false);
				MmsNoLineClickSpan.mmsNoLineClickSpan(999);
				return false;
			}
		});
		
		mLayoutMmsContent.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				MsgListActivity at=(MsgListActivity)mContext;
				// Taps are ignored whenever the activity's getPopWindowStatues reports false.
				if(!at.getPopWindowStatues())
				{
					return;
				}
				if(mIsOpen)
				{
					at.setCheckedItem(mMsgObj);
				}
				else
				{
					MsgItemOfReceivedContact.toFriendInfoActivity(mContext, mMsgObj);
				}
			}
		});
		// SRC_ATOP paints the theme colour only over the background's opaque pixels, so the bubble
		// shape keeps its outline.
		mLayoutMmsContent.getBackground().setColorFilter(ThemeUtils.getSubColorByIndex(), PorterDuff.Mode.SRC_ATOP);
		
		mResendBnt.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The order of these labels fixes the dialog indexes the switch below handles: 0
				// resends and 1 deletes.
				String[] paramArray = new String[]{
						mContext.getResources().getString(R.string.STRID_050_009),
						mContext.getResources().getString(R.string.STRID_050_008)
						};
				
				DialogFactory.createSingleChoiceDialog(mContext, null,
						paramArray, new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
								switch (which) {
								case 0:
									MsgListActivity at=(MsgListActivity)mContext;
									// Resend is skipped under the same activity condition that
									// blocks taps on the bubble.
									if(!at.getPopWindowStatues())
									{
										break;
									}
									MessageManager.getInstance().reSendMms(mMsgObj);
									break;
									
								case 1:// delete
									// The record is removed first; local files are deleted only if
									// the returned count is above zero and both the file path and
									// the thumbnail path are non-null.
									long deleteStatus = MessageManager.getInstance().deleteMsg(mMsgObj.getMsgSerialNum(), mMsgObj.getConvId(), mMsgObj.getMyProfileId());
									if (deleteStatus > 0) {
										if (mMsgObj != null && mMsgObj.getFileLocal() != null && mMsgObj.getThumbLocal() != null) {
											FileUtil.deleteFile(mMsgObj.getFileLocal());
											FileUtil.deleteFile(mMsgObj.getThumbLocal());
										}
									}
									break;
									
								default:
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
	public void setItemContent(BaseMessage msgObj, boolean isGroup) {
		mMsgObj = msgObj;
		mIsGroup = isGroup;
		mMsgObj.setGroup(mIsGroup);
		// An empty thumbnail path shows the default avatar directly; a path that fails to load
		// falls back to the same image through error().
		String ThumbLocal = mMsgObj.getThumbPath();
		// Set contact view
		if(!TextUtils.isEmpty(ThumbLocal))
		{
			Picasso.with(mContext).load(ThumbLocal).
			transform(new ImageUtil.CircleTransform()).
			error(R.drawable.sidebar_avatar_individual_default).
			into(mImgContact);
		}
		else
		{
			Picasso.with(mContext).load(R.drawable.sidebar_avatar_individual_default)
			.into(mImgContact);
		}
		
		mCreateTime.setText(getMsgShowTime(msgObj.getMsgTime(), msgObj.getMsgTime()));

		// Status 2 shows no status text; any other status is turned into text together with the
		// read count and the group flag.
		if (msgObj.getSenderStatus() == 2) {
			mSendStatus.setText("");
		}	else{
			mSendStatus.setText(getSendMsgStatus(msgObj.getSenderStatus(),msgObj.getReadCount(),mIsGroup));
		}
		
		// The sender's display name comes from the current local profiles keyed by the message's
		// profile id, with the raw id as fallback.
		MyProfile profileObj =  (MyProfile)NIMProfileManager.getInstance().getCurrentLocalProfiles().get(mMsgObj.getMyProfileId());
		if(profileObj != null)
			mName.setText(profileObj.getName());
		else
			mName.setText(mMsgObj.getMyProfileId()); // for robustness
		
		// Status 5: sending failed, offer the resend button instead of status and time
		if(5 == msgObj.getSenderStatus()){
			mSendStatus.setVisibility(View.GONE);
			mCreateTime.setVisibility(View.GONE);
			mResendBnt.setVisibility(View.VISIBLE);
		}else{
			mSendStatus.setVisibility(View.VISIBLE);
			mCreateTime.setVisibility(View.VISIBLE);
			mResendBnt.setVisibility(View.GONE);
		}
		
		String message = msgObj.getFilePath();
		SpannableString spanContent = null;
		CharSequence unFaceCSQ = ConvMsgUtil.parseMsgTag(message);
        CharSequence spannableString = ConvMsgUtil.parseMsgFace(mContext,unFaceCSQ,0,2,EmojiRes.SMALL_EMOJI_IDS,mContext.getResources().getStringArray(R.array.image_face_arr));
        spanContent = new SpannableString(spannableString);
        MmsNoLineClickSpan noLineClickSpan = new MmsNoLineClickSpan(spanContent);
		mContentTV.setText(message);
		
		// The header photo is the sender's own profile picture, since this row is always an
		// outgoing message.
		loadDisplayHeaderImg(mHeaderPhoto, msgObj.getMyProfileId());
	}

	@Override
	public void setCheckItem(BaseMessage msgObj, boolean isOpen, List<BaseMessage> list) {
		// Stored so the bubble's click listener can tell selection taps from open-contact taps.
		mIsOpen = isOpen;
		
		if(isOpen)
		{
			mCheckBox.setVisibility(View.VISIBLE);
			// Resend is disabled while selecting, so a tap on the button cannot send during
			// multi-select.
			mResendBnt.setClickable(false);
			// The box is checked only if the list contains this message; a null or empty list
			// leaves it unchecked.
			if(list!=null&&list.size()>0&&list.contains(msgObj))
			{
				mCheckBox.setChecked(true);
			}
			else
			{
				mCheckBox.setChecked(false);
			}
		}
		else
		{
			// Leaving selection mode only hides the box and does not clear its checked state; the
			// next setCheckItem with isOpen true resets it.
			mResendBnt.setClickable(true);
			mCheckBox.setVisibility(View.GONE);
		}
		
		
	}
	/**
	 * Intentionally empty, because contact cards have no upload progress to show.
	 */
	@Override
	public void setProgressValue(String filePath, int value) {
	}
}
