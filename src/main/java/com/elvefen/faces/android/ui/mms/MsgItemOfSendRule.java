/*
 * Binds a sent rule message into one chat-list row. The constructor looks up the row's views once,
 * tints the rule icon and the content background with the theme sub-color, and wires the click,
 * long-click and resend handlers. These handlers read the message that setItemContent stores in
 * mMsgObj, so setItemContent must run before any of them fires. setCheckItem switches the row in
 * and out of selection mode, and while mIsOpen is true a tap on the content selects the message
 * instead of opening the rule.
 */
package com.elvefen.faces.android.ui.mms;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.PorterDuff;
import android.text.SpannableString;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elvefen.faces.android.R;
import com.elvefen.faces.android.entity.nim.BaseMessage;
import com.elvefen.faces.android.entity.nim.MyProfile;
import com.elvefen.faces.android.manager.JscManager;
import com.elvefen.faces.android.manager.nim.MessageManager;
import com.elvefen.faces.android.manager.nim.NIMProfileManager;
import com.elvefen.faces.android.system.Freepp;
import com.elvefen.faces.android.ui.dialog.DialogFactory;
import com.elvefen.faces.android.ui.mms.widget.ResizeTextView;
import com.elvefen.faces.android.ui.widget.LongClickLinkMovementMethod;
import com.elvefen.faces.android.ui.widget.MmsNoLineClickSpan;
import com.elvefen.faces.android.utility.FileUtil;
import com.elvefen.faces.android.utility.ThemeUtils;
import com.elvefen.faces.android.utility.nim.ConvMsgUtil;

import java.util.List;
import java.util.Map;

public class MsgItemOfSendRule extends MsgOfBase implements MsgItem{
	public static final String LONGCLICK = "isLongClick";
	
	private Context mContext;
	private View mRootView;
	private ImageView mRuleIv;
    
	private RelativeLayout mContentRL;
    private TextView mCreateTime;
    private TextView mSendStatus;
    private ImageView mHeaderPhoto;
    private TextView mResendBnt;
    private TextView mName;
    public CheckBox mCheckBox;
    private ResizeTextView mContentTV;
    private BaseMessage mMsgObj;
    private boolean mIsGroup = false;
    /**
     * Set by setCheckItem; true while the list is in selection mode, and read by the content click
     * handler to choose between selecting and opening.
     */
    private boolean mIsOpen = false;
    
