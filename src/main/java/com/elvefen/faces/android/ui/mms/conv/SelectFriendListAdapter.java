/*
 * Shows a list of friend profiles as rows with a name, a round avatar and a check mark, reusing
 * one cached holder per inflated row. For each position, getView works out the display name, loads
 * the avatar through the holder held in mItemBuffer, and marks the row checked when the profile's
 * pid is in the shared selection list. In new-conversation mode, one fixed pid is greyed out and
 * disabled.
 */
package com.elvefen.faces.android.ui.mms.conv;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.elvefen.faces.android.R;
import com.elvefen.faces.android.entity.nim.FriendProfile;
import com.elvefen.faces.android.manager.nim.AvatarManager;
import com.elvefen.faces.android.manager.nim.DeviceManager;
import com.elvefen.faces.android.system.Freepp;
import com.elvefen.faces.android.utility.ImageUtil;
import com.elvefen.faces.android.utility.ThemeUtils;
import com.elvefen.faces.android.utility.Util;
import com.squareup.picasso.Picasso;

import java.util.List;

public class SelectFriendListAdapter extends BaseAdapter{	
	private Context mContext;
	/**
	 * Pids of the checked friends. When this is null or empty, no row shows as checked.
	 */
	private List<String> mSelectedNumber;
	private List<FriendProfile> m_friendtData;
	/**
	 * When true, getView greys out and disables the row that matches the fixed pid test.
	 */
	private boolean mNewConv=false;
	
	public SelectFriendListAdapter(Context context, List<String> mSelectedNumber, List<FriendProfile> friendtData, boolean newConv){
	   this.mContext=context;
	   this.mSelectedNumber = mSelectedNumber;
	   this.m_friendtData=friendtData;
	   mNewConv = newConv;
	}
	
	@Override
	public int getCount() {
		return m_friendtData.size();
	}

	@Override
	public Object getItem(int position) {
		return m_friendtData.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	
	/**
	 * Replaces the backing list by reference. The list view shows the new rows only after the
	 * adapter is notified of the change.
	 */
	public void setList(List<FriendProfile> list){
		this.m_friendtData=list;
	}
	
	/**
	 * Holds the holder of the row bound in the current getView call. getMmsShowHeaderImg reads
	 * this field, so getView must set it before that call.
	 */
	private ItemViewBuffer	mItemBuffer;
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A new row inflates the layout and stores a holder of its child views as the view tag. A
		// recycled row reuses that tag, so every field below is set again.
		if(convertView == null){
			convertView = LayoutInflater.from(mContext).inflate(R.layout.mms_listview_selected_item, null);
			mItemBuffer=new ItemViewBuffer(convertView);
			convertView.setTag(mItemBuffer);
		}else{
			mItemBuffer=(ItemViewBuffer)convertView.getTag();
		}
			
		FriendProfile fp=m_friendtData.get(position);
		String name = Util.getNameOrAlias(fp.getPid(), Util.getCurrentProfileId());
		// If no name or alias is found, the row shows a fixed string resource. Otherwise the name
		// goes through getRobotName together with the pid.
		if(name==null){
			mItemBuffer.nameTV.setText(R.string.STRID_050_067);
		}else{
			mItemBuffer.nameTV.setText(DeviceManager.getInstance().getRobotName(fp.getPid(), name));
		}
		getMmsShowHeaderImg(mItemBuffer.headerPhotoImg, fp.getPid(), fp);
		
		if((mSelectedNumber!=null)&&(mSelectedNumber.size()>0)&&(mSelectedNumber.contains(fp.getPid()))){
			mItemBuffer.checkBox.setImageResource(R.drawable.message_management_btn_check_1_h);
		}else{
			mItemBuffer.checkBox.setImageResource(R.drawable.message_management_btn_check_1_n);
		}
		// The check icon is tinted with the theme colour using SRC_ATOP, so only its own pixels
		// are recoloured.
		mItemBuffer.checkBox.getDrawable().setColorFilter(ThemeUtils.getColorByIndex(), PorterDuff.Mode.SRC_ATOP);
		
		if(position==getCount()-1){
			mItemBuffer.underLine.setVisibility(View.VISIBLE);
			mItemBuffer.wholeLine.setVisibility(View.VISIBLE);
		}else{
			mItemBuffer.underLine.setVisibility(View.VISIBLE);
			mItemBuffer.wholeLine.setVisibility(View.VISIBLE);
		}
		// Only in new-conversation mode, and only for a pid of ID type 23 that equals this fixed
		// string, the row gets a flat grey background and is disabled. Every other row gets the
		// normal item background back and is enabled, which recycled rows need.
		if(mNewConv && (Util.getIDType(fp.getPid()) == 23) && ("1f7b1ad7-4af4-4ac6-975e-56f06ac1bdca".equals(fp.getPid()))){
			convertView.setBackgroundColor(ContextCompat.getColor(mContext,R.color.RGB_d5d5d5));
			convertView.setEnabled(false);
		}else{
			setBackgroundDrawable(convertView, ContextCompat.getDrawable(mContext,R.drawable.mms_listview_item_bg));
			convertView.setEnabled(true);
		}
		return convertView;
	}

	/**
	 * Loads the avatar into the current holder's image view. A non-empty avatar URL goes through
	 * Picasso with a circle crop, using the default avatar as both placeholder and error image.
	 * Without a URL, ImageUtil loads the avatar from the profile.
	 */
	private void getMmsShowHeaderImg(ImageView mmsConvHeaderPicView,	String UserId, FriendProfile fp) {
		AvatarManager.getDefaultAvatar(UserId);
		if(!android.text.TextUtils.isEmpty(fp.getAvatarUrl())){
			Picasso.with(Freepp.context).load(fp.getAvatarUrl())
    		.transform(new ImageUtil.CircleTransform())
    		.placeholder(R.drawable.sidebar_avatar_individual_default)
    		.error(R.drawable.sidebar_avatar_individual_default)
    		.into(mItemBuffer.headerPhotoImg);
	    }else{
	    	ImageUtil.imageLoaderAvatar(SelectFriendListAdapter.class.getName(), mItemBuffer.headerPhotoImg, fp);
	    }
	}
	
	/**
	 * setBackground exists only from API 16, so older devices use setBackgroundDrawable instead.
	 */
	private void setBackgroundDrawable(View view, Drawable drawable) {
		int sdkVersion = Build.VERSION.SDK_INT;
		if (sdkVersion < 16) {
			view.setBackgroundDrawable(drawable);
		} else {
			view.setBackground(drawable);
		}
	}
	
	/**
	 * Caches the row's child views so findViewById runs only once per inflated row.
	 */
	private class ItemViewBuffer{
		ImageView headerPhotoImg;	
		TextView nameTV;
		ImageView checkBox;
		ImageView underLine;
		ImageView wholeLine;
		
		ItemViewBuffer(View root){
			headerPhotoImg=(ImageView)root.findViewById(R.id.headerphoto);
	    	nameTV=(TextView)root.findViewById(R.id.name);
	    	checkBox=(ImageView)root.findViewById(R.id.selectedimg);
	    	underLine=(ImageView)root.findViewById(R.id.underline);
	    	wholeLine=(ImageView)root.findViewById(R.id.whole_underline);
		}
	}
}
