/*
 * Binds IItem entries into item_robot rows, choosing the name and avatar by the item's concrete
 * type. Device rows are greyed out when no mapped device exists or the current profile is not the
 * account's own. Taps on a row or its add button go through ViewHolder.onClick to the listener
 * with the adapter position, and every row is then rebound. The list is held by reference, so the
 * owner changes it and then notifies.
 */
package com.elvefen.faces.android.ui;

import android.content.res.ColorStateList;
import android.graphics.Color;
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
import com.elvefen.faces.android.entity.nim.BaseDevice;
import com.elvefen.faces.android.entity.nim.BaseProfile;
import com.elvefen.faces.android.entity.nim.IItem;
import com.elvefen.faces.android.manager.nim.AvatarManager;
import com.elvefen.faces.android.manager.nim.DeviceManager;
import com.elvefen.faces.android.manager.nim.NIMAccountManager;
import com.elvefen.faces.android.utility.ImageUtil;
import com.elvefen.faces.android.utility.ThemeUtils;
import com.elvefen.faces.android.utility.Util;

import java.util.List;

public class RobotListAdapter extends RecyclerView.Adapter<RobotListAdapter.ViewHolder> {

    private static final String TAG = "RobotListAdapter";

    /**
     * Static, so it is shared by all adapter instances, and each constructor replaces the listener
     * set by the previous one.
     */
    private static OnRecyclerViewItemClickListener mOnItemClickListener;
    private List<IItem> mItems;
    /**
     * When true, the add button is shown and the row itself stops taking clicks.
     */
    private boolean isFromFriend = false;

    public RobotListAdapter(List<IItem> items, OnRecyclerViewItemClickListener click, boolean isFromFriend) {
        mItems = items;
        mOnItemClickListener = click;
        this.isFromFriend = isFromFriend;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        View itemView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_robot,
                viewGroup, false);
        return new ViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, int position) {
        final IItem item = mItems.get(position);
        viewHolder.getTvRobotName().setTextColor(viewHolder.mDefaultNameColors);

        // BaseProfile is tested first; the displayed name comes from DeviceManager.getRobotName
        // using the item's id and name.
        if (item instanceof BaseProfile) {
            viewHolder.getTvRobotName().setText(
                    DeviceManager.getInstance().getRobotName(item.getItemId(), item.getItemName()));
            ImageUtil.imageLoaderAvatar(TAG, viewHolder.getIvRobotIcon(), item);
        } else if (item instanceof AgentProfile) {
            viewHolder.getTvRobotName().setText(item.getItemName());
            ImageUtil.imageLoaderAvatar(TAG, viewHolder.getIvRobotIcon(), item);
        } else if (item instanceof BaseDevice) {

            String name = item.getItemName();

            int imageResId;

            if (!TextUtils.isEmpty(name)) {
                viewHolder.getTvRobotName().setText(name);
                // A named device uses the default avatar for its main robot's rid, while an
                // unnamed one gets the camera label and icon.
                imageResId = AvatarManager.getDefaultAvatar(((BaseDevice) item).getMainRobot().getRid());
            } else {
                // Unnamed device: show the camera label and icon
                TextView textView = viewHolder.getTvRobotName();
                textView.setText(R.string.STRID_050_067);

                imageResId = R.drawable.ico_category_camera;
            }

            viewHolder.getIvRobotIcon().setImageResource(imageResId);

            // Looks up the device mapped to this robot; an empty result greys the name.
            String did = DeviceManager
                    .getInstance().getDeviceRobotMappingDao().getMappingDeviceIdByRobotId(item.getItemId());

            // Grey out robots without a mapped device or when not on the account's own profile
            if (TextUtils.isEmpty(did)
                    || !NIMAccountManager.getInstance().getCurrentAccount()
                    .getProfileId().equals(Util.getCurrentProfileId())) {
                // The grey color is reset to the default at the start of each bind, so a recycled
                // holder does not keep grey text on a later row.
                viewHolder.getTvRobotName().setTextColor(Color.parseColor("#AAAAAA"));
            }
        }

        // In friend mode only the add button reports taps; in group mode the button is hidden and
        // the row click, enabled when the holder set its listener, reports them.
        if (!isFromFriend) {
            viewHolder.getIbAddIcon().setVisibility(View.GONE);
        } else {
            viewHolder.getLlItemView().setClickable(false);
        }
    }

    @Override
    public int getItemCount() {
        return mItems.size();
    }

    public IItem getItem(int position) {
        return mItems.get(position);
    }

    public interface OnRecyclerViewItemClickListener {
        void onItemClick(View view, int position);
    }

    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private final LinearLayout mLlItemView;
        private final ImageView mIvRobotIcon;
        private final TextView mTvRobotName;
        private final ImageButton mIbAddIcon;
        private final ColorStateList mDefaultNameColors;

        public ViewHolder(View view) {
            super(view);

            mLlItemView  = (LinearLayout) view.findViewById(R.id.ll_robot_item);
            mIvRobotIcon = (ImageView)  view.findViewById(R.id.iv_robot_icon);
            mTvRobotName = (TextView)   view.findViewById(R.id.tv_robot_name);
            mIbAddIcon   = (ImageButton)view.findViewById(R.id.ib_robot_add_icon);
            // Stores the layout's own colours, so each bind can undo the grey set for device rows.
            mDefaultNameColors = mTvRobotName.getTextColors();
            mIbAddIcon.setOnClickListener(this);
            mIbAddIcon.setColorFilter(ThemeUtils.getColorByIndex());
            mLlItemView.setOnClickListener(this);
        }

        public LinearLayout getLlItemView() {
            return mLlItemView;
        }

        public ImageView getIvRobotIcon() {
            return mIvRobotIcon;
        }

        public TextView getTvRobotName() {
            return mTvRobotName;
        }

        public ImageButton getIbAddIcon() {
            return mIbAddIcon;
        }

        @Override
        public void onClick(View v) {
            // This can be -1 for a row being removed; RobotListActivity.onItemClick rejects that.
            int position = getAdapterPosition();

            if (mOnItemClickListener != null) {
                mOnItemClickListener.onItemClick(v, position);
            }

            // Rebinds every row after each tap, whether or not a listener was set.
            notifyDataSetChanged();
        }
    }
}
