/*
 * Binds one mass-message record that carries an image to a list row. The layout also holds text,
 * sticker and audio sections, which are hidden; the image section is shown and filled from a URL
 * or a local file. The base setData calls initView, which looks up the views and sets the check
 * mark from the selection arguments. refreshView then fills in the image, the time line, and the
 * recipient count and names. Tapping the image opens it full screen, and tapping the resend label
 * opens the compose screen with the same recipients. Both refreshView and click set a listener on
 * the check mark, so the one that runs last is the one that stays.
 */
package com.elvefen.faces.android.ui.mms.mass.holder;

import android.content.Intent;
import android.os.Bundle;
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
import com.elvefen.faces.android.ui.mms.mass.MassImageActivity;
import com.elvefen.faces.android.ui.mms.mass.MassReceiptAdapterRecycleView;
import com.elvefen.faces.android.ui.mms.mass.dao.MassDaobean;
import com.elvefen.faces.android.utility.Print;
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
 * The text, sticker and audio views are looked up only so they can be hidden. Only the
 * image-section views and the recipient views carry row content.
 */
public class ImageHolder extends ReyBaseHolder<MassDaobean> implements View.OnClickListener {
    private ImageView mIvbg;
    private View mViewText;
    private TextView mTvTextTime;
    private ImageView mIvTime;
    private ImageView mIvImageBg;
    private View mViewImage;
    private TextView mTvImageTime;
    private ImageView mIvImageTime;
    private View mViewSticket;
    private TextView mTvSticketTime;
    private ImageView mIvTicketTime;
    private View mViewAudio;
    private TextView mTvAudioTimeTime;
    private ImageView mIvAudioTime;
    /**
     * This is the log tag used when the full-screen viewer is launched.
     */
    private String TAG = ImageHolder.class.getSimpleName();

    TextView mTvtemplatePeople;
    ImageView mIvtemplateSendAudio;
    TextView mTvtemplatePeopleName;
    TextView mTvtemplateSendText;
    TextView mTvtemplateNextSend;
    ImageView mIvtemplateSendImage;
    TextView mTvtemplateNextSendIv;
    FrameLayout mflImage;
    ImageView mIvtemplateSendSticket;
    TextView mTvtemplateNextSendSticket;
    RelativeLayout mRLtemplateMsg;
    TextView mTvAudioTime;
    RelativeLayout mRlAudio;
    TextView mTvtemplateNextSendAudio;

    /**
     * This list runs in parallel with mReciveFriendIDList: the name at index i belongs to the id
     * at index i. Both lists are cleared and rebuilt on every call to name() or startActivity().
     */
    private List<String> mReciveContactNames = new ArrayList<String>();
    private List<String> mReciveFriendIDList = new ArrayList<>();
    private ImageView mIvMassCheck;
    /**
     * A value of 1 means the check mark shows the checked drawable, and 0 means unchecked.
     * initView sets it from the selection list, and the click listener flips it.
     */
    int flagItem = 0;

    public ImageHolder(View itemView) {
        super(itemView);
    }

    @Override
    public void refreshView(final int i) {
        // Tints the image background with the current theme color on every bind.
        mIvImageBg.setColorFilter(ThemeUtils.getColorByIndex());
        if (!TextUtils.isEmpty(mData.getMasspath())) {
            // A path that contains "http" anywhere is loaded as a URL; any other path is loaded as
            // a local file. Both loads show the picture icon while loading and on error.
            if (mData.getMasspath().contains("http")){
                Picasso.with(Freepp.context).load(mData.getMasspath()).placeholder(R.drawable.message_detail_ico_picture).error(R.drawable.message_detail_ico_picture).into(mIvtemplateSendImage);
            }else {
                Picasso.with(Freepp.context).load(new File(mData.getMasspath())).placeholder(R.drawable.message_detail_ico_picture).error(R.drawable.message_detail_ico_picture).into(mIvtemplateSendImage);
            }
        }
        // A "Submitted" state means the message is scheduled, so the clock icon and the schedule
        // time are shown. Every other state hides the icon and shows the plain time.
        if (mData.getState().equals("Submitted")){
            mIvImageTime.setVisibility(View.VISIBLE);
            String scheduleTime = mData.getScheduleTime();
            mTvImageTime.setText(mActivity.getString(R.string.STRID_081_062)+" "+scheduleTime);
        }else {
            mIvImageTime.setVisibility(View.GONE);
            String time = mData.getTime();
            mTvImageTime.setText(mActivity.getString(R.string.STRID_000_076)+" "+time);
        }

        // These clicks route to onClick. The check mark has no case there, so its listener does
        // nothing until click() replaces it.
        mTvtemplateNextSendIv.setOnClickListener(this);
        mIvtemplateSendImage.setOnClickListener(this);
        mIvMassCheck.setOnClickListener(this);

        // Rebuilds the recipient lists and labels for the current mData. The views must already
        // have been found by initView.
        name();

    }

