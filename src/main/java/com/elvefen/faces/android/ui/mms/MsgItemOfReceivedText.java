/*
 * Binds one received text message into a list row and marks up its text. setItemContent fills in
 * the sender, time and avatar, then chooses one of three renderings. Tagged text that contains the
 * current profile id gets every "@name" of the local profile highlighted; other tagged text goes
 * through parseMsgAite; plain text only gets emoji parsing. The constructor wires long-press
 * handlers that open multi-select through the MsgListActivity Context. It also wires a tap that
 * opens TranslateActivity, but only when AppMonitorDelegate.IS_DEBUG is set and the app is in the
 * foreground. setCheckItem toggles multi-select and removes or restores link handling.
 */
package com.elvefen.faces.android.ui.mms;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.ContextCompat;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.MovementMethod;
import android.text.style.BackgroundColorSpan;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.mtl.appmonitor.AppMonitorDelegate;
import com.elvefen.faces.android.R;
import com.elvefen.faces.android.entity.nim.BaseMessage;
import com.elvefen.faces.android.entity.nim.BaseProfile;
import com.elvefen.faces.android.entity.nim.MyProfile;
import com.elvefen.faces.android.manager.nim.NIMProfileManager;
import com.elvefen.faces.android.system.Freepp;
import com.elvefen.faces.android.ui.mms.widget.ResizeTextView;
import com.elvefen.faces.android.ui.test.TranslateActivity;
import com.elvefen.faces.android.ui.widget.LongClickLinkMovementMethod;
import com.elvefen.faces.android.ui.widget.MmsNoLineClickSpan;
import com.elvefen.faces.android.utility.Util;
import com.elvefen.faces.android.utility.nim.ConvMsgUtil;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * MsgItemOfReceivedText represented as an item of text message in MsgList page.
 */
public class MsgItemOfReceivedText extends MsgOfBase implements MsgItem {
	public static final String LONGCLICK = "isLongClick";

	/**
	 * This highlight colour for mentions is resolved once, when the class loads, from
	 * Freepp.context, so that context must be set before the class is first used.
	 */
	private static final int A_COLOR = ContextCompat.getColor(Freepp.context,R.color.trgb_fffff100);
	private View mRootView;
	private ImageView mHeaderPhoto;
	private TextView mNameTV;
	private ResizeTextView mContentTV;
	private TextView mCreateTime;
	private BaseMessage mMsgObj;
	private CheckBox mCheckBox;
	private boolean mIsOpen = false;
	private Context mContext;
	/**
	 * Container for the translate tip; its long-press opens multi-select through
	 * showCheckBoxTranslate rather than showCheckBox.
	 */
	private final RelativeLayout mRlTranslateTip;

