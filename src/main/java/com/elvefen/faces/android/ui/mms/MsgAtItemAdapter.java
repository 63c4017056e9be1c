/*
 * Binds AtMemberAction rows for the mention list, showing a display name looked up by each item's
 * id and an avatar loaded by ImageUtil. It keeps the caller's list by reference, so changes the
 * caller makes to it appear after a notify. A tap on a row's layout reports the adapter position
 * to the click listener and then rebinds every row.
 */
package com.elvefen.faces.android.ui.mms;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elvefen.faces.android.R;
import com.elvefen.faces.android.entity.nim.IItem;
import com.elvefen.faces.android.entity.nim.menu.AtMemberAction;
import com.elvefen.faces.android.utility.ImageUtil;
import com.elvefen.faces.android.utility.Util;

import java.util.ArrayList;
import java.util.List;

public class MsgAtItemAdapter extends RecyclerView.Adapter<MsgAtItemAdapter.ViewHolder> {

	private static final int           MIN_WIDTH       = 310;

	private Context                    mContext;
	private List<AtMemberAction>	   mMenuList;
	/**
	 * Static, so every instance shares one listener, and constructing a new adapter replaces it
	 * for all of them.
	 */
	private static OnRecyclerViewItemClickListener mOnItemClickListener;
	private String                     alias;

	private final ArrayList<IItem> 	   mMemberList;

	public MsgAtItemAdapter(Context context, List<AtMemberAction> menuList, ArrayList<IItem> memberList, OnRecyclerViewItemClickListener onItemClickListener) {

		mContext = context;
		mMenuList = menuList;
		mMemberList = memberList;
		mOnItemClickListener = onItemClickListener;

	}

	@Override
	public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
		View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.mms_at_fragment_item, viewGroup, false);
		return new ViewHolder(view);
	}

	@Override
	public void onBindViewHolder(ViewHolder viewHolder, int position) {

		// Config the item by menu data
		AtMemberAction menu = mMenuList.get(position);

		// Set name of list item
		String alias = Util.getNameOrAlias(menu.getItem().getItemId(), Util.getCurrentProfileId());

		viewHolder.mTvItemName.setText(alias);

		// Set icon of list item
		ImageUtil.imageLoaderAvatar(MsgAtItemAdapter.class.getSimpleName(), viewHolder.getIvItemAvatar(),
				menu.getItem().getItemId(), 200);
	}

	@Override
	public int getItemCount() {
		return mMenuList.size();
	}

	public Object getItem(int position) {
		return mMenuList.get(position);
	}

	public interface OnRecyclerViewItemClickListener {
		void onItemClick(View view, int position, int width);
	}

	public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

		private final LinearLayout mLlItemView;
		private final TextView mTvItemName;
		private final ImageView mIvItemAvatar;
		private int mCurrentWidth;

		public ViewHolder(View itemView) {

			super(itemView);

			mLlItemView = (LinearLayout) itemView.findViewById(R.id.ll_mms_menu_item);
			mTvItemName = (TextView) itemView.findViewById(R.id.tv_mms_menu_item_name);
			mIvItemAvatar = (ImageView) itemView.findViewById(R.id.iv_mms_menu_item);

			// Only the row's LinearLayout is clickable, and this holder handles the tap.
			mLlItemView.setOnClickListener(this);
		}

		public LinearLayout getLlItemView() {
			return mLlItemView;
		}

		public TextView getTvItemName() {
			return mTvItemName;
		}

		public ImageView getIvItemAvatar() {
			return mIvItemAvatar;
		}

		@Override
		public void onClick(View view) {

			// getAdapterPosition reflects pending adapter changes and can be
			// RecyclerView.NO_POSITION while the row is being removed.
			int position = getAdapterPosition();
			if (mOnItemClickListener != null) {
				mOnItemClickListener.onItemClick(view, position, mCurrentWidth);
			}

			// Rebinding every row after the listener runs makes any list change the listener made
			// visible.
			MsgAtItemAdapter.this.notifyDataSetChanged();
		}
	}
}
