/*
 * Binds a list of recommended-group entries to RecyclerView rows that show each group's name and a
 * circular avatar. Tapping a row's add icon opens the detail screen, with that entry's fields
 * passed as intent extras. The list is held in a static field, so the static click method can find
 * an entry by position from the detail screen. Both the constructor and setList replace that
 * shared list, so the adapter most recently built or updated decides which entry click reaches.
 */
package com.elvefen.faces.android.ui.recommendgroup;

import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.elvefen.faces.android.R;
import com.elvefen.faces.android.ui.recommendgroup.bean.GetRecommendGroupback;
import com.elvefen.faces.android.utility.ImageUtil;
import com.squareup.picasso.Picasso;

import java.util.List;

/**
 * 推荐群适配器
 */

public class GroupReccommondAdapter extends RecyclerView.Adapter {

    private Context mContext;
    /**
     * Static, so it is shared by every instance and stays readable from click without an adapter
     * reference.
     */
    private static List<GetRecommendGroupback.RspBean.ValueBeanX.RltBean.ValueBean.DataBean> data;

    public GroupReccommondAdapter(Context context, List<GetRecommendGroupback.RspBean.ValueBeanX.RltBean.ValueBean.DataBean> list) {
        mContext = context;
        data = list;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int position) {
        View view = LayoutInflater.from(mContext).inflate(R.layout.group_reccommond_list_item, parent, false);
        return new DemoViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, final int position) {

        final GetRecommendGroupback.RspBean.ValueBeanX.RltBean.ValueBean.DataBean dataBean = data.get(position);
        DemoViewHolder strHolder = (DemoViewHolder) holder;
        strHolder.mGroupName.setText(dataBean.getName());

        // Expects every entry to carry an avatar object; only an empty or null URL inside it
        // chooses the default image.
        if (!TextUtils.isEmpty(dataBean.getAvatar().getL())) {
            Picasso.with(mContext).load(dataBean.getAvatar().getL())
                    .transform(new ImageUtil.CircleTransform())
                    .placeholder(R.drawable.message_list_avatar_group)
                    .error(R.drawable.message_list_avatar_group).into(strHolder.mGroupPhoto);
        } else {
            // Holders are recycled, so a load still pending from an earlier row could finish later
            // and overwrite the default image; cancelling it first prevents that.
            Picasso.with(mContext).cancelRequest(strHolder.mGroupPhoto);
            strHolder.mGroupPhoto.setImageResource(R.drawable.message_list_avatar_group);
        }

        strHolder.mIvAddGroup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The bound position travels with the data, so the detail screen can later pass it
                // back to click and find the same entry.
                jumpRecommondGroup(dataBean, position);

            }
        });

    }

    //创建推荐群
    public static void click(int position) {
        // Static so GroupRecommondActivity can call it with only a position; it reads the shared
        // list, which must still hold the same entry at that index.
        GroupListRecyclerViewActivity.instance.CreateGroupByTemplate(data.get(position), position);
    }


    //跳转推荐群详情
    private void jumpRecommondGroup(GetRecommendGroupback.RspBean.ValueBeanX.RltBean.ValueBean.DataBean bean, int position) {
        Intent intent = new Intent(mContext, GroupRecommondActivity.class);
        intent.putExtra("gtid", bean.getGtid());
        intent.putExtra("name", bean.getName());
        intent.putExtra("description", bean.getDescription());
        // These extra keys, including the spelling "auatar", must match the keys
        // GroupRecommondActivity reads.
        intent.putExtra("auatar", bean.getAvatar().getL());
        // Only the count of agids is sent, not the ids themselves; the detail screen shows it as
        // the member number.
        intent.putExtra("agids", bean.getAgids().size());
        intent.putExtra("position", position);
        mContext.startActivity(intent);
    }


    @Override
    public int getItemCount() {
        return data.size();
    }


    /**
     * ViewHolder
     */
    private class DemoViewHolder extends RecyclerView.ViewHolder {
        private TextView mGroupName;
        private ImageView mGroupPhoto;
        private ImageView mIvAddGroup;

        public DemoViewHolder(View itemView) {
            super(itemView);
            mGroupName = (TextView) itemView.findViewById(R.id.group_name);
            mGroupPhoto = (ImageView) itemView.findViewById(R.id.group_photo);
            mIvAddGroup = (ImageView) itemView.findViewById(R.id.iv_add_group);

        }
    }

    //更新数据
    public void setList(List<GetRecommendGroupback.RspBean.ValueBeanX.RltBean.ValueBean.DataBean> recommendGroup) {
        // Only swaps the shared list; the caller has to notify the RecyclerView for the rows to
        // redraw.
        data = recommendGroup;
    }
}
