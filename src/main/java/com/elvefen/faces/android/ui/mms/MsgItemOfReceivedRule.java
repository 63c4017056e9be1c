/*
 * Binds one received rule message into a list row. The constructor finds the child views once and
 * wires the click and long-click handlers. setItemContent fills in the avatar, time, sender name
 * and rule description, and setCheckItem switches the row in and out of multi-select mode. The
 * handlers read mMsgObj and mIsOpen, so setItemContent must run before any tap, and the latest
 * setCheckItem call decides whether a tap toggles selection or opens the rule. The Context must be
 * a MsgListActivity, because the content area's click and long-click handlers cast it.
 */
package com.elvefen.faces.android.ui.mms;

import android.content.Context;
import android.graphics.PorterDuff;
import android.text.SpannableString;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elvefen.faces.android.R;
import com.elvefen.faces.android.entity.nim.BaseMessage;
import com.elvefen.faces.android.entity.nim.BaseProfile;
import com.elvefen.faces.android.manager.JscManager;
import com.elvefen.faces.android.manager.nim.DeviceManager;
import com.elvefen.faces.android.manager.nim.NIMProfileManager;
import com.elvefen.faces.android.system.Freepp;
import com.elvefen.faces.android.ui.mms.widget.ResizeTextView;
import com.elvefen.faces.android.ui.widget.LongClickLinkMovementMethod;
import com.elvefen.faces.android.ui.widget.MmsNoLineClickSpan;
import com.elvefen.faces.android.utility.ThemeUtils;
import com.elvefen.faces.android.utility.nim.ConvMsgUtil;

import java.util.List;

public class MsgItemOfReceivedRule extends MsgOfBase implements MsgItem {
    public static final String LONGCLICK = "isLongClick";
    private View mRootView;
    private ImageView mHeaderPhoto;
    private TextView mNameTV;
    private ResizeTextView mContentTV;
    private TextView mCreateTime;
    private RelativeLayout mContentRL;
    private ImageView mRuleIv;

    private BaseMessage mMsgObj;

    private CheckBox mCheckBox;
    /**
     * True while the list is in multi-select mode; only setCheckItem sets it, and the content
     * click handler reads it.
     */
    private boolean mIsOpen = false;
    private Context mContext;

    public MsgItemOfReceivedRule(Context context, View view) {
        mContext = context;
        mRootView = view;
        mContentRL = (RelativeLayout) mRootView.findViewById(R.id.rl_content);
        mRuleIv = (ImageView) mRootView.findViewById(R.id.iv_rule);
        mNameTV = (TextView) mRootView.findViewById(R.id.txt_contactName);
        mHeaderPhoto = (ImageView) view.findViewById(R.id.img_contactPhoto);
        mContentTV = (ResizeTextView) view.findViewById(R.id.txt_mmsContent);
        mCreateTime = (TextView) view.findViewById(R.id.txt_receiveTime);
        mCheckBox = (CheckBox) view.findViewById(R.id.check_box);
        // Tints the rule icon's drawable with the theme's sub colour; SRC_ATOP keeps the icon's
        // shape and replaces its colour.
        mRuleIv.getDrawable().setColorFilter(ThemeUtils.getSubColorByIndex(), PorterDuff.Mode.SRC_ATOP);
        // The font size comes from the stored config key and falls back to 16 when the key is
        // unset.
        mContentTV.setTextSize(Freepp.getConfig().getFloat("key.text.mms.font.size", 16.0F));
        mContentRL.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The cast throws ClassCastException at tap time if the row was built with any
                // other Context.
                MsgListActivity top = (MsgListActivity) mContext;
                // In multi-select mode a tap only toggles this message's selection. Otherwise, and
                // only when the message carries a rule, the tap builds the rule's "view" action
                // URL and requests it along with a string resource.
                if (mIsOpen) {
                    top.setCheckedItem(mMsgObj);
                } else if (mMsgObj.getRule() != null) {
                    String url = JscManager.getRuleActionUrl(mMsgObj.getRule().getId(), "view");
                    JscManager.getInstance().requestGetUrl(url, mContext.getString(R.string.STRID_056_022));
                }

            }
        });
        mContentTV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taps on the text are forwarded, so the text and its container react the same
                // way.
                mContentRL.performClick();
            }
        });
        mContentRL.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                MsgListActivity mmsListActivity = (MsgListActivity) mContext;
                mmsListActivity.showCheckBox(mMsgObj);
                mmsListActivity.setLongClick(false);
                // Returning false reports the long-press as not consumed.
                return false;
            }
        });
        mContentTV.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Forwards to the container's long-click handler, which opens multi-select with
                // this message.
                mContentRL.performLongClick();
                return false;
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
        // Changes the bound message itself by recording the group flag on it.
        mMsgObj.setGroup(isGroup);
		mCreateTime.setText(getMsgShowTime(mMsgObj.getMsgTime(), mMsgObj.getMsgTime()));
		loadSenderHeaderImg(mHeaderPhoto, msgObj);
		String myProfileID = msgObj.getMyProfileId();
		String anotherProfileID = msgObj.getAnotherProfileId();
		String remarkName;
		String displayName;
		String convId = msgObj.getConvId();
		// Group rows show the member name passed through the robot-name lookup. One-to-one rows
		// show the stored profile name, and when no profile is found the name view keeps whatever
		// text and visibility it had before.
		if (isGroup) {
            remarkName = ConvMsgUtil.getMemberName(myProfileID, anotherProfileID, convId, isGroup, mMsgObj);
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

        // A missing rule gives an empty description rather than null, so parseMsgFace always
        // receives a string.
        String content = mMsgObj.getRule() == null ? "" : mMsgObj.getRule().getDescription();
        SpannableString spanStr = new SpannableString(ConvMsgUtil.parseMsgFace(mContext, content, 0,
                2, EmojiRes.SMALL_EMOJI_IDS,
                mContext.getResources().getStringArray(R.array.image_face_arr)));
        // The instance is not kept, so only its constructor's work on spanStr matters.
        new MmsNoLineClickSpan(spanStr);
        mContentTV.setText(spanStr);
        // The link movement method lets spans in the description react to taps; setCheckItem
        // removes it in multi-select mode.
        mContentTV.setMovementMethod(LongClickLinkMovementMethod.getInstance());

	}

	@Override
	public void setProgressValue(String profileId, int process) {

	}

	@Override
	public void setCheckItem(BaseMessage msgObj, boolean isOpen,
			List<BaseMessage> checkMsgList) {
        mIsOpen = isOpen;
        if (mIsOpen) {
            mCheckBox.setVisibility(View.VISIBLE);
            // Removing the movement method and clickability stops links and the text view from
            // reacting while rows are being selected.
            mContentTV.setMovementMethod(null);
			mContentTV.setClickable(false);
            // The box is checked only when the list holds this message by equals; a null or empty
            // list leaves it unchecked.
            if (checkMsgList != null && checkMsgList.size() > 0 && checkMsgList.contains(msgObj)) {
                mCheckBox.setChecked(true);
            } else {
                mCheckBox.setChecked(false);
            }
        } else {
            // Leaving multi-select restores the link handling that setItemContent installs.
            mContentTV.setMovementMethod(LongClickLinkMovementMethod.getInstance());
			mContentTV.setClickable(true);
            mCheckBox.setVisibility(View.GONE);
        }
	}
}
