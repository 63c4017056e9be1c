/*
 * Lists members as rows showing a display name and an avatar, where the name is resolved for each
 * item id against the current profile and the avatar is loaded through ImageUtil. RefreshGroupList
 * swaps in a new backing list.
 */
package com.elvefen.faces.android.ui.mms.widget;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.elvefen.faces.android.R;
import com.elvefen.faces.android.entity.nim.IItem;
import com.elvefen.faces.android.ui.mms.MsgAtItemAdapter;
import com.elvefen.faces.android.utility.ImageUtil;
import com.elvefen.faces.android.utility.Util;

import java.util.ArrayList;

public class MsgListAtItemAdapter extends BaseAdapter
{
	private final Context mContext;
	private ArrayList<IItem> mMemberList = null;
	/**
	 * These fields point at the views of the row bound most recently and are overwritten on every
	 * getView call.
	 */
	private TextView mTvItemName;
	private ImageView mIvItemAvatar;// 头像
	
	private static final int MIN_WIDTH = 310;

	public MsgListAtItemAdapter(Context context, ArrayList<IItem> data)
	{
		mContext = context;
		mMemberList = data;
	}

	@Override
	public int getCount()
	{
		return mMemberList.size();
	}

	@Override
	public Object getItem(int position)
	{
		return mMemberList.get(position);
	}

	@Override
	public long getItemId(int position)
	{
		return 0;
	}
	
	@Override
	public View getView(final int position, View convertView, ViewGroup parent)
	{
		if (convertView == null)
		{
			// Inflation happens only when no recycled row is given; because there is no holder,
			// the child views are looked up again on every call.
			convertView = View.inflate(mContext, R.layout.mms_at_fragment_item, null);
		}

		mTvItemName = (TextView)convertView.findViewById(R.id.tv_mms_menu_item_name);
		mIvItemAvatar = (ImageView) convertView.findViewById(R.id.iv_mms_menu_item);
		
		String name = Util.getNameOrAlias(mMemberList.get(position).getItemId(), Util.getCurrentProfileId());
		mTvItemName.setText(name);
		
		ImageUtil.imageLoaderAvatar(MsgAtItemAdapter.class.getSimpleName(), mIvItemAvatar, mMemberList.get(position).getItemId(), 200);
		
		return convertView;
	}

	/**
	 * Only replaces the reference; the list is not redrawn until the caller invokes
	 * notifyDataSetChanged.
	 */
	public void RefreshGroupList(ArrayList<IItem> memberList)
	{
		mMemberList = memberList;
	}
}
