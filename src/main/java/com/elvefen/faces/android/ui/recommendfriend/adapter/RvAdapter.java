/*
 * Shows a list of IItem entries as rows with a round avatar, a name and a tinted add button, using
 * a RecyclerView adapter and its nested RVHolder. onCreateViewHolder inflates the same item_robot
 * layout for every row, and onBindViewHolder hands the item at that position to
 * RVHolder.bindHolder. The list in mDatas is shared by getItemCount, getItemViewType and binding.
 * Tapping the add button opens FriendAgentActivity with the row's item passed as an AgentProfile.
 * reflushList swaps in a new list and redraws all rows.
 */
package com.elvefen.faces.android.ui.recommendfriend.adapter;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elvefen.faces.android.R;
import com.elvefen.faces.android.entity.nim.AgentProfile;
import com.elvefen.faces.android.entity.nim.IItem;
import com.elvefen.faces.android.system.Freepp;
import com.elvefen.faces.android.ui.contact.FriendAgentActivity;
import com.elvefen.faces.android.utility.ImageUtil;
import com.elvefen.faces.android.utility.ThemeUtils;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class RvAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private final Context mContext;
    public static final int TYPE_ONE = 0;
    public static final int TYPE_FOOT = 1;

    private ArrayList<IItem> mDatas;

    /**
     * Keeps the given list by reference, so later changes to it show only after another notify.
     * The list must not be null, since getItemCount calls size on it. notifyDataSetChanged rebinds
     * every visible row.
     */
    public void reflushList(ArrayList<IItem> list) {
        mDatas = list;
        notifyDataSetChanged();
    }

    public RvAdapter(Context context, ArrayList<IItem> datas) {
        mDatas = datas;
        mContext = context;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // viewType is not read here, so both TYPE_ONE and TYPE_FOOT get the item_robot layout.
        // attachToRoot is false so that RecyclerView adds the view itself.
        View inflaterView = LayoutInflater.from(mContext).inflate(R.layout.item_robot, parent, false);

        RVHolder holder = new RVHolder(inflaterView);
        return holder;

    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
        // The cast holds because onCreateViewHolder only ever returns RVHolder.
        RVHolder rv = (RVHolder) holder;
        rv.bindHolder(mDatas.get(position), position);
    }


    public interface OnRecyclerViewItemClickListener {
        void onItemClick(View view, int position);
    }



    @Override
    public int getItemCount() {
        return mDatas.size();
    }


    @Override
    public int getItemViewType(int position) {
        if (position < mDatas.size()) {
            return TYPE_ONE;
        } else {
            return TYPE_FOOT;
        }
    }



    public class RVHolder extends RecyclerView.ViewHolder {


        private LinearLayout mLlItemView;
        private ImageView mIvRobotIcon;
        private TextView mTvRobotName;
        private ImageButton mIbAddIcon;
        private Context context;


        public RVHolder(View itemView) {
            super(itemView);
            // Context of the inflated view, used later to start FriendAgentActivity from the add
            // button.
            context = itemView.getContext();

            mLlItemView = (LinearLayout) itemView.findViewById(R.id.ll_robot_item);
            mIvRobotIcon = (ImageView) itemView.findViewById(R.id.iv_robot_icon);
            mTvRobotName = (TextView) itemView.findViewById(R.id.tv_robot_name);
            mIbAddIcon = (ImageButton) itemView.findViewById(R.id.ib_robot_add_icon);
            // The tint is applied once per holder at creation, not on each bind, so a changed
            // theme color reaches only holders created afterwards.
            mIbAddIcon.setColorFilter(ThemeUtils.getColorByIndex());


        }

        public void bindHolder(final IItem rvData, int position) {

            // A null item binds nothing and leaves the views as an earlier bind set them.
            if (null != rvData) {
                mLlItemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                    }
                });

                mIbAddIcon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The cast runs at click time, so an IItem that is not an AgentProfile
                        // throws ClassCastException only when its add button is tapped.
                        AgentProfile item = (AgentProfile)rvData;
                        Intent intent = new Intent(context, FriendAgentActivity.class);
                        Bundle bundle = new Bundle();
                        // Renaming these extras keys means changing them wherever this intent is
                        // read.
                        bundle.putString("method", "agent");
                        bundle.putParcelable("agentProfile",item);

                        intent.putExtras(bundle);
                        context.startActivity(intent);
                    }
                });

                mTvRobotName.setText(rvData.getItemName());

                // Loads the avatar with a circle crop. The same default avatar serves as the
                // placeholder while loading and as the fallback when loading fails.
                if (!TextUtils.isEmpty(rvData.getItemAvatarUrl())) {
                    Picasso.with(Freepp.context)
                            .load(rvData.getItemAvatarUrl())
                            .transform(new ImageUtil.CircleTransform())
                            .placeholder(R.drawable.message_list_avatar_single)
                            .error(R.drawable.message_list_avatar_single)
                            .into(mIvRobotIcon);
                } else {
                    // A recycled holder may still have a load pending from its previous item.
                    // Cancelling it keeps that load from finishing later and replacing the default
                    // avatar set below.
                    Picasso.with(Freepp.context).cancelRequest(mIvRobotIcon);
                    mIvRobotIcon.setImageResource(R.drawable.message_list_avatar_single);

                }

            }


        }
    }
}
