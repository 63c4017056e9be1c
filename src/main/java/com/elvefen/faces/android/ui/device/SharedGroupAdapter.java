/*
 * RecyclerView adapter for groups, working in one of two modes chosen by the constructor. In click
 * mode a row tap goes to OnRecyclerViewItemClickListener. In check mode each row shows a check
 * box; a tap flips it and reports the new state to OnRecyclerViewItemCheckedListener. The row's
 * click handler picks the mode by which listener is non-null, and every bind redraws the box state
 * from the selected-id set.
 */
package com.elvefen.faces.android.ui.device;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import com.elvefen.faces.android.R;
import com.elvefen.faces.android.entity.nim.Group;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * The groups a device is shared with. Built with a click listener, a row opens its group; built
 * with the selected group ids and a check listener, each row has a check box that marks the group
 * as chosen.
 */
public class SharedGroupAdapter extends RecyclerView.Adapter<SharedGroupAdapter.ViewHolder> {

    public interface OnRecyclerViewItemClickListener {
        void onItemClick(View view, int position);
    }

    public interface OnRecyclerViewItemCheckedListener {
        void onItemChecked(View view, int position, boolean checked);
    }

    private final List<Group> mGroups;
    /**
     * Only read here, never changed. The checked listener must update this set, or a rebind of the
     * row restores the old box state.
     */
    private final Set<String> mSelectedGroupIds;
    private final OnRecyclerViewItemClickListener mClickListener;
    private final OnRecyclerViewItemCheckedListener mCheckedListener;

    public SharedGroupAdapter(List<Group> groups, OnRecyclerViewItemClickListener listener) {
        // A null list becomes an empty one. Otherwise the caller's list is kept as is, so changes
        // to it need a notify call.
        mGroups = groups == null ? new ArrayList<Group>() : groups;
        mSelectedGroupIds = null;
        mClickListener = listener;
        mCheckedListener = null;
    }

    public SharedGroupAdapter(List<Group> groups, Set<String> selectedGroupIds, OnRecyclerViewItemCheckedListener listener) {
        mGroups = groups == null ? new ArrayList<Group>() : groups;
        mSelectedGroupIds = selectedGroupIds;
        mClickListener = null;
        mCheckedListener = listener;
    }

    public Group getItem(int position) {
        return mGroups.get(position);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_shared_group, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        Group group = mGroups.get(position);
        holder.mTvName.setText(group.getGroupName());
        // String.valueOf matters here: setText(int) would look the count up as a string resource
        // id.
        holder.mTvMembers.setText(String.valueOf(group.getMemberNumber()));
        if (mCheckedListener != null) {
            holder.mCbSelected.setVisibility(View.VISIBLE);
            // A box is ticked only when the group's id is in the set; a null set leaves every box
            // unticked.
            holder.mCbSelected.setChecked(mSelectedGroupIds != null && mSelectedGroupIds.contains(group.getGroupId()));
        } else {
            holder.mCbSelected.setVisibility(View.GONE);
        }
    }

    @Override
    public int getItemCount() {
        return mGroups.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private final TextView mTvName;
        private final TextView mTvMembers;
        private final CheckBox mCbSelected;

        public ViewHolder(View v) {
            super(v);
            mTvName = (TextView) v.findViewById(R.id.tv_group_name);
            mTvMembers = (TextView) v.findViewById(R.id.tv_group_member_number);
            mCbSelected = (CheckBox) v.findViewById(R.id.cb_group_selected);
            v.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            int position = getAdapterPosition();
            // NO_POSITION comes back when the row was removed or the data changed before layout
            // caught up; the tap is dropped then.
            if (position == RecyclerView.NO_POSITION) {
                return;
            }
            if (mCheckedListener != null) {
                // The box toggles before the listener is called, so the listener gets its new
                // state.
                mCbSelected.toggle();
                mCheckedListener.onItemChecked(v, position, mCbSelected.isChecked());
            } else if (mClickListener != null) {
                mClickListener.onItemClick(v, position);
            }
        }
    }
}
