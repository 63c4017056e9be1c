/*
 * Fills one chat-list row for a received contact card and handles taps on it. The constructor
 * looks up the child views and installs two listeners on the content bubble. Long-click asks the
 * host MsgListActivity to show the selection checkboxes. Click either toggles this message's
 * selection or opens the contact's detail screen, depending on mIsOpen. setItemContent shows the
 * card's avatar, time, sender name and text, and highlights mentions of the current user through
 * matcherSearchText. setCheckItem updates mIsOpen and the checkbox, so it must run for the click
 * listener to pick the right action.
 */
package com.elvefen.faces.android.ui.mms;

import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.BackgroundColorSpan;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elvefen.faces.android.R;
import com.elvefen.faces.android.entity.nim.BaseMessage;
import com.elvefen.faces.android.entity.nim.BaseProfile;
import com.elvefen.faces.android.entity.nim.FriendProfile;
import com.elvefen.faces.android.entity.nim.FriendSetting;
import com.elvefen.faces.android.entity.nim.MyProfile;
import com.elvefen.faces.android.manager.nim.NIMFriendManager;
import com.elvefen.faces.android.manager.nim.NIMProfileManager;
import com.elvefen.faces.android.system.Freepp;
import com.elvefen.faces.android.ui.contact.FriendInfoActivity;
import com.elvefen.faces.android.ui.mms.widget.ResizeTextView;
import com.elvefen.faces.android.ui.widget.MmsNoLineClickSpan;
import com.elvefen.faces.android.utility.ImageUtil;
import com.elvefen.faces.android.utility.ThemeUtils;
import com.elvefen.faces.android.utility.Util;
import com.elvefen.faces.android.utility.nim.ConvMsgUtil;
import com.squareup.picasso.Picasso;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MsgItemOfReceivedContact extends MsgOfBase implements
        MsgItem {
    /**
     * Message bound by the latest setItemContent call; both listeners read it, so a tap before the
     * first bind would see null.
     */
    private BaseMessage mMsgObj;

    /**
     * Resolved once, when the class loads, from the application-wide context; used as the
     * background of highlighted self-mentions.
     */
    private static final int A_COLOR = ContextCompat.getColor(Freepp.context,
            R.color.trgb_fffff100);

    private Context mContext;

    private View mRootView;

    public static final String LONGCLICK = "isLongClick";

    private LinearLayout mLayoutMmsContent;

    private ImageView mImgContact;

    private TextView mNameTV;

    private ImageView mHeaderPhoto;

    private ResizeTextView mContentTV;

    private TextView mCreateTime;

    /**
     * True while the list is in multi-select mode; set only by setCheckItem and read by the click
     * listener.
     */
    private boolean mIsOpen = false;

    private CheckBox mCheckBox;

    /**
     * The context must be a MsgListActivity, because both listeners cast it to that type without
     * checking.
     */
    public MsgItemOfReceivedContact(Context mContext, View rootView) {
        this.mContext = mContext;
        this.mRootView = rootView;
        mLayoutMmsContent = (LinearLayout) rootView.findViewById(R.id.ll_mmsContent);
        mImgContact = (ImageView) rootView.findViewById(R.id.img_mmsContent);
        mNameTV = (TextView) rootView.findViewById(R.id.txt_contactName);
        mHeaderPhoto = (ImageView) rootView.findViewById(R.id.img_contactPhoto);
        mContentTV = (ResizeTextView) rootView.findViewById(R.id.txt_mmsContent);

        mCreateTime = (TextView) rootView.findViewById(R.id.txt_receiveTime);
        mCheckBox = (CheckBox) rootView.findViewById(R.id.check_box);
        // Hands this row's message to the host so it can enter selection mode; returning false
        // leaves the long press unconsumed.
        mLayoutMmsContent.setOnLongClickListener(new View.OnLongClickListener() {

            @Override
            public boolean onLongClick(View v) {
                MsgListActivity msgListActivity = (MsgListActivity) mContext;
                msgListActivity.showCheckBox(mMsgObj);
                msgListActivity.setLongClick(false);
                // Passes the fixed value 999 to MmsNoLineClickSpan's static helper on every long
                // press.
                MmsNoLineClickSpan.mmsNoLineClickSpan(999);
                return false;
            }
        });

        mLayoutMmsContent.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                MsgListActivity msgListActivity = (MsgListActivity) mContext;
                // Taps do nothing unless the host reports getPopWindowStatues as true.
                if (msgListActivity.getPopWindowStatues()) {

                    if (mIsOpen) {
                        msgListActivity.setCheckedItem(mMsgObj);
                    } else {
                        toFriendInfoActivity(mContext, mMsgObj);
                    }
                }
            }
        });
        // Tints the bubble drawable with the theme's sub colour; SRC_ATOP keeps the drawable's own
        // transparency, so only its visible shape is recoloured.
        mLayoutMmsContent.getBackground().setColorFilter(
                ThemeUtils.getSubColorByIndex(),
                PorterDuff.Mode.SRC_ATOP);
        // Left, top and bottom are converted from dp, e.g. 21dp at density 2.0 gives 42px, while
        // the right value 36 goes in as raw pixels.
        mContentTV.setPadding(dp2px(mContext, 21), dp2px(mContext, 9), 36, dp2px(
                mContext, 9));
    }

    /**
     * 跳转到好友详情界面
     */
    public static void toFriendInfoActivity(Context conxt, BaseMessage baseMessage) {
        // The card's content string is treated as the contact's profile id; the file path fills
        // two profile fields and the thumb path a third.
        String pid = baseMessage.getContent();
        BaseProfile baseProfile = new BaseProfile(pid, baseMessage.getFilePath(),
                baseMessage.getFilePath(), baseMessage.getThumbPath(), "", "");
        FriendSetting settings = (FriendSetting) NIMFriendManager.getInstance()
                .getCurrentFriendSettings(Util.getCurrentProfileId())
                .get(baseProfile.getPid());
        // The flag becomes 1 only when the card is not the current profile and the current profile
        // has no friend-settings entry for it. Otherwise, for self or for a contact that has an
        // entry, it stays 0.
        int flag = 0;
        if (((!Util.getCurrentProfileId().equals(pid)) && (settings == null))) {
            flag = 1;
        }
        // The detail screen receives the profile as a Parcelable under "Profile" and the flag
        // under "momentFlag".
        Intent intent = new Intent(conxt, FriendInfoActivity.class);
        FriendProfile friendProfile = new FriendProfile(baseProfile, new FriendSetting());
        Bundle bundle = new Bundle();
        bundle.putParcelable("Profile", friendProfile);
        bundle.putInt("momentFlag", flag);
        intent.putExtras(bundle);
        conxt.startActivity(intent);

    }

    /**
     * Multiplies by the screen density and rounds half up, e.g. 9dp at density 1.5 gives 13.5 +
     * 0.5 = 14px.
     */
    private int dp2px(Context c, float dp) {
        final float scale = c.getResources().getDisplayMetrics().density;
        return (int) (dp * scale + 0.5f);
    }

    @Override
    public View getItemView() {
        return mRootView;
    }

    @Override
    public void setItemContent(BaseMessage msgObj, boolean isGroup) {
        mMsgObj = msgObj;
        // Writes the group flag into the shared message object itself, not just into this row.
        mMsgObj.setGroup(isGroup);

        String filePath = mMsgObj.getThumbPath();
        // A thumbnail is cropped to a circle, with the default avatar shown if loading fails; an
        // empty path shows the default avatar directly.
        if (!TextUtils.isEmpty(filePath)) {
            Picasso.with(mContext)
                    .load(filePath)
                    .transform(new ImageUtil.CircleTransform())
                    .error(R.drawable.sidebar_avatar_individual_default)
                    .into(mImgContact);
        } else {
            Picasso.with(mContext)
                    .load(R.drawable.sidebar_avatar_individual_default)
                    .into(mImgContact);
        }

        mCreateTime.setText(getMsgShowTime(mMsgObj.getMsgTime(), mMsgObj.getMsgTime()));
        loadSenderHeaderImg(mHeaderPhoto, msgObj);

        String myProfileId = mMsgObj.getMyProfileId();
        String fromProfileId = mMsgObj.getAnotherProfileId();
        String convId = mMsgObj.getConvId();
        String name;
        // 在群组中显示的是 好友的备注名称
        if (isGroup) {
            name = ConvMsgUtil.getMemberName(myProfileId, fromProfileId, convId, isGroup, mMsgObj);
            mNameTV.setText(name);
        } else {
            // In a one-to-one chat the stored profile name is used; if no profile is found, the
            // name view keeps its earlier text.
            BaseProfile baseProfile = NIMProfileManager.getInstance()
                    .getProfileDao().getBaseProfile(fromProfileId);
            if (baseProfile != null) {
                name = baseProfile.getName();
                mNameTV.setText(name);
                Log.e("", "setItemContent: " + name);
            }
        }
        mNameTV.setVisibility(View.VISIBLE);

        // The empty-string check comes first, and the null check is reached before any contains
        // call, so null content never dereferences.
        if (("").equals(mMsgObj.getContent())
                || mMsgObj.getContent() == null) {
            mContentTV.setText("");
        } else if (mMsgObj.getContent().contains("<@")) {
            // Only when the content includes the current profile id are tags parsed and each "@"
            // plus the user's own name highlighted, before emoji codes are replaced.
            if ((mMsgObj.getContent()).contains(Util.getCurrentProfileId())) {
                CharSequence tempMsgObj = ConvMsgUtil.parseMsgTag(mMsgObj.getContent());
                // The local profile is looked up by the message's own profile id, and its name
                // forms the search text.
                MyProfile myprofile = (MyProfile) NIMProfileManager.getInstance()
                        .getCurrentLocalProfiles()
                        .get(mMsgObj.getMyProfileId());
                String filePath1 = "@" + myprofile.getName();
                SpannableString spannableString = matcherSearchText(A_COLOR, tempMsgObj.toString(), filePath1);
                SpannableString s = new SpannableString(
                        ConvMsgUtil.parseMsgFace(mContext, spannableString, 0, 2,
                                EmojiRes.SMALL_EMOJI_IDS,
                                mContext.getResources().getStringArray(R.array.image_face_arr)));

                MmsNoLineClickSpan record = new MmsNoLineClickSpan(s);
                mContentTV.setText(s);
            } else {
                // Mentions of other people are parsed without highlighting.
                CharSequence tempMsgObj = ConvMsgUtil.parseMsgAite(mMsgObj.getContent());
                SpannableString s = new SpannableString(
                        ConvMsgUtil.parseMsgFace(mContext, tempMsgObj, 0, 2,
                                EmojiRes.SMALL_EMOJI_IDS,
                                mContext.getResources().getStringArray(R.array.image_face_arr)));

                MmsNoLineClickSpan record = new MmsNoLineClickSpan(s);
                mContentTV.setText(s);
            }
        } else {
            // Without a mention tag, the text shown is the message's file path field rather than
            // its content.
            SpannableString s = new SpannableString(
                    ConvMsgUtil.parseMsgFace(mContext, mMsgObj.
                            getFilePath(), 0, 2, EmojiRes.SMALL_EMOJI_IDS,
                            mContext.getResources().getStringArray(R.array.image_face_arr)));

            MmsNoLineClickSpan record = new MmsNoLineClickSpan(s);
            String filePath2 = mMsgObj.getFilePath();
            mContentTV.setText(filePath2);
        }

    }

    @Override
    public void setCheckItem(BaseMessage msgObj, boolean isOpen,
            List<BaseMessage> checkedList) {
        // The checkbox is ticked only when the checked list contains this message by equals; a
        // null or empty list leaves it unticked.
        mIsOpen = isOpen;
        if (isOpen) {
            mCheckBox.setVisibility(View.VISIBLE);
            if (checkedList != null && checkedList.size() > 0) {
                if (checkedList.contains(msgObj)) {
                    mCheckBox.setChecked(true);
                } else {
                    mCheckBox.setChecked(false);
                }
            } else {
                mCheckBox.setChecked(false);
            }
        } else {
            mCheckBox.setVisibility(View.GONE);
        }

    }

    /**
     * Contact cards have no download progress, so this does nothing.
     */
    @Override
    public void setProgressValue(String mid, int value) {
    }

    /**
     * 设置特殊颜色Text 输入待查询的字符 待匹配的字符串 匹配后的对SpannableString
     */
    public SpannableString matcherSearchText(int color, String content, String matcherText) {
        // Wraps the content so spans can be attached.
        SpannableString ss = new SpannableString(content);

        // match the text literally, not as a regular expression
        Pattern pattern = Pattern.compile(Pattern.quote(matcherText));
        Matcher matcher = pattern.matcher(ss);

        // Every non-overlapping match gets its own span, e.g. "hi @Ann, @Ann" with "@Ann" is
        // highlighted at 3–7 and 9–13. EXCLUSIVE_EXCLUSIVE keeps text later inserted at either
        // edge unhighlighted.
        while (matcher.find()) {
            int start = matcher.start();
            int end = matcher.end();
            ss.setSpan(new BackgroundColorSpan(color), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return ss;
    }
}
