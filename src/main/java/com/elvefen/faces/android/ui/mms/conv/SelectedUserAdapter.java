/*
 * Shows one avatar per selected id, looking each id up in an IndexedList that may hold friend
 * profiles, conversations or groups. For a type 1 conversation, the friend profile is fetched
 * through NIMFriendManager. Groups are read again from GroupManager's current groups before their
 * avatar is loaded.
 */
package com.elvefen.faces.android.ui.mms.conv;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.elvefen.faces.android.R;
import com.elvefen.faces.android.db.dao.IndexedList;
import com.elvefen.faces.android.entity.nim.Conversation;
import com.elvefen.faces.android.entity.nim.FriendProfile;
import com.elvefen.faces.android.entity.nim.Group;
import com.elvefen.faces.android.manager.nim.GroupManager;
import com.elvefen.faces.android.manager.nim.NIMFriendManager;
import com.elvefen.faces.android.utility.ImageUtil;
import com.elvefen.faces.android.utility.Util;

import java.util.List;

public class SelectedUserAdapter extends BaseAdapter{
	private static final String TAG = "SelectedUserAdapter";
	private Context mContext;
	private List<String> mSelectedDatas;
	private IndexedList m_friendData;
	
	public SelectedUserAdapter(Context context, List<String> selectedIds, IndexedList friendData){
		this.mContext = context;
		this.mSelectedDatas = selectedIds;
		this.m_friendData = friendData;
	}
	@Override
	public int getCount() {
		// The row count follows the selected-id list, not the friend data.
		return mSelectedDatas.size();
	}

	@Override
	public Object getItem(int position) {
		return mSelectedDatas.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	private ItemViewBuffer mViewBuffer;
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if(convertView == null){
			convertView = LayoutInflater.from(mContext).inflate(R.layout.selected_convuser_item, null);
			mViewBuffer = new ItemViewBuffer(convertView);
			convertView.setTag(mViewBuffer);
		}else{
			mViewBuffer = (ItemViewBuffer)convertView.getTag();
		}
			
		FriendProfile friendProfile = null;
		String convId = mSelectedDatas.get(position);
		
		// Every row first asks the image loader for the generic header image, so a recycled row
		// loses its old avatar. For an id equal to "+1", this is the only image set.
		ImageUtil.imageLoaderDisplayDrawble(TAG, mViewBuffer.headerImg, R.drawable.ic_selecteduser_default_headerimg, R.drawable.ic_selecteduser_default_headerimg);
		if(!convId.equals("+1")){
			// All other ids start from the individual default avatar until an avatar loaded below
			// replaces it.
			mViewBuffer.headerImg.setImageResource(R.drawable.sidebar_avatar_individual_default);
			
			// If there is no friend data, or the id matches none of the three types, the row keeps
			// the default avatar.
			if(m_friendData != null){
				if(m_friendData.get(convId) instanceof FriendProfile){
					friendProfile = (FriendProfile) m_friendData.get(convId);
				}
				else if(m_friendData.get(convId) instanceof Conversation){
					Conversation conversation = (Conversation) m_friendData.get(convId);
					// A type 1 conversation resolves to the friend profile for the current profile
					// id. Any other type is looked up as a group by its conversation id.
					if(conversation.getConvType() == 1){
						friendProfile = NIMFriendManager.getInstance().queryFriendsProfile(Util.getCurrentProfileId(), conversation.getConvId());
					}else{
						Group group = (Group) GroupManager.getInstance().getCurrentGroups().get(conversation.getConvId());
						ImageUtil.imageLoaderAvatar(TAG, mViewBuffer.headerImg, group);
					}
				}
				else if(m_friendData.get(convId) instanceof Group){
					// The stored group is swapped for the one with the same group id in the
					// current groups before its avatar is loaded.
					Group group = (Group) GroupManager.getInstance().getCurrentGroups().get(((Group) m_friendData.get(convId)).getGroupId());
					ImageUtil.imageLoaderAvatar(TAG, mViewBuffer.headerImg, group);
				}
				
				// Only the FriendProfile branch and the type 1 conversation branch set this.
				if(friendProfile!=null){
					ImageUtil.imageLoaderAvatar(TAG, mViewBuffer.headerImg, friendProfile);
				}
			}
		}
		return convertView;
	}

	private class ItemViewBuffer{
		ImageView headerImg;	
		
		ItemViewBuffer(View root){
			headerImg = (ImageView)root.findViewById(R.id.select_contact_photo);
		}
	}
}
