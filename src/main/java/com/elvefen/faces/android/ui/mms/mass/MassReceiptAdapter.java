/*
 * Fills a ListView with sent mass messages, one row per MassDaobean, showing a Text, Audio, Image
 * or Sticker body plus the recipient count and names. getView picks the row's body views by the
 * item's type, stores the item's comma-separated id list in a shared field and calls name() to
 * turn each id into a group or contact name. Tapping a recipients label rebuilds those names for
 * that row and opens MassActivity with them. Tapping an image opens MassImageActivity, and tapping
 * an audio row starts playback with a per-second countdown run through the static mHandler.
 * Per-row values such as idList, massDaobean and duration are fields overwritten on every bind, so
 * code that runs later from a tap reads the item again by position.
 */
package com.elvefen.faces.android.ui.mms.mass;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.SpannableString;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elvefen.faces.android.R;
import com.elvefen.faces.android.entity.nim.Group;
import com.elvefen.faces.android.manager.nim.GroupManager;
import com.elvefen.faces.android.system.Freepp;
import com.elvefen.faces.android.ui.mms.EmojiRes;
import com.elvefen.faces.android.ui.mms.mass.dao.MassDaobean;
import com.elvefen.faces.android.ui.widget.MmsNoLineClickSpan;
import com.elvefen.faces.android.utility.Print;
import com.elvefen.faces.android.utility.SDCardUtil;
import com.elvefen.faces.android.utility.Util;
import com.elvefen.faces.android.utility.nim.ConvMsgUtil;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

class MassReceiptAdapter extends BaseAdapter
{

    /**
     * Log tag for the audio click trace and the full-screen path debug line.
     */
    private String TAG = MassReceiptAdapter.class.getSimpleName();

    /**
     * The caller's list itself, not a copy; getCount, getItem and getView all index into it by
     * position.
     */
    private List<MassDaobean> massDaoList;

    /**
     * The hosting activity, used to inflate rows, read string resources and start the recipient
     * and image screens.
     */
    private final GroupAssistantActivity context; // 上下文

    /**
     * Scratch list of display names, cleared and refilled by both name() and startActivity(); it
     * holds only the result of the latest of those calls.
     */
    private List<String> mReciveContactNames = new ArrayList<String>(); // 名称

    /**
     * Ids kept in step with mReciveContactNames: an id is added only together with its name, so
     * both lists always have equal length.
     */
    private List<String> mReciveFriendIDList = new ArrayList<String>(); // 用户ID

    /**
     * Recipient ids of the row bound last, set in getView just before name() reads them.
     */
    private List<String> idList;

    /**
     * Item of the row bound last; each getView call overwrites it.
     */
    private MassDaobean massDaobean;

    /**
     * Animation of the most recent audio tap; the completion listener stops whichever drawable
     * this holds when playback ends.
     */
    private AnimationDrawable mAnimationDrawable;

    /**
     * Static and shared by every row; it holds the time of the row bound last, which that row
     * shows. The countdown carries its own seconds.
     */
    public static int duration;

    /**
     * Keeps both references; no views are created until getView.
     */
    public MassReceiptAdapter(GroupAssistantActivity context, List<MassDaobean> massDaoList)
    {
        this.context = context;
        this.massDaoList = massDaoList;
    }

    @Override
    public int getCount()
    {
        return massDaoList.size();
    }

    @Override
    public Object getItem(int i)
    {
        return massDaoList.get(i);
    }

