/*
 * Binds one received sticker message into a list row. A tap on the content area opens the
 * sticker's package details when the sticker file exists locally; otherwise it hands the message
 * back to StickerManager, which the log calls a download. setItemContent fills in the sender, time
 * and avatar, then looks the sticker up by the message content. It either shows the sticker's
 * thumbnail, or shows the received cover and makes the same StickerManager request. setCheckItem
 * stores mIsOpen, which setItemContent reads, so the order of these two calls decides whether the
 * content area is clickable. Long-press requires the Context to be a MsgListActivity.
 */
package com.elvefen.faces.android.ui.mms;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.elvefen.faces.android.R;
import com.elvefen.faces.android.entity.Sticker;
import com.elvefen.faces.android.entity.nim.BaseMessage;
import com.elvefen.faces.android.entity.nim.BaseProfile;
import com.elvefen.faces.android.entity.nim.MessageOfSticker;
import com.elvefen.faces.android.manager.impl.StickerManager;
import com.elvefen.faces.android.manager.nim.DeviceManager;
import com.elvefen.faces.android.manager.nim.NIMProfileManager;
import com.elvefen.faces.android.ui.mms.sticker.StickerDetailActivity;
import com.elvefen.faces.android.ui.mms.widget.StickerView;
import com.elvefen.faces.android.utility.Print;
import com.elvefen.faces.android.utility.nim.ConvMsgUtil;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.List;
import java.util.Locale;

/**
 * MsgItemOfReceivedSticker represented as an item of sticker message in MsgList Page.
 */
public class MsgItemOfReceivedSticker extends MsgOfBase implements MsgItem {

	public static final String TAG = "MsgItemOfReceivedSticker";

	private View mRootView;
	private TextView mCreateTime;
	private ImageView mHeaderPhoto;
	private TextView mNameTV;
	private Context mContext;
	private View mContentBackground ;
	private StickerView mStickerView;
	private ImageView mReceiveCover;

	private boolean mIsService = false;
	private BaseMessage mMsgObj;
	/**
	 * The sticker found for the bound message's content in the last setItemContent call, or null
	 * when StickerManager had none; the click handler reads it.
	 */
	private Sticker mSticker;
    private CheckBox mCheckBox;
	private boolean mIsOpen = false;

