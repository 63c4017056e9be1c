/*
 * Binds a list of MenuAction labels into rows and hands each tap to a listener. Width and click
 * handling are fixed once per ViewHolder when it is made, and binding only swaps the label text,
 * so recycled rows keep both. Every row reports the same parent position given to the constructor,
 * so one adapter serves one parent button.
 */
package com.elvefen.faces.android.ui.mms;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.elvefen.faces.android.R;
import com.elvefen.faces.android.entity.nim.menu.MenuAction;

import java.util.List;

/**
 * The sub-menu of a robot or @ menu button, shown in a popup above the button: one row per action,
 * as wide as the button. A tap tells the listener which button (parent position) and which row.
 */
public class PopupMenuItemAdapter extends RecyclerView.Adapter<PopupMenuItemAdapter.ViewHolder> {
    public static final String TAG = PopupMenuItemAdapter.class.getSimpleName();

    private Context mContext;
    private List<MenuAction> mMenuActions;
    private OnPopupMenuItemClickListener mListener;
    /**
     * Set as the minimum width of every row's label, in pixels as setMinimumWidth takes them; a
     * longer label can still make its row wider.
     */
    private final int mWidth;
    /**
     * Not a row index: it is passed unchanged with every click, whichever row was tapped.
     */
    private final int mParentPosition;

    public PopupMenuItemAdapter(Context context, List<MenuAction> menuActions,
                                OnPopupMenuItemClickListener listener, int width, int parentPosition) {
        this.mContext = context;
        this.mMenuActions = menuActions;
        this.mListener = listener;
        this.mWidth = width;
        this.mParentPosition = parentPosition;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because the RecyclerView adds the row itself; the parent is still
        // passed so the layout's own params apply.
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.view_popup_menu_item, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        holder.mTvItemName.setText(mMenuActions.get(position).getActionLabel());
    }

    @Override
    public int getItemCount() {
        // The list is kept by reference, so a caller that changes it must notify the adapter for
        // the rows to follow.
        return mMenuActions.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private TextView mTvItemName;

        public ViewHolder(View v) {
            super(v);
            mTvItemName = (TextView) v.findViewById(R.id.tv_popup_menu_item_name);
            mTvItemName.setMinimumWidth(mWidth);
            v.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            if (mListener != null) {
                // The row index is read at tap time rather than at bind time, so it follows moves;
                // during removal or before layout it is RecyclerView.NO_POSITION (-1) and reaches
                // the listener as is.
                mListener.onPopupMenuItemClick(v, mParentPosition, getAdapterPosition());
            }
        }
    }

    public interface OnPopupMenuItemClickListener {
        void onPopupMenuItemClick(View view, int parentMenuPosition, int subMenuPosition);
    }
}