    @Override
    public void initView(int flag, int allFlag, List<String> mSelectedAllIds) {
        // convertView is the row view stored by the base constructor. Each lookup assumes the row
        // layout contains all of these ids.
        mTvtemplatePeople = (TextView) convertView.findViewById(R.id.tv_template_people);
        mTvtemplatePeopleName = (TextView) convertView.findViewById(R.id.tv_template_people_name);
        mIvMassCheck = (ImageView) convertView.findViewById(R.id.iv_mass_check);

        mTvtemplateSendText = (TextView) convertView.findViewById(R.id.tv_template_send_text);
        mTvtemplateNextSend = (TextView) convertView.findViewById(R.id.tv_template_next_send);
        mIvbg = (ImageView) convertView.findViewById(R.id.iv_text_bg);
        mViewText = convertView.findViewById(R.id.view_text);
        mTvTextTime = (TextView) convertView.findViewById(R.id.tv_text_time);
        mIvTime = (ImageView) convertView.findViewById(R.id.iv_time);

        mIvtemplateSendImage = (ImageView) convertView.findViewById(R.id.iv_template_send_image);
        mTvtemplateNextSendIv = (TextView) convertView.findViewById(R.id.tv_template_next_send_iv);
        mIvImageBg = (ImageView) convertView.findViewById(R.id.iv_image_bg);
        mViewImage = convertView.findViewById(R.id.view_image);
        mTvImageTime = (TextView) convertView.findViewById(R.id.tv_image_time);
        mIvImageTime = (ImageView) convertView.findViewById(R.id.iv_image_time);
        mIvtemplateSendSticket = (ImageView) convertView.findViewById(R.id.iv_template_send_sticket);
        mTvtemplateNextSendSticket = (TextView) convertView.findViewById(R.id.tv_template_next_send_sticket);
        ImageView mIvSticketBg = (ImageView) convertView.findViewById(R.id.iv_sticket_bg);
        mViewSticket = convertView.findViewById(R.id.view_sticket);
        mTvSticketTime = (TextView) convertView.findViewById(R.id.tv_sticket_time);
        mIvTicketTime = (ImageView) convertView.findViewById(R.id.iv_sticket_time);
        mRlAudio = (RelativeLayout) convertView.findViewById(R.id.rl_audio);
        mIvtemplateSendAudio = (ImageView) convertView.findViewById(R.id.iv_template_send_audio);
        mTvAudioTime = (TextView) convertView.findViewById(R.id.tv_audio_time);
        mTvtemplateNextSendAudio = (TextView) convertView.findViewById(R.id.tv_template_next_send_audio);
        ImageView mIvAudioBg = (ImageView) convertView.findViewById(R.id.iv_audio_next_bg);
        mViewAudio = convertView.findViewById(R.id.view_audio);
        mTvAudioTimeTime = (TextView) convertView.findViewById(R.id.tv_audio_time_time);
        mIvAudioTime = (ImageView) convertView.findViewById(R.id.iv_audio_time);
        /**
         * 初始默认文本样式为隐藏
         */
        mTvtemplateSendText.setVisibility(View.GONE);
        // Every non-image section is hidden, because a row reused from another message type could
        // have left them visible.
        mTvtemplateNextSend.setVisibility(View.GONE);
        mIvbg.setVisibility(View.GONE);//背景图片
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
        mIvSticketBg.setVisibility(View.GONE);
        mViewSticket.setVisibility(View.GONE);
        mTvSticketTime.setVisibility(View.GONE);
        mIvTicketTime.setVisibility(View.GONE);
        mRlAudio.setVisibility(View.GONE);
        mTvtemplateNextSendAudio.setVisibility(View.GONE);
        mIvAudioBg.setVisibility(View.GONE);
        mViewAudio.setVisibility(View.GONE);
        mTvAudioTimeTime.setVisibility(View.GONE);
        mIvAudioTime.setVisibility(View.GONE);
        /**
         * 设置选中按键
         */
        if (flag == 0) {
            // A flag of 0 means selection mode is off, so the check mark is hidden.
            mIvMassCheck.setVisibility(View.GONE);
            flagItem = 1;
        } else {
            mIvMassCheck.setVisibility(View.VISIBLE);
            flagItem = 0;
        }
        mIvMassCheck.setImageResource(R.drawable.album_btn_check_n);
        // allFlag 1 marks the row as checked here, but the next block rewrites both the drawable
        // and flagItem. For example, with allFlag 1 and the row's broadId not in mSelectedAllIds,
        // the row ends up unchecked with flagItem 0.
        if (allFlag == 1) {
            mIvMassCheck.setImageResource(R.drawable.album_btn_check_p);
            flagItem = 1;
        }
        if (mSelectedAllIds.contains(mData.getBroadId())) {
            mIvMassCheck.setImageResource(R.drawable.album_btn_check_p);
            flagItem = 1;
        } else {
            mIvMassCheck.setImageResource(R.drawable.album_btn_check_n);
            flagItem = 0;
        }
        /**
         * 图片显示
         */
        mflImage = (FrameLayout) convertView.findViewById(R.id.fl_template_send_image);
        // Shows the frame that wraps the image so the loaded picture is visible.
        mflImage.setVisibility(View.VISIBLE);

    }

