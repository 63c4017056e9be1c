/*
 * Binds one row of a mass-message list that shows text, using the inherited mData record,
 * mActivity and convertView. initView must run first, with mData already set: it looks up every
 * view of the shared row layout, shows only the text group, hides the image, sticker and audio
 * groups and sets the check icon from the selection list. refreshView then renders the message
 * text with tag and emoji parsing, writes the scheduled or sent time, attaches click handlers and
 * fills the recipient count and names. name() and startActivity() share two recipient lists
 * rebuilt each call from mData's comma-separated ids. The forward button opens MassActivity with
 * them.
 */
package com.elvefen.faces.android.ui.mms.mass.holder;

import android.content.Intent;
import android.text.SpannableString;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elvefen.faces.android.R;
import com.elvefen.faces.android.entity.nim.Group;
import com.elvefen.faces.android.manager.nim.GroupManager;
import com.elvefen.faces.android.system.Freepp;
import com.elvefen.faces.android.ui.mms.EmojiRes;
import com.elvefen.faces.android.ui.mms.mass.MassActivity;
import com.elvefen.faces.android.ui.mms.mass.MassReceiptAdapterRecycleView;
import com.elvefen.faces.android.ui.mms.mass.dao.MassDaobean;
import com.elvefen.faces.android.ui.widget.MmsNoLineClickSpan;
import com.elvefen.faces.android.utility.ThemeUtils;
import com.elvefen.faces.android.utility.Util;
import com.elvefen.faces.android.utility.nim.ConvMsgUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class TextHolder extends ReyBaseHolder<MassDaobean> implements View.OnClickListener {
    private String TAG = TextHolder.class.getSimpleName();
    //发送人
    TextView mTvtemplatePeople;
    //发送群组
    TextView mTvtemplatePeopleName;
    private ImageView mIvMassCheck;
    //文本
    TextView mTvtemplateSendText;
    TextView mTvtemplateNextSend;
    private View mViewText;
    private TextView mTvTextTime;
    private ImageView mIvTime;
    private ImageView mIvbg;
    RelativeLayout mRLtemplateMsg;
    //图片
    ImageView mIvtemplateSendImage;
    TextView mTvtemplateNextSendIv;
    private View mViewImage;
    private TextView mTvImageTime;
    private ImageView mIvImageTime;
    // 贴图
    ImageView mIvtemplateSendSticket;
    TextView mTvtemplateNextSendSticket;
    private View mViewSticket;
    private TextView mTvSticketTime;
    private ImageView mIvTicketTime;
    // 音频
    TextView mTvAudioTime;
    RelativeLayout mRlAudio;
    ImageView mIvtemplateSendAudio;
    TextView mTvtemplateNextSendAudio;
    private View mViewAudio;
    private TextView mTvAudioTimeTime;
    private ImageView mIvAudioTime;
    //接收人名称列表
    private List<String> mReciveContactNames = new ArrayList<>();
    //接收人ID
    private List<String> mReciveFriendIDList = new ArrayList<>();

    /**
     * 1 while the check icon shows album_btn_check_p, 0 while it shows album_btn_check_n. initView
     * sets it from the selection list and the click() listener flips it.
     */
    int flagItem = 0;

    public TextHolder(View itemView) {
        super(itemView);
    }

    /**
     * Depends on the views that initView looks up; calling it first throws a NullPointerException.
     */
    @Override
    public void refreshView(int pos) {
        // Tints the text background with the theme color on every bind.
        mIvbg.setColorFilter(ThemeUtils.getColorByIndex());
        // The stored text first goes through ConvMsgUtil's tag parsing, then through face parsing
        // with the small emoji ids and the image_face_arr names from resources.
        CharSequence text = ConvMsgUtil.parseMsgTag(mData.getMasstext());
        CharSequence text1 = ConvMsgUtil.parseMsgFace(mActivity, text, 0, 2,
                EmojiRes.SMALL_EMOJI_IDS, mActivity.getResources()
                        .getStringArray(R.array.image_face_arr));

        SpannableString spannableString = new SpannableString(text1);
        MmsNoLineClickSpan mmsNoLineClickSpan = new MmsNoLineClickSpan(spannableString);
        mTvtemplateSendText.setText(spannableString);

        // The emptiness check comes before equals so a null state cannot throw. An empty state and
        // any state other than "Submitted" both show the sent time without the clock icon.
        if (TextUtils.isEmpty(mData.getState())) {
            mIvTime.setVisibility(View.GONE);
            String time = mData.getTime();
            mTvTextTime.setText(mActivity.getString(R.string.STRID_000_076) + " " + time);//于
        } else {
            // Only "Submitted" shows the clock icon and the schedule time.
            if (mData.getState().equals("Submitted")) {
                mIvTime.setVisibility(View.VISIBLE);
                String scheduleTime = mData.getScheduleTime();
                mTvTextTime.setText(mActivity.getString(R.string.STRID_081_062) + " " + scheduleTime);//已定时
            } else {
                mIvTime.setVisibility(View.GONE);
                String time = mData.getTime();
                mTvTextTime.setText(mActivity.getString(R.string.STRID_000_076) + " " + time);//于
            }
        }
        // Both the forward button and the message body send taps to onClick below.
        mTvtemplateNextSend.setOnClickListener(this);
        mTvtemplateSendText.setOnClickListener(this);
        // Recomputed on each refresh, since the recipient lists are rebuilt from mData every time.
        name();
    }

    /**
     * Looks up all views of the shared row layout and shows only the text group. It then sets the
     * check icon's visibility by position and its image and flagItem from whether l contains
     * mData's broad id.
     */
    @Override
    public void initView(final int pos, int isVisible, List<String> l) {
        mTvtemplatePeople = (TextView) convertView.findViewById(R.id.tv_template_people);
        mTvtemplatePeopleName = (TextView) convertView.findViewById(R.id.tv_template_people_name);
        mIvMassCheck = (ImageView) convertView.findViewById(R.id.iv_mass_check);
        mRLtemplateMsg = (RelativeLayout) convertView.findViewById(R.id.rl_robot_template_msg);

        //文本
        mTvtemplateSendText = (TextView) convertView.findViewById(R.id.tv_template_send_text);
        mTvtemplateNextSend = (TextView) convertView.findViewById(R.id.tv_template_next_send);
        mViewText = (View) convertView.findViewById(R.id.view_text);
        mTvTextTime = (TextView) convertView.findViewById(R.id.tv_text_time);
        mIvTime = (ImageView) convertView.findViewById(R.id.iv_time);
        mIvbg = (ImageView) convertView.findViewById(R.id.iv_text_bg);

        //图片
        mIvtemplateSendImage = (ImageView) convertView.findViewById(R.id.iv_template_send_image);
        mTvtemplateNextSendIv = (TextView) convertView.findViewById(R.id.tv_template_next_send_iv);
        ImageView mIvbgIV = (ImageView) convertView.findViewById(R.id.iv_image_bg);
        mViewImage = (View) convertView.findViewById(R.id.view_image);
        mTvImageTime = (TextView) convertView.findViewById(R.id.tv_image_time);
        mIvImageTime = (ImageView) convertView.findViewById(R.id.iv_image_time);

        //贴图
        mIvtemplateSendSticket = (ImageView) convertView.findViewById(R.id.iv_template_send_sticket);
        mTvtemplateNextSendSticket = (TextView) convertView.findViewById(R.id.tv_template_next_send_sticket);
        ImageView mIvSticketBg = (ImageView) convertView.findViewById(R.id.iv_sticket_bg);
        mViewSticket = (View) convertView.findViewById(R.id.view_sticket);
        mTvSticketTime = (TextView) convertView.findViewById(R.id.tv_sticket_time);
        mIvTicketTime = (ImageView) convertView.findViewById(R.id.iv_sticket_time);

        //audio
        mRlAudio = (RelativeLayout) convertView.findViewById(R.id.rl_audio);
        mIvtemplateSendAudio = (ImageView) convertView.findViewById(R.id.iv_template_send_audio);
        mTvAudioTime = (TextView) convertView.findViewById(R.id.tv_audio_time);
        mTvtemplateNextSendAudio = (TextView) convertView.findViewById(R.id.tv_template_next_send_audio);
        ImageView mIvbgAudio = (ImageView) convertView.findViewById(R.id.iv_audio_next_bg);
        mViewAudio = (View) convertView.findViewById(R.id.view_audio);
        mTvAudioTimeTime = (TextView) convertView.findViewById(R.id.tv_audio_time_time);
        mIvAudioTime = (ImageView) convertView.findViewById(R.id.iv_audio_time);

        //文本
        mTvtemplateSendText.setVisibility(View.VISIBLE);
        mTvtemplateNextSend.setVisibility(View.VISIBLE);
        mViewText.setVisibility(View.VISIBLE);
        mTvTextTime.setVisibility(View.VISIBLE);
        mIvTime.setVisibility(View.VISIBLE);


        //图片
        mIvtemplateSendImage.setVisibility(View.GONE);
        mTvtemplateNextSendIv.setVisibility(View.GONE);
        mIvbgIV.setVisibility(View.GONE);
        mViewImage.setVisibility(View.GONE);
        mTvImageTime.setVisibility(View.GONE);
        mIvImageTime.setVisibility(View.GONE);

        //贴图
        mIvtemplateSendSticket.setVisibility(View.GONE);
        mTvtemplateNextSendSticket.setVisibility(View.GONE);
        mIvSticketBg.setVisibility(View.GONE);
        mViewSticket.setVisibility(View.GONE);
        mTvSticketTime.setVisibility(View.GONE);
        mIvTicketTime.setVisibility(View.GONE);


        //audio
        mRlAudio.setVisibility(View.GONE);
        mTvtemplateNextSendAudio.setVisibility(View.GONE);
        mIvbgAudio.setVisibility(View.GONE);
        mViewAudio.setVisibility(View.GONE);
        mTvAudioTimeTime.setVisibility(View.GONE);
        mIvAudioTime.setVisibility(View.GONE);
        // Row 0 never shows a check icon.
        if (pos == 0) {
            mIvMassCheck.setVisibility(View.GONE);
            flagItem = 1;

        } else {
            mIvMassCheck.setVisibility(View.VISIBLE);
            flagItem = 0;
        }
        mIvMassCheck.setImageResource(R.drawable.album_btn_check_n);
        if (isVisible == 1) {
            mIvMassCheck.setImageResource(R.drawable.album_btn_check_p);
            flagItem = 1;

        }
        //判断是否选中
        if (l.contains(mData.getBroadId())) {
            mIvMassCheck.setImageResource(R.drawable.album_btn_check_p);
            flagItem = 1;
        } else {
            mIvMassCheck.setImageResource(R.drawable.album_btn_check_n);
            flagItem = 0;
        }


    }

    /**
     * Installs a listener only when one is given. The captured position goes to the adapter first,
     * then the icon and flagItem flip. Example: 0 becomes 1 and shows the checked icon.
     */
    @Override
    public void click(final MassReceiptAdapterRecycleView.OnItemClickLitener mOnItemClickLitener, int pos) {
        if (mOnItemClickLitener != null) {
            final int position = pos;
            mIvMassCheck.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mOnItemClickLitener.onItemClick(v, position);
                    if (flagItem == 0) {
                        mIvMassCheck.setImageResource(R.drawable.album_btn_check_p);
                        flagItem = 1;
                    } else {
                        mIvMassCheck.setImageResource(R.drawable.album_btn_check_n);
                        flagItem = 0;
                    }
                }
            });
        }
    }

    /**
     * A tap on the message text also arrives here but matches no case, so only the forward button
     * does anything.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.tv_template_next_send:
                startActivity();
                break;
            default:
                break;
        }
    }

    /**
     * Rebuilds the recipient lists in the same way name() does, then starts MassActivity with the
     * joined names, the joined ids, the token count as a string and mData's mass type.
     */
    private void startActivity() {
        String ids = mData.getIdList();
        // getIdList must not be null; an empty string still gives one empty token.
        String[] mList = ids.split(",");
        List<String> list = new ArrayList<>(Arrays.asList(mList));
        mReciveContactNames.clear();
        mReciveFriendIDList.clear();
        for (int i = 0; i < list.size(); i++) {
            String id = list.get(i);
            // type 7: group id
            if (Util.getIDType(id) == 7) {
                Group group = GroupManager.getInstance().getCurrentGroups().get(id);
                if (group != null) {
                    String groupName = group.getGroupName();
                    mReciveContactNames.add(groupName);
                    mReciveFriendIDList.add(id);
                }
            } else {
                String nickName = Util.getNameOrAlias(list.get(i), Util.getCurrentProfileId());
                mReciveContactNames.add(nickName);
                mReciveFriendIDList.add(id);
            }
        }
        int size = 0;
        Intent intent = new Intent(Freepp.context, MassActivity.class);
        // name_number uses the raw token count, so with one unloaded group in "g,u" it is "2"
        // while only one name is passed. When the split gives no tokens, no activity is started.
        if (list != null && list.size() != 0) {
            size = list.size();
            String profileIds = ConvMsgUtil.joinProfileIds(mReciveContactNames);
            String freeppids = ConvMsgUtil.joinProfileIds(mReciveFriendIDList);
            intent.putExtra("selected_user_names", profileIds);
            intent.putExtra("selected_user_freeppids", freeppids);
            intent.putExtra("name_number", size + "");
            intent.putExtra("mass_type", mData.getMasstype());
            mActivity.startActivity(intent);
        }
    }

    /**
     * Sets the count view from the number of comma-separated tokens, then rebuilds the shared
     * recipient lists and shows the joined names.
     */
    private void name() {
        String ids = mData.getIdList();
        String[] mList = ids.split(",");
        List<String> list = new ArrayList<>(Arrays.asList(mList));
        //人数
        String numPeople_s = String.format(Locale.US, mActivity.getString(R.string.STRID_001_016), list.size());
        mTvtemplatePeople.setText(numPeople_s);
        // The lists are fields reused across binds and shared with startActivity, so they are
        // emptied before refilling.
        mReciveContactNames.clear();
        mReciveFriendIDList.clear();
        for (int i = 0; i < list.size(); i++) {
            String id = list.get(i);
            // type 7: group id
            if (Util.getIDType(id) == 7) {
                Group group = GroupManager.getInstance().getCurrentGroups().get(id);
                if (group != null) {
                    String groupName = group.getGroupName();
                    mReciveContactNames.add(groupName);
                    mReciveFriendIDList.add(id);
                }
            } else {
                String nickName = Util.getNameOrAlias(list.get(i), Util.getCurrentProfileId());
                mReciveContactNames.add(nickName);
                mReciveFriendIDList.add(id);
            }
        }
        String names = ConvMsgUtil.joinProfileIds(mReciveContactNames);
        mTvtemplatePeopleName.setText(names);
    }

}
