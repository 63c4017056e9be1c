/*
 * Shows one video entry of the mass-message list: a thumbnail, its scheduled or sent time, how
 * many recipients it has and their names, and a check mark for selecting it. initView looks up the
 * row's views, hides the text, sticker and audio parts and shows the image part with a play
 * overlay. refreshView then fills that part from mData, sets the click listeners and builds the
 * recipient line through name(). click() puts a toggling listener on the check mark. A tap on the
 * thumbnail opens the video player, and a tap on the resend label opens the mass-send screen with
 * the same recipients.
 */
package com.elvefen.faces.android.ui.mms.mass.holder;

import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.widget.FrameLayout;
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
import com.elvefen.faces.android.ui.moments.MomentVideoPlayerActivity;
import com.elvefen.faces.android.utility.ThemeUtils;
import com.elvefen.faces.android.utility.Util;
import com.elvefen.faces.android.utility.nim.ConvMsgUtil;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * initView must run before refreshView, because refreshView uses views that initView looks up. The
 * recipient lists are rebuilt from mData's comma-separated ID list both when the row is drawn and
 * when the resend label is tapped.
 */
public class VideoHolder extends ReyBaseHolder<MassDaobean> implements View.OnClickListener {
    /**
     * Only ever assigned here.
     */
    private String TAG = VideoHolder.class.getSimpleName();
    private ImageView mIvMassCheck;
    TextView mTvtemplatePeople;
    TextView mTvtemplatePeopleName;
    TextView mTvtemplateSendText;
    TextView mTvtemplateNextSend;
    private ImageView mIvbg;
    private View mViewText;
    private TextView mTvTextTime;
    private ImageView mIvTime;

    ImageView mIvtemplateSendImage;
    ImageView mIvtemplateSendSticket;
    ImageView mIvtemplateSendVideoPlay;
    FrameLayout mflImage;
    private TextView mTvImageTime;
    private ImageView mIvImageTime;
    private View mViewImage;
    private ImageView mIvImageBg;
    RelativeLayout mRLtemplateMsg;

    TextView mTvtemplateNextSendAudio;
    private TextView mTvAudioTimeTime;
    private ImageView mIvAudioTime;
    private View mViewAudio;
    TextView mTvAudioTime;
    ImageView mIvtemplateSendAudio;
    RelativeLayout mRlAudio;
    TextView mTvtemplateNextSendSticket;
    TextView mTvtemplateNextSendIv;
    private View mViewSticket;
    private TextView mTvSticketTime;
    private ImageView mIvTicketTime;

    /**
     * Both paths are captured in refreshView and read later by showFullSizeVideo, so they hold the
     * values from the last binding.
     */
    private String imagePath;
    private String videoPath;
    /**
     * Kept index-aligned with mReciveFriendIDList: entry i of each comes from the same recipient
     * ID, and a group that can't be found adds to neither list.
     */
    private List<String> mReciveContactNames = new ArrayList<>();
    private List<String> mReciveFriendIDList = new ArrayList<>();
    /**
     * 1 while the check mark shows the checked image, 0 while it shows the unchecked one; the
     * listener in click() reads it to decide which way to flip.
     */
    int flagItem = 0;

    public VideoHolder(View itemView) {
        super(itemView);
    }

    @Override
    public void refreshView(int position) {
        // Tints the thumbnail background with the current theme color on every bind.
        mIvImageBg.setColorFilter(ThemeUtils.getColorByIndex());
        imagePath = mData.getMasstext();
        videoPath = mData.getMasspath();

        if (!TextUtils.isEmpty(imagePath)) {
            if (imagePath.contains("http")) {
                Picasso.with(Freepp.context).load(imagePath)
                        .placeholder(R.drawable.message_detail_ico_picture)
                        .error(R.drawable.message_detail_ico_picture)
                        .into(mIvtemplateSendImage);
            } else {
                Picasso.with(Freepp.context).load(new File(imagePath))
                        .placeholder(R.drawable.message_detail_ico_picture)
                        .error(R.drawable.message_detail_ico_picture)
                        .into(mIvtemplateSendImage);
            }
        }
        // getState() must not be null, because equals is called on it. "Submitted" shows the clock
        // icon with the scheduled time. Every other state hides the icon and shows getTime().
        if (mData.getState().equals("Submitted")) {
            mIvImageTime.setVisibility(View.VISIBLE);
            String scheduleTime = mData.getScheduleTime();
            mTvImageTime.setText(mActivity.getString(R.string.STRID_081_062) + " " + scheduleTime);
        } else {
            mIvImageTime.setVisibility(View.GONE);
            String time = mData.getTime();
            mTvImageTime.setText(mActivity.getString(R.string.STRID_000_076) + " " + time);
        }

        mTvtemplateNextSendIv.setOnClickListener(this);
        mIvtemplateSendImage.setOnClickListener(this);
        // The check mark gets this holder as its listener, but onClick has no case for its id.
        // click() therefore has to run after this method for the toggle to stay in place.
        mIvMassCheck.setOnClickListener(this);
        name();
    }