    @Override
    public void click(final MassReceiptAdapterRecycleView.OnItemClickLitener mOnItemClickLitener, final int i) {
        // With a null listener nothing is set, so the check mark keeps the no-op listener from
        // refreshView.
        if (mOnItemClickLitener != null) {
            mIvMassCheck.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    // Notifies the adapter first, then flips the local drawable. This only stays
                    // in step with the adapter's selection if flagItem matched it at bind time.
                    mOnItemClickLitener.onItemClick(arg0, i);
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
        // The id list is comma-separated. The count shown includes every split entry, even group
        // ids that are not found. For example, "a,b", where b is an unknown group, shows a count
        // of 2 but only one name. An empty string splits to one empty entry, giving a count of 1.
        String[] available = mData.getIdList().split(",");
        List<String> existAvailable = new ArrayList<String>(Arrays.asList(available));
        // Locale.US keeps the formatted count in ASCII digits, whatever the device locale is.
        String shareReclivePeople = String.format(Locale.US, mActivity.getString(R.string.STRID_001_016), existAvailable.size());
        mTvtemplatePeople.setText(shareReclivePeople);
        mReciveContactNames.clear();
        mReciveFriendIDList.clear();
        for (int i = 0; i < existAvailable.size(); i++) {
            String recivePeopleName;
            int type = Util.getIDType(existAvailable.get(i));
            // Ids of type 7 are resolved through the current group map, and ids that are not found
            // are skipped. All other ids are resolved to a name or alias for the current profile
            // and are always added.
            if (type == 7) {
                Group group = (Group) GroupManager.getInstance().getCurrentGroups().get(existAvailable.get(i));
                if (group != null) {
                    recivePeopleName = group.getGroupName();
                    mReciveContactNames.add(recivePeopleName);
                    mReciveFriendIDList.add(existAvailable.get(i));
                }
            } else {
                recivePeopleName = Util.getNameOrAlias(existAvailable.get(i),
                        Util.getCurrentProfileId());
                mReciveContactNames.add(recivePeopleName);
                mReciveFriendIDList.add(existAvailable.get(i));
            }
        }
        // The names are joined with the same helper used for ids in startActivity().
        String names = ConvMsgUtil.joinProfileIds(mReciveContactNames);
        mTvtemplatePeopleName.setText(names);
    }

    @Override
    public void onClick(View v) {
        // Any other id is ignored, including the check mark.
        switch (v.getId()) {
            case R.id.iv_template_send_image:
                showFullSizeImage();
                break;
            case R.id.tv_template_next_send_iv:
                startActivity();
                break;
        }
    }

    private void showFullSizeImage() {
        String filePath = mData.getMasspath();
        // An empty or null path returns without launching anything.
        if (TextUtils.isEmpty(filePath)) {
            return;
        }

        Intent intent = new Intent();
        Bundle bundle = new Bundle();
        // The path is passed as is, whether it is a URL or a file path, under the key
        // "image_path".
        bundle.putString("image_path", filePath);
        intent.putExtras(bundle);

        Print.d(TAG, "[FullScreen]filePath:" + filePath);
        intent.setClass(mActivity, MassImageActivity.class);
        mActivity.startActivity(intent);
    }

    private void startActivity() {
        // Rebuilds the same parallel name and id lists as name(), so the extras reflect the groups
        // as they are at tap time.
        String[] available = mData.getIdList().split(",");
        List<String> existAvailable = new ArrayList<String>(Arrays.asList(available));
        mReciveContactNames.clear();
        mReciveFriendIDList.clear();
        for (int i = 0; i < existAvailable.size(); i++) {
            String recivePeopleName;
            int type = Util.getIDType(existAvailable.get(i));
            if (type == 7) {
                Group group = (Group) GroupManager.getInstance().getCurrentGroups().get(existAvailable.get(i));
                if (group != null) {
                    recivePeopleName = group.getGroupName();
                    mReciveContactNames.add(recivePeopleName);
                    mReciveFriendIDList.add(existAvailable.get(i));
                }
            } else {
                recivePeopleName = Util.getNameOrAlias(existAvailable.get(i),
                        Util.getCurrentProfileId());
                mReciveContactNames.add(recivePeopleName);
                mReciveFriendIDList.add(existAvailable.get(i));
            }
        }
        Intent intent = new Intent(Freepp.context, MassActivity.class);
        // The size counts split entries, not resolved recipients, so name_number can exceed the
        // number of names passed. An id list made only of commas splits to nothing, and no
        // activity is started.
        if (existAvailable.size() != 0) {
            int size = existAvailable.size();
            String names = ConvMsgUtil.joinProfileIds(mReciveContactNames);
            String ids = ConvMsgUtil.joinProfileIds(mReciveFriendIDList);
            intent.putExtra("selected_user_names", names);
            intent.putExtra("selected_user_freeppids", ids);
            // The count is sent as a String extra, not an int.
            intent.putExtra("name_number", size + "");
            intent.putExtra("mass_type", mData.getMasstype());
            mActivity.startActivity(intent);
        }
    }
}