	public MsgItemOfReceivedText(Context context, View view) {
		mContext = context;
		mRootView = view;
		mNameTV = (TextView) mRootView.findViewById(R.id.txt_contactName);
		mHeaderPhoto = (ImageView) view.findViewById(R.id.img_contactPhoto);
		mContentTV = (ResizeTextView) view.findViewById(R.id.txt_mmsContent);
		mCreateTime = (TextView) view.findViewById(R.id.txt_receiveTime);
		mCheckBox = (CheckBox) view.findViewById(R.id.check_box);
		mRlTranslateTip = (RelativeLayout) view.findViewById(R.id.ll_translate_tip);
        mContentTV.setTextSize(Freepp.getConfig().getFloat("key.text.mms.font.size", 16.0F));
		mRlTranslateTip.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				final MsgListActivity mmsListActivity = (MsgListActivity) mContext;
				mmsListActivity.showCheckBoxTranslate(mMsgObj);
				mmsListActivity.setLongClick(false);
				return false;
			}
		});
		mContentTV.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				final MsgListActivity mmsListActivity = (MsgListActivity) mContext;
				mmsListActivity.showCheckBox(mMsgObj);
				mmsListActivity.setLongClick(false);
				MmsNoLineClickSpan.mmsNoLineClickSpan(999);
				return false;
			}
		});

		mContentTV.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Both conditions must hold; otherwise the tap does nothing.
				if (AppMonitorDelegate.IS_DEBUG && Util.isAppOnForeground()) {
					Intent intent = new Intent(mContext, TranslateActivity.class);
					intent.putExtra("translate", mMsgObj.getContent());
					mContext.startActivity(intent);
				}
			}
		});

		// Background and padding are set once per row here, not on every bind.
		mContentTV.setBackgroundDrawable(getReceiveMsgBg(mContext));
		// Left, top and bottom padding go through dp2px, while the right padding of 36 is passed
		// as raw pixels.
		mContentTV.setPadding(dp2px(mContext, 21), dp2px(mContext, 9), 36, dp2px(mContext, 9));
	}

	/**
	 * Converts dp to pixels, rounding to the nearest pixel. For example, 21 dp at density 1.5
	 * gives 31.5 + 0.5 = 32 px, and at density 2.0 gives 42.5, which truncates to 42.
	 */
	private int dp2px(Context context, float dp) {
		float scale = context.getResources().getDisplayMetrics().density;
		return (int) (dp * scale + 0.5f);
	}

	@Override
	public View getItemView() {
		return mRootView;
	}

	@Override
	public void setItemContent(BaseMessage msgObj, boolean isGroup) {
		mMsgObj = msgObj;
        // Records the group flag on the bound message itself.
        mMsgObj.setGroup(isGroup);
		mCreateTime.setText(getMsgShowTime(mMsgObj.getMsgTime(), mMsgObj.getMsgTime()));
		loadSenderHeaderImg(mHeaderPhoto, msgObj);
		String myProfileID = msgObj.getMyProfileId();
		String anotherProfileID = msgObj.getAnotherProfileId();
		String remarkName;
		String convId = msgObj.getConvId();
		// Group rows show the member name as it is, with no robot-name lookup. One-to-one rows use
		// the stored profile name and keep the old text when no profile is found.
		if (isGroup) {
            remarkName = ConvMsgUtil.getMemberName(myProfileID, anotherProfileID, convId, isGroup, mMsgObj);
			mNameTV.setText(remarkName);
		} else {
			BaseProfile bProfile = NIMProfileManager.getInstance().getProfileDao().getBaseProfile(anotherProfileID);
			if (bProfile != null) {
				String profileName = bProfile.getName();
				mNameTV.setText(profileName);
				Log.e("", "setItemContent: " + profileName);
			}
		}

		// The name view is made visible in every case, even when no name was set above.
		mNameTV.setVisibility(View.VISIBLE);
		// The empty-string test comes first but cannot throw on null, because equals is called on
		// the literal. Null and empty content both clear the text and leave the movement method
		// unchanged.
		if (!"".equals(mMsgObj.getContent()) && mMsgObj.getContent() != null) {
			// Content with the tag marker goes to mention handling; whether it mentions the
			// current profile is decided by a plain substring test on the profile id.
			if (mMsgObj.getContent().contains("<@")) {
				if (mMsgObj.getContent().contains(Util.getCurrentProfileId())) {
					CharSequence content = ConvMsgUtil.parseMsgTag(mMsgObj.getContent());
					String profileId = mMsgObj.getMyProfileId();
					// The name to highlight comes from the local profile that matches the
					// message's own profile id, cast to MyProfile.
					MyProfile myProfile = (MyProfile) NIMProfileManager.getInstance().getCurrentLocalProfiles().get(profileId);
					String name = myProfile.getName();
					// Highlighting runs on the text from parseMsgTag, before emoji parsing.
					SpannableString spanStr = matcherSearchText(A_COLOR,content.toString(), "@" + name);

					SpannableString spanStr2 = new SpannableString(
							ConvMsgUtil.parseMsgFace(mContext, spanStr, 0,
									2,
									EmojiRes.SMALL_EMOJI_IDS,
									mContext.getResources().getStringArray(R.array.image_face_arr)));
					new MmsNoLineClickSpan(spanStr2);
					mContentTV.setText(spanStr2);
					MovementMethod movementMethod = LongClickLinkMovementMethod.getInstance();
					mContentTV.setMovementMethod(movementMethod);
				} else {
					// Tagged text that does not contain the current profile id goes through
					// parseMsgAite, with no highlight.
					CharSequence content = ConvMsgUtil.parseMsgAite(mMsgObj.getContent());
					SpannableString spanStr2 = new SpannableString(
							ConvMsgUtil.parseMsgFace(mContext, content, 0,
									2,
									EmojiRes.SMALL_EMOJI_IDS,
									mContext.getResources().getStringArray(R.array.image_face_arr)));
					new MmsNoLineClickSpan(spanStr2);
					mContentTV.setText(spanStr2);
					MovementMethod movementMethod = LongClickLinkMovementMethod.getInstance();
					mContentTV.setMovementMethod(movementMethod);
				}
			} else {
				SpannableString spanStr = new SpannableString(
						ConvMsgUtil.parseMsgFace(mContext, mMsgObj.getContent(), 0,
								2,
								EmojiRes.SMALL_EMOJI_IDS,
								mContext.getResources().getStringArray(R.array.image_face_arr)));
				new MmsNoLineClickSpan(spanStr);
				mContentTV.setText(spanStr);
				MovementMethod movementMethod = LongClickLinkMovementMethod.getInstance();
				mContentTV.setMovementMethod(movementMethod);
			}
		} else {
			mContentTV.setText("");
		}
	}


	@Override
	public void setProgressValue(String profileId, int process) {

	}


	@Override
	public void setCheckItem(BaseMessage msgObj, boolean isOpen, List<BaseMessage> checkMsgList) {
		mIsOpen = isOpen;
		// In multi-select mode the text loses link handling and clickability, so taps and spans
		// have no effect while rows are being selected.
		if (mIsOpen) {
			mCheckBox.setVisibility(View.VISIBLE);
			mContentTV.setMovementMethod(null);
			mContentTV.setClickable(false);
			// The box is checked only when the list contains this message by equals; a null or
			// empty list leaves it unchecked.
			if (checkMsgList != null && checkMsgList.size() > 0
					&& checkMsgList.contains(msgObj)) {
				mCheckBox.setChecked(true);
			} else {
				mCheckBox.setChecked(false);
			}
		} else {
			// Leaving multi-select restores link handling and the tap handler set in the
			// constructor.
			mContentTV.setMovementMethod(LongClickLinkMovementMethod.getInstance());
			mContentTV.setClickable(true);
			mCheckBox.setVisibility(View.GONE);
		}
	}

	public SpannableString matcherSearchText(int color,String text, String keyword) {
		SpannableString spannable = new SpannableString(text);
		// The keyword is literal text (e.g. a profile name), not a regular expression
		Pattern pattern = Pattern.compile(Pattern.quote(keyword));
		Matcher matcher = pattern.matcher(spannable);
		while (matcher.find()) {
			int start = matcher.start();
			int end = matcher.end();
			spannable.setSpan(new BackgroundColorSpan(color), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		return spannable;
	}
}
