/*
 * Binds a sent sticker message into one chat-list row. setItemContent looks up the sticker by the
 * message content through StickerManager. When the sticker has status 2 and its file exists, the
 * row shows its thumbnail; otherwise it keeps a placeholder and passes a MessageOfSticker, built
 * from the content and mime, to StickerManager's received-message path. Tapping the content opens
 * StickerDetailActivity for the sticker's package when it is available, and otherwise repeats that
 * request. A long press enters selection mode, and the resend button offers resend or delete; all
 * handlers read the mMsgObj and mSticker set by the last setItemContent.
 */
package com.elvefen.faces.android.ui.mms;

import android.content.Context;
import android.content.DialogInterface;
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
import com.elvefen.faces.android.entity.nim.MessageOfSticker;
import com.elvefen.faces.android.entity.nim.MyProfile;
import com.elvefen.faces.android.manager.impl.StickerManager;
import com.elvefen.faces.android.manager.nim.MessageManager;
import com.elvefen.faces.android.manager.nim.NIMProfileManager;
import com.elvefen.faces.android.ui.dialog.DialogFactory;
import com.elvefen.faces.android.ui.mms.sticker.StickerDetailActivity;
import com.elvefen.faces.android.ui.mms.widget.StickerView;
import com.elvefen.faces.android.utility.FileUtil;
import com.elvefen.faces.android.utility.ImageRequest;
import com.elvefen.faces.android.utility.ScreenUtil;
import com.elvefen.faces.android.utility.nim.ConvMsgUtil;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.List;
import java.util.Map;

public class MsgItemOfSendSticker extends MsgOfBase implements MsgItem{
	public static final String TAG = "MsgItemOfSendSticker";
	private Context mContext;
	private View mRootView;

    private View mContentBackground;
    private StickerView mStickerView;
    private TextView mCreateTime;
    private TextView mSendStatus;
    private TextView mResendBnt;
    private ImageView mHeaderPhoto;
    private CheckBox mCheckBox;
    private TextView mName;

    private BaseMessage mMsgObj;
    private boolean mIsGroup = false;
    private boolean mIsService =false;
    private boolean mIsOpen = false;
    /**
     * Cached by setItemContent; the click handler reads it, so a tap reflects the lookup made at
     * the last bind.
     */
    private Sticker mSticker;
    private ImageRequest mStickerReq;
    /**
     * Evaluated left to right as (width * 1) / 2 in integer math, for example 1080 → 540, computed
     * once when the row is constructed.
     */
    private int max_sticker_size = ScreenUtil.getInstance().getWidth() * 1/2;
    