    @Override
    public void initView(int position, int checkState, List<String> selectedBroadIds) {
        mTvtemplatePeople = convertView.findViewById(R.id.tv_template_people);
        mTvtemplatePeopleName = convertView.findViewById(R.id.tv_template_people_name);
        mIvMassCheck = convertView.findViewById(R.id.iv_mass_check);
        mTvtemplateSendText = convertView.findViewById(R.id.tv_template_send_text);
        mTvtemplateNextSend = convertView.findViewById(R.id.tv_template_next_send);
        mIvbg = convertView.findViewById(R.id.iv_text_bg);
        mViewText = convertView.findViewById(R.id.view_text);
        mTvTextTime = convertView.findViewById(R.id.tv_text_time);
        mIvTime = convertView.findViewById(R.id.iv_time);
        mIvtemplateSendImage = convertView.findViewById(R.id.iv_template_send_image);
        mIvtemplateSendVideoPlay = convertView.findViewById(R.id.iv_template_send_video_play);
        mflImage = convertView.findViewById(R.id.fl_template_send_image);
        mTvtemplateNextSendIv = convertView.findViewById(R.id.tv_template_next_send_iv);
        mIvImageBg = convertView.findViewById(R.id.iv_image_bg);
        mViewImage = convertView.findViewById(R.id.view_image);
        mTvImageTime = convertView.findViewById(R.id.tv_image_time);
        mIvImageTime = convertView.findViewById(R.id.iv_image_time);
        mIvtemplateSendSticket = convertView.findViewById(R.id.iv_template_send_sticket);
        mTvtemplateNextSendSticket = convertView.findViewById(R.id.tv_template_next_send_sticket);
        ImageView mIvTakeBg = convertView.findViewById(R.id.iv_sticket_bg);
        mViewSticket = convertView.findViewById(R.id.view_sticket);
        mTvSticketTime = convertView.findViewById(R.id.tv_sticket_time);
        mIvTicketTime = convertView.findViewById(R.id.iv_sticket_time);
        mRlAudio = convertView.findViewById(R.id.rl_audio);
        mIvtemplateSendAudio = convertView.findViewById(R.id.iv_template_send_audio);
        mTvAudioTime = convertView.findViewById(R.id.tv_audio_time);
        mTvtemplateNextSendAudio = convertView.findViewById(R.id.tv_template_next_send_audio);
        ImageView mIvAudioNextBg = convertView.findViewById(R.id.iv_audio_next_bg);
        mViewAudio = convertView.findViewById(R.id.view_audio);
        mTvAudioTimeTime = convertView.findViewById(R.id.tv_audio_time_time);
        mIvAudioTime = convertView.findViewById(R.id.iv_audio_time);

        // Hides every view of the text, sticker and audio layouts so that only the image layout of
        // the shared row stays visible.
        mTvtemplateSendText.setVisibility(View.GONE);
        mTvtemplateNextSend.setVisibility(View.GONE);
        mIvbg.setVisibility(View.GONE);
        mViewText.setVisibility(View.GONE);
        mTvTextTime.setVisibility(View.GONE);
        mIvTime.setVisibility(View.GONE);

        mIvtemplateSendImage.setVisibility(View.VISIBLE);
        mTvtemplateNextSendIv.setVisibility(View.VISIBLE);
        mIvImageBg.setVisibility(View.VISIBLE);
        mViewImage.setVisibility(View.VISIBLE);
        mTvImageTime.setVisibility(View.VISIBLE);

        mIvtemplateSendSticket.setVisibility(View.GONE);
        mTvtemplateNextSendSticket.setVisibility(View.GONE);
        mIvTakeBg.setVisibility(View.GONE);
        mViewSticket.setVisibility(View.GONE);
        mTvSticketTime.setVisibility(View.GONE);
        mIvTicketTime.setVisibility(View.GONE);

        mRlAudio.setVisibility(View.GONE);
        mTvtemplateNextSendAudio.setVisibility(View.GONE);
        mIvAudioNextBg.setVisibility(View.GONE);
        mViewAudio.setVisibility(View.GONE);
        mTvAudioTimeTime.setVisibility(View.GONE);
        mIvAudioTime.setVisibility(View.GONE);

        // The first row hides its check mark. The flagItem set here and by checkState is
        // overwritten by the selectedBroadIds branch below, which always sets both the image and
        // the flag.
        if (position == 0) {
            mIvMassCheck.setVisibility(View.GONE);
            flagItem = 1;
        } else {
            mIvMassCheck.setVisibility(View.VISIBLE);
            flagItem = 0;
        }
        mIvMassCheck.setImageResource(R.drawable.album_btn_check_n);

        if (checkState == 1) {
            mIvMassCheck.setImageResource(R.drawable.album_btn_check_p);
            flagItem = 1;
        }
        // The final check state depends only on whether this entry's broad ID is in
        // selectedBroadIds, e.g. a listed ID gives the checked image and flagItem 1.
        if (selectedBroadIds.contains(mData.getBroadId())) {
            mIvMassCheck.setImageResource(R.drawable.album_btn_check_p);
            flagItem = 1;
        } else {
            mIvMassCheck.setImageResource(R.drawable.album_btn_check_n);
            flagItem = 0;
        }
        mflImage.setVisibility(View.VISIBLE);
        mIvtemplateSendVideoPlay.setVisibility(View.VISIBLE);
    }

