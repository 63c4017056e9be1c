/*
 * Feeds a grid of group members, where each list entry is a number string. The entry "+1" is drawn
 * as an add-member button with its name hidden. Any other number takes its display name and avatar
 * from ConvMMSUtil, using that number's Contact and VcardUiEntity from the maps plus the shared
 * SpecialService. Rows are recycled through a holder stored in each view's tag.
 */
package com.quarovex.freeppmobile.android.ui.mms.conv;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.quarovex.freeppmobile.android.R;
import com.quarovex.freeppmobile.android.entity.Contact;
import com.quarovex.freeppmobile.android.entity.SpecialService;
import com.quarovex.freeppmobile.android.entity.VcardUiEntity;
import com.quarovex.freeppmobile.android.utility.ConvMMSUtil;

import java.util.List;
import java.util.Map;

public class GroupManagerAdapter extends BaseAdapter {

	private List<String>               mAllData;
	private Map<String, Contact>	   mContacts;
    private Map<String, VcardUiEntity> mVcards;
    
	private ItemViewBuffer             mItemBuffer;
	private Context                    mContext;
	private SpecialService             mSpecialObj = null;
	
	public GroupManagerAdapter(Context context, List<String> list, 
			Map<String, Contact> contacts, Map<String, VcardUiEntity> vcards, SpecialService specialObj) {
		mContext      = context;
		mAllData      = list;
		mContacts     = contacts;
		mVcards       = vcards;
		mSpecialObj   = specialObj;
	}
	
	@Override
	public int getCount() {
		return mAllData.size();
	}

	@Override
	public Object getItem(int position) {
		return mAllData.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the item id, so ids are not stable if the list is reordered.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if(convertView == null){
			// The cast requires the context to be an Activity; a plain Context fails here with a
			// ClassCastException.
			convertView = ((Activity) mContext).getLayoutInflater().inflate(R.layout.groupmanager_gridview_item,null);
			// mItemBuffer is only scratch for the current getView call, not per-row state.
			mItemBuffer = new ItemViewBuffer(convertView);
			convertView.setTag(mItemBuffer);
		} else {
			mItemBuffer = (ItemViewBuffer)convertView.getTag();
		}

		String number = mAllData.get(position);

		// "+1" marks the add-member cell
		if(number.equals("+1")){
			// INVISIBLE rather than GONE keeps the name's space, so the add cell lines up with
			// member cells.
			mItemBuffer.nameTV.setVisibility(View.INVISIBLE);
			mItemBuffer.headerImgView.setImageResource(R.drawable.btn_addmember_in_convmanager);
		}else{
			// A number missing from either map yields null, which is passed on to ConvMMSUtil as
			// is.
			Contact               tempContact   = mContacts.get(number);
			VcardUiEntity         tempVcard = mVcards.get(number);
			
			boolean isService = ConvMMSUtil.isServiceNum(number);
			
			// This must be reset because a recycled view may come from the "+1" cell with its name
			// hidden.
			mItemBuffer.nameTV.setVisibility(View.VISIBLE);
			mItemBuffer.nameTV.setText(ConvMMSUtil.getMmsShowName(number, tempContact, tempVcard, mSpecialObj, isService));
			ConvMMSUtil.getMmsShowHeaderImg(mItemBuffer.headerImgView, number, tempContact, tempVcard, mSpecialObj, isService);
		}
		
		return convertView;
	}
	
	private class ItemViewBuffer {
		ImageView headerImgView;
		TextView  nameTV;
		
		public ItemViewBuffer(View convertView) {
			headerImgView = (ImageView)convertView.findViewById(R.id.headerimg);
			nameTV        = (TextView)convertView.findViewById(R.id.name);
		 }
	  
	}
}