	public MsgItemOfReceivedSticker(Context context, View view) {
		mContext = context;
		mRootView = view;
		mContentBackground = mRootView.findViewById(R.id.layout_mms_content);
        mStickerView = (StickerView) mRootView.findViewById(R.id.img_sticker);
		mCreateTime = (TextView) mRootView.findViewById(R.id.txt_receiveTime);
		mNameTV = (TextView) mRootView.findViewById(R.id.txt_contactName);
		mHeaderPhoto = (ImageView) mRootView.findViewById(R.id.img_contactPhoto);
		mCheckBox = (CheckBox) mRootView.findViewById(R.id.check_box);
		mReceiveCover = (ImageView) mRootView.findViewById(R.id.img_cover_received);

		mContentBackground.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				// Any Context other than a MsgListActivity throws ClassCastException here on
				// long-press.
				final MsgListActivity mmsListActivity = (MsgListActivity) mContext;
                mmsListActivity.showCheckBox(mMsgObj);
				mmsListActivity.setLongClick(false);
				// Returning false reports the long-press as not consumed.
				return false;
			}
		});
		mContentBackground.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// These are the same four checks as in setItemContent: a sticker record, status
				// value 2, a non-empty path, and a file that exists right now. Because the file is
				// checked again at tap time, a file removed after binding falls through to the
				// request branch.
				if (mSticker != null
						&& mSticker.stickerStatus == 2
						&& !TextUtils.isEmpty(mSticker.stickerPath)
						&& new File(mSticker.stickerPath).exists()) {
					Intent detailIntent = new Intent(context, StickerDetailActivity.class);
					detailIntent.putExtra("StickerPackageName", mSticker.pkgName);
					context.startActivity(detailIntent);
				} else {
					Print.d(TAG, "onClick -- Sticker is not exist, so download.");
					// Only the bound message's content and mime are copied into the message passed
					// to StickerManager.
					MessageOfSticker stickerReceivedMsg = new MessageOfSticker();
					stickerReceivedMsg.setContent(mMsgObj.getContent());
					stickerReceivedMsg.setMime(mMsgObj.getMime());
					StickerManager.getInstance().onReceivedStickerMessage(stickerReceivedMsg);
				}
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
        // Unlike the rule and text rows, the time here is built from both the create time and the
        // message time.
        mCreateTime.setText(getMsgShowTime(mMsgObj.getMsgCreateTime(), mMsgObj.getMsgTime()));
        loadSenderHeaderImg(mHeaderPhoto, msgObj);
        String myProfileID = msgObj.getMyProfileId();
        String anotherProfileID = msgObj.getAnotherProfileId();
        String convId = msgObj.getConvId();
        String displayName;

        // Group rows show the member name passed through the robot-name lookup. For one-to-one
        // rows, a missing profile leaves the name view unchanged.
        if (isGroup) {
            String remarkName = ConvMsgUtil.getMemberName(myProfileID, anotherProfileID, convId, isGroup, mMsgObj);
            displayName = DeviceManager.getInstance().getRobotName(anotherProfileID, remarkName);
            mNameTV.setText(displayName);
            mNameTV.setVisibility(View.VISIBLE);
        } else {
            BaseProfile bProfile = NIMProfileManager.getInstance().getProfileDao().getBaseProfile(anotherProfileID);
            if (bProfile != null) {
                String profileName = bProfile.getName();
                mNameTV.setText(profileName);
                mNameTV.setVisibility(View.VISIBLE);
            }
        }

		// setItemViews
        mReceiveCover.setVisibility(View.GONE);
        mStickerView.setVisibility(View.GONE);
        // The message content serves as the sticker id for the lookup.
        mSticker =  StickerManager.getInstance().getStickerByStickerId(mMsgObj.getContent());
        if (mSticker != null && mSticker.stickerStatus == 2
                && !TextUtils.isEmpty(mSticker.stickerPath)
                && new File(mSticker.stickerPath).exists()) {
			Print.d(TAG, String.format(Locale.US, "setItemViews StickerInfo=[%s]",
                    mSticker.toString()));
            mStickerView.setVisibility(View.VISIBLE);
            // With no thumbnail path, the StickerView is made visible but nothing new is loaded
            // into it.
            if (mSticker.getThumbnailPath() != null) {
                Picasso.with(mContext)
                        .load("file://" + mSticker.getThumbnailPath())
                        .config(Bitmap.Config.RGB_565)
                        .error(R.drawable.gallery_image_error)
                        .into(mStickerView);
            }
            // Clickability follows the mIsOpen value left by the last setCheckItem call.
            if (mIsOpen) {
                mContentBackground.setClickable(false);
                mContentBackground.setLongClickable(false);
            } else {
                mContentBackground.setClickable(true);
                mContentBackground.setLongClickable(true);
            }
        } else {
			// Each bind of a row whose sticker is not available makes another StickerManager
			// request. This branch leaves the content area's clickability as it was.
			Print.d(TAG, "setItemViews Sticker is not exist.");
            mReceiveCover.setVisibility(View.VISIBLE);
			MessageOfSticker stickerReceivedMsg = new MessageOfSticker();
			stickerReceivedMsg.setContent(mMsgObj.getContent());
			stickerReceivedMsg.setMime(mMsgObj.getMime());
			StickerManager.getInstance().onReceivedStickerMessage(stickerReceivedMsg);
        }
	}

	@Override
	public void setProgressValue(String conversationId, int process) {
		// Nothing to do.
	}

	@Override
	public void setCheckItem(BaseMessage msgObj, boolean isOpen, List<BaseMessage> checkMsgList) {
		mIsOpen = isOpen;
		if (mIsOpen) {
			mCheckBox.setVisibility(View.VISIBLE);
			mContentBackground.setClickable(false);
			mContentBackground.setFocusable(false);
			mContentBackground.setLongClickable(false);
			// The box is checked only when the list contains this message by equals; a null or
			// empty list leaves it unchecked.
			if (checkMsgList != null && checkMsgList.size() > 0
					&& checkMsgList.contains(msgObj)) {
				mCheckBox.setChecked(true);
			} else {
				mCheckBox.setChecked(false);
			}
		} else {
			mContentBackground.setClickable(true);
			mContentBackground.setLongClickable(true);
			mCheckBox.setVisibility(View.GONE);
		}

    }
}
