/*
 * Binds each RobotMenu to one item of the horizontal menu strip and forwards taps to a listener.
 * The total width passed in is divided evenly by the item count; the result is both each item's
 * minimum width and the width reported with each click.
 */
package com.elvefen.faces.android.ui.mms;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elvefen.faces.android.R;
import com.elvefen.faces.android.entity.nim.RobotMenu;
import com.elvefen.faces.android.entity.nim.menu.MenuAction;

import java.util.ArrayList;

public class MsgMenuItemAdapter extends RecyclerView.Adapter<MsgMenuItemAdapter.ViewHolder> {
    public static final String TAG = MsgMenuItemAdapter.class.getSimpleName();

    private Context mContext;
    private final int MIN_WIDTH;
    /**
     * Static, so every adapter instance shares the listener set by the most recently constructed
     * one.
     */
    private static OnRecyclerViewItemClickListener mOnItemClickListener;
    private ArrayList<RobotMenu> mRobotMenuList;

    public MsgMenuItemAdapter(Context context, ArrayList<RobotMenu> robotMenuList,
                              OnRecyclerViewItemClickListener onRecyclerViewItemClickListener,
                              int minWidth) {
        this.mContext = context;
        this.mRobotMenuList = robotMenuList;
        this.MIN_WIDTH = minWidth;
        this.mOnItemClickListener = onRecyclerViewItemClickListener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.mms_menu_fragment_item, parent, false);
        ViewHolder vh = new ViewHolder(v);
        return vh;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        RobotMenu menu = mRobotMenuList.get(position);
        // Without a title, the first action's label is shown instead
        if (TextUtils.isEmpty(menu.getTitle())){
            String label = menu.getMenuAction().getMenuActionList().get(0).getActionLabel();
            holder.mTvItemName.setText(label);
        }else {
            holder.mTvItemName.setText(menu.getTitle());
        }
    }

    @Override
    public int getItemCount() {
        return mRobotMenuList.size();
    }

    public Object getItem(int pos){
        return mRobotMenuList.get(pos);
    }

    public class ViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener {
        private final RelativeLayout mLlItemView;
        private int mCurrentWidth;
        private TextView mTvItemName;

        public ViewHolder(View v) {
            super(v);
            mLlItemView = (RelativeLayout) v.findViewById(R.id.ll_mms_menu_item);
            // For example, a total of 1080 with 4 menus gives each item a minimum width of 270.
            // RecyclerView only creates holders when there are items, so the divisor is not zero
            // here.
            mLlItemView.setMinimumWidth(MIN_WIDTH/getItemCount());
            mTvItemName = (TextView) v.findViewById(R.id.tv_mms_menu_item_name);
            mLlItemView.setOnClickListener(this);

        }

        @Override
        public void onClick(View v) {
            // The position and per-item width go to the listener, which uses them to find the menu
            // and size its popup.
            int p = getAdapterPosition();
            if (mOnItemClickListener != null) {
                mOnItemClickListener.onItemClick(v, p, MIN_WIDTH/getItemCount());
            }
            // Every row is rebound after the click, once the listener has run.
            notifyDataSetChanged();
        }
    }

    public interface OnRecyclerViewItemClickListener {
        void onItemClick(View view, int position, int width);
    }

}