    public MsgItemOfSendRule(final Context context, final View rootV) {
    	this.mContext = context;
        this.mRootView = rootV;
        
        this.mContentRL = (RelativeLayout) rootV.findViewById(R.id.rl_content);
        this.mRuleIv = (ImageView) rootV.findViewById(R.id.iv_rule);
        this.mContentRL = (RelativeLayout) rootV.findViewById(R.id.rl_content);
        this.mContentTV = (ResizeTextView) rootV.findViewById(R.id.txt_mmsContent);
        this.mCreateTime = (TextView) rootV.findViewById(R.id.txt_receiveTime);
        this.mSendStatus = (TextView) rootV.findViewById(R.id.txt_mmsStatus);
        this.mResendBnt = (TextView) rootV.findViewById(R.id.btn_resend);
        this.mHeaderPhoto = (ImageView) rootV.findViewById(R.id.img_contactPhoto);
        this.mCheckBox = (CheckBox) rootV.findViewById(R.id.check_box);
        this.mName = (TextView) rootV.findViewById(R.id.txt_contactName);
        this.mName.setVisibility(View.VISIBLE);

        // SRC_ATOP keeps the icon's alpha outline and paints its visible pixels with the theme
        // sub-color.
        mRuleIv.getDrawable().setColorFilter(ThemeUtils.getSubColorByIndex(),PorterDuff.Mode.SRC_ATOP);
        // Falls back to 16.0 when the config has no value for this key.
        mContentTV.setTextSize(Freepp.getConfig().getFloat("key.text.mms.font.size", 16.0F));
        
        this.mContentRL.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				// The hosting context must be a MsgListActivity, or this cast throws a
				// ClassCastException.
				final MsgListActivity activity = (MsgListActivity) mContext;
				if (mIsOpen) {
					activity.setCheckedItem(mMsgObj);
                }else{
                	// With a rule, its "view" action URL is built from the rule id and loaded
                	// through JscManager; without one, the tap is passed to the row's root view.
                	if (mMsgObj.getRule() != null) {
                		String actionUrl = JscManager.getRuleActionUrl(mMsgObj.getRule().getId(), "view");
                		JscManager.getInstance().requestGetUrl(actionUrl, mContext.getString(R.string.STRID_056_022));
					}else{
						mRootView.performClick();
					}
                }
			}
        	
        });
        
        // Forwards taps to the container so that both share one handler; the text view is made
        // clickable in setItemContent and would otherwise keep the taps for itself.
        this.mContentTV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
            	mContentRL.performClick();
            }
        });
        
        
		// Puts the list into selection mode with this message; returning false reports the long
		// press as not consumed.
		this.mContentRL.setOnLongClickListener(new View.OnLongClickListener(){
			@Override
			public boolean onLongClick(View v) {
				final MsgListActivity activity = (MsgListActivity) mContext;
				activity.showCheckBox(mMsgObj);
				activity.setLongClick(false);
				return false;
			}
        });
		
		// Same forwarding as the click case, so a long press on the text behaves like one on the
		// container.
		this.mContentTV.setOnLongClickListener(new View.OnLongClickListener(){
			@Override
			public boolean onLongClick(View v) {
				mContentRL.performLongClick();
				return false;
			}
        });
		
		mContentRL.getBackground().setColorFilter(ThemeUtils.getSubColorByIndex(),PorterDuff.Mode.SRC_ATOP);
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
									// The local file and thumbnail are removed only when deleteMsg
									// reports at least one deleted row, so a failed delete leaves
									// the message's files in place.
									count = MessageManager.getInstance().deleteMsg(mMsgObj.getMsgSerialNum(), mMsgObj.getConvId(), mMsgObj.getMyProfileId());
									if ( count > 0 ){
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
	public void setItemContent(BaseMessage msgObj, boolean isGroup) {
		mMsgObj = msgObj;
		mIsGroup = isGroup;
		// Also stores the group flag on the message itself, so code that reads the message object
		// sees the same value.
		mMsgObj.setGroup(mIsGroup);
		this.mCreateTime.setText(this.getMsgShowTime(mMsgObj.getMsgTime(), mMsgObj.getMsgTime()));
		// Sender status 2 shows an empty status; any other status gets its text from
		// getSendMsgStatus, which uses the read count and the group flag.
		if(msgObj.getSenderStatus() == 2)
		{
			this.mSendStatus.setText("");
		}else
		{
			this.mSendStatus.setText(this.getSendMsgStatus(msgObj.getSenderStatus(),msgObj.getReadCount(), mIsGroup));
		}
		
		// Shows the profile's name when the id is among the current local profiles; otherwise it
		// shows the raw profile id.
		Map<String, MyProfile> profiles = NIMProfileManager.getInstance().getCurrentLocalProfiles();
		MyProfile p = profiles.get(mMsgObj.getMyProfileId());
		if (p != null) {
				mName.setText(p.getName());
		}else{
			mName.setText(mMsgObj.getMyProfileId());
		}
				
		// status 5: sending failed, offer the resend button instead of status and time
		if( 5 == mMsgObj.getSenderStatus() )
		{
			this.mSendStatus.setVisibility(View.GONE);
			this.mCreateTime.setVisibility(View.GONE);
			this.mResendBnt.setVisibility(View.VISIBLE);
		}else{
			this.mSendStatus.setVisibility(View.VISIBLE);
			this.mCreateTime.setVisibility(View.VISIBLE);
			this.mResendBnt.setVisibility(View.GONE);
		}
		
		// A message without a rule shows empty content; otherwise face codes in the description
		// are turned into images using the small emoji ids and the image face array.
		String txt = mMsgObj.getRule() == null ? "" : mMsgObj.getRule().getDescription();
		SpannableString content = new SpannableString(ConvMsgUtil.parseMsgFace(mContext, txt, 0, 2,EmojiRes.SMALL_EMOJI_IDS,mContext.getResources().getStringArray(R.array.image_face_arr)));
		new MmsNoLineClickSpan(content);
		mContentTV.setText(content);
		// Makes spans in the content tappable; setCheckItem removes this in selection mode and
		// restores it when leaving.
		mContentTV.setMovementMethod(LongClickLinkMovementMethod.getInstance());
		mContentTV.setClickable(true);
		
		loadDisplayHeaderImg(mHeaderPhoto, msgObj.getMyProfileId());
	}
	/**
	 * In selection mode the box is checked only when the list contains msgObj, as judged by
	 * equals. Link handling and resend are disabled, but mContentRL stays clickable so taps still
	 * reach the selection branch.
	 */
	@Override
	public void setCheckItem(BaseMessage msgObj, boolean isOpen, List<BaseMessage> list) {
		mIsOpen = isOpen;
		if (mIsOpen == true) {
			mCheckBox.setVisibility(View.VISIBLE);
			mContentTV.setMovementMethod(null);
			mContentTV.setClickable(false);
			mResendBnt.setClickable(false);
			if (list != null && list.size() > 0 && list.contains(msgObj)) {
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
	public void setProgressValue(String serialNum, int value) {
		
	}
}
