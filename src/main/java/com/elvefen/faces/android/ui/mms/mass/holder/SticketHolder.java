/*
 * Binds one row of a mass-message list that shows a sticker image, using the inherited mData
 * record, mActivity and convertView. initView must run first, with mData already set: it looks up
 * every view of the shared row layout, shows only the sticker group and sets the check icon from
 * the selection list. refreshView then loads the sticker file, writes the scheduled or sent time,
 * attaches click handlers and fills the recipient count and names. name() and startActivity() both
 * refill the same two recipient lists from mData's comma-separated id list. The forward button
 * uses those lists to open MassActivity.
 */
package com.elvefen.faces.android.ui.mms.mass.holder;

import android.content.Intent;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elvefen.faces.android.R;
import com.elvefen.faces.android.entity.nim.Group;
import com.elvefen.faces.android.manager.nim.GroupManager;
import com.elvefen.faces.android.system.Freepp;
import com.elvefen.faces.android.ui.mms.mass.MassActivity;
import com.elvefen.faces.android.ui.mms.mass.MassReceiptAdapterRecycleView;
import com.elvefen.faces.android.ui.mms.mass.dao.MassDaobean;
import com.elvefen.faces.android.utility.ThemeUtils;
import com.elvefen.faces.android.utility.Util;
import com.elvefen.faces.android.utility.nim.ConvMsgUtil;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class SticketHolder extends ReyBaseHolder<MassDaobean> implements View.OnClickListener {
    private String TAG = SticketHolder.class.getSimpleName();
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
    /**
     * Background behind the sticker; refreshView tints it with the theme color on every bind.
     */
    private ImageView mIvSticketBg;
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
     * Mirrors the check icon: 1 while it shows album_btn_check_p, 0 while it shows
     * album_btn_check_n. initView sets it and the click() listener flips it.
     */
    int flagItem = 0;

    public SticketHolder(View itemView) {
        super(itemView);
    }

    /**
     * Reads fields that initView assigns, so calling it before initView throws a
     * NullPointerException on the first view access.
     */
    @Override
    public void refreshView(int pos) {
        mIvSticketBg.setColorFilter(ThemeUtils.getColorByIndex());
        // With a null or empty path nothing is loaded, and the ImageView keeps whatever drawable
        // it already had.
        if (!TextUtils.isEmpty(mData.getMasspath())) {
            String pathurl = mData.getMasspath();
            // RGB_565 decodes at 2 bytes per pixel instead of the 4 of ARGB_8888 and drops alpha.
            // If the file cannot be loaded, the error drawable is shown instead.
            Picasso.with(Freepp.context)
                    .load(new File(pathurl))
                    .config(Bitmap.Config.RGB_565)
                    .error(R.drawable.gallery_image_error)
                    .into(mIvtemplateSendSticket);

        }
        // The constant is on the left so a null state falls to the else branch instead of
        // throwing. Only "Submitted" shows the clock icon and the schedule time; every other state
        // shows the sent time.
        if ("Submitted".equals(mData.getState())) {
            mIvTicketTime.setVisibility(View.VISIBLE);
            String scheduleTime = mData.getScheduleTime();
            mTvSticketTime.setText(mActivity.getString(R.string.STRID_081_062) + " " + scheduleTime);//已定时
        } else {
            mIvTicketTime.setVisibility(View.GONE);
            String time = mData.getTime();
            mTvSticketTime.setText(mActivity.getString(R.string.STRID_000_076) + " " + time);//于
        }
        // A View keeps only one click listener, so this replaces the one click() puts on the check
        // icon, and the reverse is also true. Whichever of refreshView or click runs later decides
        // what a tap on the check icon does.
        mTvtemplateNextSendSticket.setOnClickListener(this);
        mIvMassCheck.setOnClickListener(this);
        // Runs on every refresh because the recipient lists are cleared and rebuilt from mData
        // each time.
        name();
    }

    /**
     * Finds all views of the shared row layout and hides those of the text, image and audio kinds.
     * It then sets the check icon's visibility by position and its image and flagItem from whether
     * l contains mData's broad id.
     */
    @Override
    public void initView(final int pos, int isVisible, List<String> l) {
        mTvtemplatePeople = (TextView) convertView.findViewById(R.id.tv_template_people);
        mTvtemplatePeopleName = (TextView) convertView.findViewById(R.id.tv_template_people_name);
        mIvMassCheck = (ImageView) convertView.findViewById(R.id.iv_mass_check);
        //文本
        mTvtemplateSendText = (TextView) convertView.findViewById(R.id.tv_template_send_text);
        mTvtemplateNextSend = (TextView) convertView.findViewById(R.id.tv_template_next_send);
        mIvbg = (ImageView) convertView.findViewById(R.id.iv_text_bg);
        mViewText = (View) convertView.findViewById(R.id.view_text);
        mTvTextTime = (TextView) convertView.findViewById(R.id.tv_text_time);
        mIvTime = (ImageView) convertView.findViewById(R.id.iv_time);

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
        mIvSticketBg = (ImageView) convertView.findViewById(R.id.iv_sticket_bg);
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
        mTvtemplateSendText.setVisibility(View.GONE);
        mTvtemplateNextSend.setVisibility(View.GONE);
        mIvbg.setVisibility(View.GONE);
        mViewText.setVisibility(View.GONE);
        mTvTextTime.setVisibility(View.GONE);
        mIvTime.setVisibility(View.GONE);

        //图片
        mIvtemplateSendImage.setVisibility(View.GONE);
        mTvtemplateNextSendIv.setVisibility(View.GONE);
        mIvbgIV.setVisibility(View.GONE);
        mViewImage.setVisibility(View.GONE);
        mTvImageTime.setVisibility(View.GONE);
        mIvImageTime.setVisibility(View.GONE);

        //贴图
        mIvtemplateSendSticket.setVisibility(View.VISIBLE);
        mTvtemplateNextSendSticket.setVisibility(View.VISIBLE);
        mIvSticketBg.setVisibility(View.VISIBLE);
        mViewSticket.setVisibility(View.VISIBLE);
        mTvSticketTime.setVisibility(View.VISIBLE);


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
     * Does nothing when the listener is null. Otherwise the captured position is sent to the
     * adapter's listener first, and then the icon and flagItem are flipped locally.
     */
    @Override
    public void click(final MassReceiptAdapterRecycleView.OnItemClickLitener mOnItemClickLitener, int pos) {
        if (mOnItemClickLitener != null) {
            final int position = pos;
            mIvMassCheck.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mOnItemClickLitener.onItemClick(v, position);
                    // Example: flagItem 0 becomes 1 with the checked icon, and a second tap brings
                    // back 0 with the unchecked icon.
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
     * Fills the count and name views from the id list, also refilling the two recipient lists that
     * startActivity uses.
     */
    private void name() {
        String ids = mData.getIdList();
        // getIdList must not be null. An empty string splits into one empty token, so the count
        // then reads 1.
        String[] mList = ids.split(",");
        List<String> list = new ArrayList<>(Arrays.asList(mList));
        //人数
        String numPeople_s = String.format(Locale.US, mActivity.getString(R.string.STRID_001_016), list.size());
        mTvtemplatePeople.setText(numPeople_s);
        // Both lists are fields reused across binds, so they are emptied first. Entries are always
        // added to both together, which keeps names and ids at the same index.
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
                // Other ids are resolved to a name or alias relative to the current profile and
                // always added.
                String nickName = Util.getNameOrAlias(list.get(i), Util.getCurrentProfileId());
                mReciveContactNames.add(nickName);
                mReciveFriendIDList.add(id);
            }
        }
        String names = ConvMsgUtil.joinProfileIds(mReciveContactNames);
        mTvtemplatePeopleName.setText(names);
    }

    /**
     * Tapping the check icon here sets the checked image but leaves flagItem unchanged. The
     * forward button opens MassActivity.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.iv_mass_check:
                mIvMassCheck.setImageResource(R.drawable.album_btn_check_p);
                break;
            case R.id.tv_template_next_send_sticket:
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
        // name_number comes from the token count, which includes skipped groups, so it can exceed
        // the number of entries in selected_user_names. When the split yields no tokens (for
        // example ","), no activity starts.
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

}