    @Override
    public long getItemId(int i)
    {
        // Every row reports id 0, so row ids cannot tell items apart.
        return 0;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent)
    {
        // A recycled row reuses the ViewHolder stored in its tag, so the findViewById lookups run
        // once per inflated view rather than on every bind.
        ViewHolder viewHolder = null;
        if (convertView == null)
        {
            viewHolder = new ViewHolder();
            // Inflated with no parent, so the inflater does not apply layout params from the root
            // of mass_receipt.
            convertView = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.mass_receipt, null);
            // 信息包装区域
            viewHolder.mRLtemplateMsg = (RelativeLayout) convertView.findViewById(R.id.rl_template_msgS);
            // 接收人数
            viewHolder.mTvtemplatePeople = (TextView) convertView.findViewById(R.id.tv_template_people);
            // 人名称
            viewHolder.mTvtemplatePeopleName = (TextView) convertView.findViewById(R.id.tv_template_people_name);
            // 发送的文本
            viewHolder.mTvtemplateSendText = (TextView) convertView.findViewById(R.id.tv_template_send_text);
            // 发送的文本数据
            viewHolder.mTvtemplateNextSend = (TextView) convertView.findViewById(R.id.tv_template_next_send);
            // 发送图片
            viewHolder.mIvtemplateSendImage = (ImageView) convertView.findViewById(R.id.iv_template_send_image);
            // 发送的图片数据
            viewHolder.mTvtemplateNextSendIv = (TextView) convertView.findViewById(R.id.tv_template_next_send_iv);
            // 贴图图片
            viewHolder.mIvtemplateSendSticket = (ImageView) convertView.findViewById(R.id.iv_template_send_sticket);
            // 贴图数据
            viewHolder.mTvtemplateNextSendSticket = (TextView) convertView.findViewById(R.id.tv_template_next_send_sticket);
            // 音频数据
            viewHolder.mRlAudio = (RelativeLayout) convertView.findViewById(R.id.rl_audio);
            // 播放的图片
            viewHolder.mIvtemplateSendAudio = (ImageView) convertView.findViewById(R.id.iv_template_send_audio);
            // 音频时长
            viewHolder.mTvAudioTime = (TextView) convertView.findViewById(R.id.tv_audio_time);
            // 音频数据显示
            viewHolder.mTvtemplateNextSendAudio = (TextView) convertView.findViewById(R.id.tv_template_next_send_audio);

            // The holder is stored on the view so later binds of this recycled view skip the
            // lookups.
            convertView.setTag(viewHolder);
        }
        else
        {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        // 方便获取数据
        massDaobean = massDaoList.get(position);
        String masstype = massDaobean.getMasstype(); // 获取发送群发的类型
        String masstime = massDaobean.getMasstime(); // 获取音频的时间
        // An empty time leaves duration as the previous bind set it.
        if (!TextUtils.isEmpty(masstime))
        {
            // A non-numeric time throws NumberFormatException.
            duration = Integer.parseInt(masstime);
        }
        String masstext = massDaobean.getMasstext(); // 获取的文本信息
        final String file = massDaobean.getMasspath(); // 获取的文件路径
        String idListStr = massDaobean.getIdList(); // 获取的id列表
        // split drops trailing empty strings, so "a,b," gives two ids, while an empty string gives
        // one empty id and a shown count of 1.
        String[] arrIdList = idListStr.split(",");
        idList = new ArrayList<String>(Arrays.asList(arrIdList));
        // masstype is matched exactly and case-sensitively; each of the four branches shows its
        // own body and label views and hides those of the other types.
        if (masstype.equals("Text"))
        {
            viewHolder.mTvtemplateSendText.setVisibility(View.VISIBLE);
            viewHolder.mTvtemplateNextSend.setVisibility(View.VISIBLE);
            viewHolder.mIvtemplateSendImage.setVisibility(View.GONE);
            viewHolder.mTvtemplateNextSendIv.setVisibility(View.GONE);
            viewHolder.mIvtemplateSendSticket.setVisibility(View.GONE);
            viewHolder.mTvtemplateNextSendSticket.setVisibility(View.GONE);
            viewHolder.mRlAudio.setVisibility(View.GONE);
            viewHolder.mTvtemplateNextSendAudio.setVisibility(View.GONE);
            viewHolder.mIvtemplateSendSticket.setVisibility(View.GONE);
            // Message tags are parsed first, then emoji codes are replaced with small emoji images
            // matched by the image_face_arr names, and the result is shown as a spannable.
            CharSequence msgTagString = ConvMsgUtil.parseMsgTag(masstext);
            SpannableString msgSpanString = new SpannableString(ConvMsgUtil.parseMsgFace(context, msgTagString, 0, 2, EmojiRes.SMALL_EMOJI_IDS, context.getResources().getStringArray(R.array.image_face_arr)));
            MmsNoLineClickSpan firstClickSpan = new MmsNoLineClickSpan(msgSpanString);

            viewHolder.mTvtemplateSendText.setText(msgSpanString);
            // The header count and names come from idList, which was set above for this position.
            name(viewHolder);
            // The listener captures this position, so the recipient screen is built for this item
            // even after other rows have been bound.
            viewHolder.mTvtemplateNextSend.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // 跳转到接收群发人员的名单界面
                    startActivity(position);

                }
            });
        }
        else if (masstype.equals("Audio"))
        {
            viewHolder.mTvtemplateSendText.setVisibility(View.GONE);
            viewHolder.mTvtemplateNextSend.setVisibility(View.GONE);
            viewHolder.mIvtemplateSendSticket.setVisibility(View.GONE);
            viewHolder.mTvtemplateNextSendSticket.setVisibility(View.GONE);
            viewHolder.mIvtemplateSendImage.setVisibility(View.GONE);
            viewHolder.mTvtemplateNextSendIv.setVisibility(View.GONE);
            viewHolder.mRlAudio.setVisibility(View.VISIBLE);

            // 设置音频时长
            viewHolder.mTvAudioTime.setText("" + duration);
            viewHolder.mTvtemplateNextSendAudio.setVisibility(View.VISIBLE);
            // 播放音频的监听
            final ViewHolder viewHolder1 = viewHolder;
            viewHolder.mRlAudio.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    Log.e(TAG, "onClick: " + position);
                    playOrCloseAudioFileMass(file, position, viewHolder1);

                }
            });
            viewHolder.mTvtemplateNextSendAudio.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // 跳转到接收群发人员的名单界面
                    startActivity(position);

                }
            });
            name(viewHolder);
        }
        else if (masstype.equals("Image"))
        {
            viewHolder.mTvtemplateSendText.setVisibility(View.GONE);
            viewHolder.mTvtemplateNextSend.setVisibility(View.GONE);
            viewHolder.mIvtemplateSendImage.setVisibility(View.VISIBLE);
            viewHolder.mTvtemplateNextSendIv.setVisibility(View.VISIBLE);
            viewHolder.mIvtemplateSendSticket.setVisibility(View.GONE);
            viewHolder.mTvtemplateNextSendSticket.setVisibility(View.GONE);
            viewHolder.mRlAudio.setVisibility(View.GONE);
            viewHolder.mTvtemplateNextSendAudio.setVisibility(View.GONE);
            // Picasso is asked to load only when a path exists; otherwise the image view keeps
            // what it had.
            if (!TextUtils.isEmpty(file))
            {
                // Local file only; the placeholder shows while loading, and moment_default_picture
                // shows if the load fails.
                Picasso.with(Freepp.context).load(new File(file)).placeholder(R.drawable.message_detail_ico_picture).error(R.drawable.moment_default_picture).into(viewHolder.mIvtemplateSendImage);
            }
            viewHolder.mIvtemplateSendImage.setOnClickListener(new View.OnClickListener()
            {

                @Override
                public void onClick(View v)
                {
                    // 点击图片进入图片大图界面
                    showFullSizeImage(file);
                }
            });
            viewHolder.mTvtemplateNextSendIv.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // 跳转到接收群发人员的名单界面
                    startActivity(position);
                }
            });

            name(viewHolder);
        }
        else if (masstype.equals("Sticker"))
        {
            viewHolder.mTvtemplateSendText.setVisibility(View.GONE);
            viewHolder.mTvtemplateNextSend.setVisibility(View.GONE);
            viewHolder.mIvtemplateSendImage.setVisibility(View.GONE);
            viewHolder.mTvtemplateNextSendIv.setVisibility(View.GONE);
            viewHolder.mIvtemplateSendSticket.setVisibility(View.VISIBLE);
            viewHolder.mTvtemplateNextSendSticket.setVisibility(View.VISIBLE);
            viewHolder.mRlAudio.setVisibility(View.GONE);
            viewHolder.mTvtemplateNextSendAudio.setVisibility(View.GONE);
            if (!TextUtils.isEmpty(file))
            {
                // Stickers load the same way as images but into the sticker view, and the picture
                // itself has no tap handler.
                Picasso.with(Freepp.context).load(new File(file)).placeholder(R.drawable.message_detail_ico_picture).error(R.drawable.moment_default_picture).into(viewHolder.mIvtemplateSendSticket);
            }
            viewHolder.mTvtemplateNextSendSticket.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // 跳转到接收群发人员的名单界面
                    startActivity(position);
                }
            });
            name(viewHolder);
        }
        return convertView;
    }

    /**
     * Starts the playing animation, a one-second countdown tick and playback. Completion stops
     * both and restores the stored time text, all on the tapped row's views.
     */
    private void playOrCloseAudioFileMass(String path, final int position, final ViewHolder viewHolder)
    {
        // 播放资源
        viewHolder.mIvtemplateSendAudio.setImageResource(R.anim.mms_playing_sended_audio);
        // Setting the animation resource and reading it back yields the AnimationDrawable to
        // start; the cast requires mms_playing_sended_audio to inflate as an animation list.
        mAnimationDrawable = (AnimationDrawable) viewHolder.mIvtemplateSendAudio.getDrawable();

        mAnimationDrawable.start();
        // Begins the countdown from the tapped row's time, in place of an earlier tap's; mHandler
        // reposts itself every second until removeCallbacksAndMessages clears it on completion.
        mHandler.removeCallbacksAndMessages(null);
        // The message carries what 0, the full seconds in arg1 and the target label in obj. The
        // first tick fires one second later and shows seconds minus one: time "5" shows 4, then 3
        // at two seconds. parseInt throws on an empty or non-numeric time.
        mHandler.sendMessageDelayed(mHandler.obtainMessage(0, Integer.parseInt(massDaoList.get(position).getMasstime()), 0, viewHolder.mTvAudioTime), 1000);

        MediaManager.playSound(path, new MediaPlayer.OnCompletionListener()
        {
            @Override
            public void onCompletion(MediaPlayer mp)
            {
                // 暂停播放资源
                mAnimationDrawable.selectDrawable(0);
                mAnimationDrawable.stop();
                // 停止计时
                mHandler.removeCallbacksAndMessages(null);
                // 重置为初始值
                viewHolder.mTvAudioTime.setText(massDaoList.get(position).getMasstime());

            }
        });

    }

    /**
     * Static handler shared by all instances. Each what==0 message decrements the seconds it
     * carries in arg1, shows them in the time label it carries, and schedules the next tick for
     * that label, so it counts down indefinitely until messages are removed.
     */
    public static Handler mHandler = new Handler()
    {

        @Override
        public void handleMessage(Message msg)
        {
            // Only what 0 is handled; other messages are ignored.
            if (msg.what == 0)
            {
                int left = msg.arg1 - 1;
                Print.e("", "count:   " + left);
                ((TextView) msg.obj).setText("" + left);
                // Each tick posts the next with the decremented count and the same label, so
                // counting runs past zero into negatives: from 1 the label shows 0, then -1.
                mHandler.sendMessageDelayed(mHandler.obtainMessage(0, left, 0, msg.obj), 1000);
            }
        }
    };

    /**
     * 跳转到接收群发人员的名单界面
     * 
     * @param position
     */
    private void startActivity(int position)
    {

        // Reads this position's id list again rather than idList, which holds the ids of whichever
        // row was bound last.
        String idListStr = massDaoList.get(position).getIdList();
        String[] arrIdList = idListStr.split(",");
        List<String> strIdList = new ArrayList<String>();
        strIdList = new ArrayList<String>(Arrays.asList(arrIdList));

        mReciveContactNames.clear();
        mReciveFriendIDList.clear();
        // Same resolution as name(): type 7 ids are looked up among GroupManager's current groups
        // and skipped when absent, and any other id takes its name or alias for the current
        // profile.
        for (int i = 0; i < strIdList.size(); i++)
        {
            String strID = strIdList.get(i);
            int nIDType = Util.getIDType(strID);
            if (nIDType == 7)
            {
                // 群聊
                Group currentGroup = (Group) GroupManager.getInstance().getCurrentGroups().get(strID);
                if (currentGroup == null)
                {
                    continue;
                }
                String strGroupName = currentGroup.getGroupName();
                mReciveContactNames.add(strGroupName);
                mReciveFriendIDList.add(strID);
            }
            else
            {
                // 好友
                String strName = Util.getNameOrAlias(strIdList.get(i), Util.getCurrentProfileId());
                mReciveContactNames.add(strName);
                mReciveFriendIDList.add(strID);
            }
        }
        Intent intent = null;
        intent = new Intent(Freepp.context, MassActivity.class);

        // ",".split(",") returns no elements, so only an id list made of commas alone skips the
        // launch; an empty string still gives one entry.
        if (strIdList.size() != 0)
        {
            // The count covers every split id, including group ids skipped above, so it can exceed
            // the number of names: "g,f" with g not found passes one name and a count of 2.
            int numberSize = strIdList.size();
            // Both lists are joined with the same helper, keeping names and ids in matching order.
            String strListName = ConvMsgUtil.joinProfileIds(mReciveContactNames);
            String strListID = ConvMsgUtil.joinProfileIds(mReciveFriendIDList);
            intent.putExtra("selected_user_names", strListName);
            intent.putExtra("selected_user_freeppids", strListID);
            intent.putExtra("name_number", "" + numberSize);
            context.startActivity(intent);
        }

    }

    /**
     * 更新头部显示
     * 
     * @param viewHolder
     */
    private void name(ViewHolder viewHolder)
    {
        // The count uses idList.size() before any group is skipped, so it matches what
        // startActivity sends as name_number.
        String auxiliaryTitleFormat = String.format(Locale.US, context.getString(R.string.STRID_001_016), idList.size());
        viewHolder.mTvtemplatePeople.setText(auxiliaryTitleFormat);

        // Clears the scratch lists shared with startActivity before refilling them for this row.
        mReciveContactNames.clear();
        mReciveFriendIDList.clear();
        for (int i = 0; i < idList.size(); i++)
        {
            String strID = idList.get(i);
            int nIDType = Util.getIDType(strID);
            if (nIDType == 7)
            {
                // 群聊
                Group currentGroup = (Group) GroupManager.getInstance().getCurrentGroups().get(strID);
                if (currentGroup == null)
                {
                    continue;
                }
                String strGroupName = currentGroup.getGroupName();
                mReciveContactNames.add(strGroupName);
                mReciveFriendIDList.add(strID);
            }
            else
            {
                // 好友
                String strName = Util.getNameOrAlias(idList.get(i), Util.getCurrentProfileId());
                mReciveContactNames.add(strName);
                mReciveFriendIDList.add(strID);
            }
        }
        String strListName = ConvMsgUtil.joinProfileIds(mReciveContactNames);
        // Only the names are shown in the row.
        viewHolder.mTvtemplatePeopleName.setText(strListName);

    }

    /**
     * 列表项控件，方便数据获取显示
     * 
     */
    static class ViewHolder
    {

        // 消息区域
        RelativeLayout mRLtemplateMsg; // 左边信息

        // 文字
        TextView mTvtemplatePeople; // 接收人数

        TextView mTvtemplatePeopleName; // 人名称

        TextView mTvtemplateSendText; // 发送的文本

        TextView mTvtemplateNextSend; // 发送的文本数据相关数据

        // 图片
        ImageView mIvtemplateSendImage; // 发送图片

        TextView mTvtemplateNextSendIv; // 发送图片关联数据

        // 贴图
        ImageView mIvtemplateSendSticket; // 贴图发送

        TextView mTvtemplateNextSendSticket; // 贴图数据

        // 音频

        RelativeLayout mRlAudio; // 音频数据
        ImageView mIvtemplateSendAudio; // 播放的图片

        TextView mTvAudioTime; // 音频时间

        TextView mTvtemplateNextSendAudio; // 音频数据
    }

    /**
     * Opens MassImageActivity for an existing file. A missing file shows a toast instead, with one
     * message when SDCardUtil reports no external storage and another when it reports storage; an
     * empty path does nothing.
     */
    private void showFullSizeImage(String filePath)
    {
        if (TextUtils.isEmpty(filePath))
        {
            return;
        }

        if (!TextUtils.isEmpty(filePath) && !(new File(filePath).exists()))
        {
            if (!SDCardUtil.getExternalStorageCard())
            {
                Print.toast(context.getString(R.string.STRID_000_051));
            }
            else
            {
                Print.toast(context.getString(R.string.STRID_050_082));
            }
        }
        else
        {
            Intent intent = new Intent();
            Bundle bundle = new Bundle();
            // The key must match the "image_path" extra that MassImageActivity reads.
            bundle.putString("image_path", filePath);
            intent.putExtras(bundle);
            Print.d(TAG, "[FullScreen]filePath:" + filePath);
            intent.setClass(context, MassImageActivity.class);
            context.startActivity(intent);
        }
    }
}