    @Override
    public void click(final MassReceiptAdapterRecycleView.OnItemClickLitener mOnItemClickLitener, final int position) {
        if (mOnItemClickLitener != null) {
            mIvMassCheck.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The adapter callback runs first, and then the image and flagItem flip
                    // together so they stay in step.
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

    private void name() {
        // getIdList() must not be null. "a,b,c" splits into three IDs, and "" gives one empty ID,
        // so the count reads 1.
        String idList = mData.getIdList();
        String[] split = idList.split(",");
        List<String> list = new ArrayList<>(Arrays.asList(split));

        // Locale.US keeps the formatted count in ASCII digits. The count is the number of split
        // IDs, including groups that are later skipped, so it can be larger than the number of
        // names shown.
        String format = String.format(Locale.US, mActivity.getString(R.string.STRID_001_016), list.size());
        mTvtemplatePeople.setText(format);
        // Both lists are cleared first because they are fields reused across binds and clicks;
        // without this, names would pile up on each refresh.
        mReciveContactNames.clear();
        mReciveFriendIDList.clear();

        for (int i = 0; i < list.size(); i++) {
            String s1 = list.get(i);
            // ID type 7 denotes a group
            if (Util.getIDType(s1) == 7) {
                // A group ID is looked up among the current groups. If it isn't found, it is left
                // out of both lists.
                Group group = (Group) GroupManager.getInstance().getCurrentGroups().get(s1);
                if (group != null) {
                    String groupName = group.getGroupName();
                    mReciveContactNames.add(groupName);
                    mReciveFriendIDList.add(s1);
                }
            } else {
                // Any ID that is not a group is resolved to a display name relative to the current
                // profile and is always added.
                String nameOrAlias = Util.getNameOrAlias(list.get(i), Util.getCurrentProfileId());
                mReciveContactNames.add(nameOrAlias);
                mReciveFriendIDList.add(s1);
            }
        }
        String stringBuilder = ConvMsgUtil.joinProfileIds(mReciveContactNames);
        mTvtemplatePeopleName.setText(stringBuilder);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_template_next_send_iv:
                startActivity();
                break;
            case R.id.iv_template_send_image:
                showFullSizeVideo();
                break;
        }
    }

    private void startActivity() {
        // Rebuilds the same aligned name and ID lists as name(), so the screen that opens gets the
        // current group names.
        String idList = mData.getIdList();
        String[] split = idList.split(",");
        List<String> list = new ArrayList<>(Arrays.asList(split));
        mReciveContactNames.clear();
        mReciveFriendIDList.clear();

        for (int i = 0; i < list.size(); i++) {
            String s = list.get(i);
            // ID type 7 denotes a group
            if (Util.getIDType(s) == 7) {
                Group group = (Group) GroupManager.getInstance().getCurrentGroups().get(s);
                if (group != null) {
                    String groupName = group.getGroupName();
                    mReciveContactNames.add(groupName);
                    mReciveFriendIDList.add(s);
                }
            } else {
                String nameOrAlias = Util.getNameOrAlias(list.get(i), Util.getCurrentProfileId());
                mReciveContactNames.add(nameOrAlias);
                mReciveFriendIDList.add(s);
            }
        }
        Intent intent = new Intent(Freepp.context, MassActivity.class);
        // split drops trailing empty strings, so an ID list made only of commas, such as ",,",
        // gives size 0 and nothing is started. An empty ID list still gives size 1.
        if (list.size() != 0) {
            int size = list.size();
            String stringBuilder = ConvMsgUtil.joinProfileIds(mReciveContactNames);
            String idBuilder = ConvMsgUtil.joinProfileIds(mReciveFriendIDList);
            intent.putExtra("selected_user_names", stringBuilder);
            intent.putExtra("selected_user_freeppids", idBuilder);
            // name_number carries the raw ID count, which can differ from the number of names
            // passed when groups are missing.
            intent.putExtra("name_number", "" + size);
            intent.putExtra("mass_type", mData.getMasstype());

            mActivity.startActivity(intent);
        }
    }

    private void showFullSizeVideo() {
        String videoPath = this.videoPath;
        // Returns quietly when the entry has no video path. The thumbnail path, local file or URL,
        // goes along as the first-frame image.
        if (TextUtils.isEmpty(videoPath)) return;
        Intent intent = new Intent(mActivity, MomentVideoPlayerActivity.class);
        intent.putExtra("video_filePath", videoPath);
        intent.putExtra("videoFirstFramePhoto", imagePath);
        mActivity.startActivity(intent);
    }
}