    public MsgItemOfSendSticker(final Context context, final View rootV) {
    	this.mContext = context;
        this.mRootView = rootV;
        
        this.mContentBackground = rootV.findViewById(R.id.layout_mms_content);
        this.mStickerView = (StickerView) rootV.findViewById(R.id.img_sticker);
        this.mCreateTime = (TextView) rootV.findViewById(R.id.txt_receiveTime);
        this.mSendStatus = (TextView) rootV.findViewById(R.id.txt_mmsStatus);
        this.mResendBnt = (TextView) rootV.findViewById(R.id.btn_resend);
        this.mHeaderPhoto = (ImageView) rootV.findViewById(R.id.img_contactPhoto);
        this.mCheckBox = (CheckBox) rootV.findViewById(R.id.check_box);
        
        this.mName = (TextView) rootV.findViewById(R.id.txt_contactName);
        this.mName.setVisibility(View.VISIBLE);
       
        // Puts the list into selection mode with this message; returning false reports the long
        // press as not consumed.
        this.mContentBackground.setOnLongClickListener(new View.OnLongClickListener(){
			@Override
			public boolean onLongClick(View v) {
				final MsgListActivity activity = (MsgListActivity) mContext;
				activity.showCheckBox(mMsgObj);
				activity.setLongClick(false);
				return false;
			}
        });
        
        this.mContentBackground.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Only sender statuses 2 through 5 react to a tap; any other status ignores it.
				switch( mMsgObj.getSenderStatus() )
				{
				case 2:
				case 3:
				case 4:
				case 5:
					// open the sticker package if the sticker is available locally, otherwise request it
					if(mSticker != null
							&& mSticker.stickerStatus == 2
							&& mSticker.stickerPath != null 
							&& !TextUtils.isEmpty(mSticker.stickerPath) 
							&& new File(mSticker.stickerPath).exists()) {
						// The detail screen receives the package name under the
						// "StickerPackageName" extra.
						Intent intent = new Intent(mContext, StickerDetailActivity.class);
						intent.putExtra("StickerPackageName", mSticker.pkgName);
						mContext.startActivity(intent);
					} else {
						// Rebuilds the sticker request from this message's content and mime, the
						// same way setItemContent does.
						MessageOfSticker msgOfSticker = new MessageOfSticker();
						
						msgOfSticker.setContent(mMsgObj.getContent());
						msgOfSticker.setMime(mMsgObj.getMime());
						StickerManager.getInstance().onReceivedStickerMessage(msgOfSticker);
					}
					break;
				}
			}
        	
        });
        
    	this.mResendBnt.setOnClickListener(new View.OnClickListener() {
    		
			@Override
			public void onClick(View v) {
				// The order of this array matters: the switch below treats index 0 as resend and
				// index 1 as delete.
				String[] item = {mContext.getResources().getString(R.string.STRID_050_009),
						mContext.getResources().getString(R.string.STRID_050_008)};
				DialogFactory.createSingleChoiceDialog(mContext, null, item,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
								long count = 0;
								switch (which) {
								case 0://resend
									MsgListActivity activity = (MsgListActivity)mContext;
									// Resend goes ahead only when the activity's
									// getPopWindowStatues returns true; otherwise the dialog
									// closes and nothing is sent.
									if(!activity.getPopWindowStatues()){
										return;
									}
									MessageManager.getInstance().reSendMms(mMsgObj);
									break;
								case 1://delete
									// Only the thumbnail file is removed, and only when deleteMsg
									// reports at least one deleted row.
									count = MessageManager.getInstance().deleteMsg(mMsgObj.getMsgSerialNum(), mMsgObj.getConvId(), mMsgObj.getMyProfileId());
									if ( count > 0){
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
	public void setProgressValue(String serialNum, int value) {
		
	}

	@Override
	public void setItemContent(BaseMessage msgObj, boolean isGroup) {
		mMsgObj = msgObj;
		mIsGroup = isGroup;
		// The shown time is derived from both the creation time and the message time.
		this.mCreateTime.setText(ConvMsgUtil.getMsgShowTime(mMsgObj.getMsgCreateTime(), mMsgObj.getMsgTime()));
		// Sender status 2 shows an empty status; any other status gets its text from
		// getSendMsgStatus.
		if(msgObj.getSenderStatus() == 2)
		{
			this.mSendStatus.setText("");
		}else
		{
			this.mSendStatus.setText(this.getSendMsgStatus(msgObj.getSenderStatus(),msgObj.getReadCount(), mIsGroup));
		}
		Map<String, MyProfile> profiles = NIMProfileManager.getInstance().getCurrentLocalProfiles();
		MyProfile p = profiles.get(mMsgObj.getMyProfileId());
		if (p != null)
			mName.setText(p.getName());
		else 	
			mName.setText(mMsgObj.getMyProfileId());
		// status 5: sending failed, offer the resend button instead of status and time
		if( 5 == msgObj.getSenderStatus() ) {
			this.mSendStatus.setVisibility(View.GONE);
			this.mCreateTime.setVisibility(View.GONE);
			this.mResendBnt.setVisibility(View.VISIBLE);
		}else{
			this.mSendStatus.setVisibility(View.VISIBLE);
			this.mCreateTime.setVisibility(View.VISIBLE);
			this.mResendBnt.setVisibility(View.GONE);
		}
		
		// The placeholder is set first, so a row reused for another message does not keep the
		// previous sticker image while the lookup fails or the thumbnail is still loading.
		mStickerView.setImageResource(R.drawable.ic_sticker_lose);
		// The message content is used as the sticker id.
		mSticker = (Sticker) StickerManager.getInstance().getStickerByStickerId(mMsgObj.getContent());
		if(mSticker != null
				&& mSticker.stickerStatus == 2
				&& mSticker.stickerPath != null 
				&& !TextUtils.isEmpty(mSticker.stickerPath) 
				&& new File(mSticker.stickerPath).exists())
		{
			// Loads the thumbnail from local storage in RGB_565 (2 bytes per pixel, no alpha) and
			// shows gallery_image_error if loading fails; a null path leaves the placeholder in
			// place.
			if (mSticker.getThumbnailPath() != null){
				Picasso.with(mContext)
						.load("file://" + mSticker.getThumbnailPath())
						.config(Bitmap.Config.RGB_565)
						.error(R.drawable.gallery_image_error)
						.into(mStickerView);
			}
			// Re-applies the selection-mode click state from mIsOpen on this path, so it matches
			// any earlier setCheckItem call.
			if (mIsOpen) {
				this.mResendBnt.setClickable(false);
				this.mContentBackground.setClickable(false);
				this.mContentBackground.setLongClickable(false);
			}else{
				this.mResendBnt.setClickable(true);
				this.mContentBackground.setClickable(true);
				this.mContentBackground.setLongClickable(true);
			}
			// The avatar is loaded on both the available path and the fallback path.
			loadDisplayHeaderImg(mHeaderPhoto, msgObj.getMyProfileId());
			return;
		}
		
		// sticker not available locally yet, request it
		MessageOfSticker msgOfSticker = new MessageOfSticker();
		msgOfSticker.setContent(mMsgObj.getContent());
		msgOfSticker.setMime(mMsgObj.getMime());
		StickerManager.getInstance().onReceivedStickerMessage(msgOfSticker);
		loadDisplayHeaderImg(mHeaderPhoto, msgObj.getMyProfileId());
	}
	
	/**
	 * In selection mode the box is checked only when the list contains msgObj, as judged by
	 * equals, and the content and resend button stop responding to taps; leaving selection mode
	 * makes them clickable again and hides the box.
	 */
	@Override
	public void setCheckItem(BaseMessage msgObj, boolean isOpen, List<BaseMessage> list) {
		mIsOpen = isOpen;
		if (mIsOpen == true) {
			mCheckBox.setVisibility(View.VISIBLE);
			this.mResendBnt.setClickable(false);
			this.mContentBackground.setClickable(false);
			this.mContentBackground.setFocusable(false);
			this.mContentBackground.setLongClickable(false);
			if (list != null && list.size() > 0 && list.contains(msgObj)) {
				mCheckBox.setChecked(true);
			} else {
				mCheckBox.setChecked(false);
			}

		} else {
			this.mResendBnt.setClickable(true);
			this.mContentBackground.setClickable(true);
			this.mContentBackground.setLongClickable(true);
			mCheckBox.setVisibility(View.GONE);
		}
		
	}
}
