/*
 * Binds the selection list rows from the same list and map objects the activity fills, so it shows
 * their changes only after the activity calls notifyDataSetChanged. Each row shows a label, a
 * number, an avatar and a check box, marked when the row's number is among the picked numbers.
 */
package com.quarovex.freeppmobile.android.ui.mms.conv;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quarovex.freeppmobile.android.R;
import com.quarovex.freeppmobile.android.entity.Contact;
import com.quarovex.freeppmobile.android.entity.VcardUiEntity;
import com.quarovex.freeppmobile.android.utility.ConvMMSUtil;

import java.util.List;
import java.util.Map;

public class SelectContactListAdapter extends BaseAdapter {

	/**
	 * Reassigned on each getView call to the holder of the row being bound.
	 */
	private ItemViewBuffer mItemBuffer;
	private List<String> mSelectedNumber;// To save number objects are selected.
	private List<Contact> mContactData;//Contact data list
	private Context mContext;

	private Map<String, VcardUiEntity> mVcards;

	public SelectContactListAdapter(Context context, List<String> numbers, List<Contact> contactDatas, Map<String, VcardUiEntity> vcards) {
		super();
		mContext = context;
		mSelectedNumber = numbers;
		mContactData = contactDatas;
		mVcards = vcards;
	}

	@Override
	public int getCount() {
		return mContactData.size();
	}

	@Override
	public Object getItem(int position) {
		return mContactData.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(R.layout.mms_listview_selected_item, null);
			// View lookups are cached in the tag, so recycled rows skip findViewById.
			mItemBuffer = new ItemViewBuffer(convertView);
			convertView.setTag(mItemBuffer);
		} else {
			mItemBuffer = (ItemViewBuffer)convertView.getTag();
		}

		// Get the correct data.
		Contact tempContact = mContactData.get(position);
		// Stays null when there is no map or no card for this number, and later steps handle that.
		VcardUiEntity tempVcard = null;
		if (mVcards != null) {
			tempVcard = mVcards.get(tempContact.getDisplayNumber());
		}
		// Label order is the contact name, then the card nickname, then the number; a non-empty
		// search-highlighted name or number replaces the plain text.
		CharSequence displayNumber = tempContact.getDisplayNumber();
		if (!TextUtils.isEmpty(tempContact.getDisplayName())) {
			displayNumber = tempContact.getDisplayName();
		} else if (tempVcard != null && !TextUtils.isEmpty(tempVcard.getNickname())) {
			displayNumber = tempVcard.getNickname();
		}
		// setting name
		mItemBuffer.nameTV.setText(TextUtils.isEmpty(tempContact.getHighLightDisplayName()) ? displayNumber : tempContact.getHighLightDisplayName());
		// setting number
		mItemBuffer.numberTV.setText(TextUtils.isEmpty(tempContact.getHighLightDisplayNumber()) ? tempContact.getDisplayNumber() : tempContact.getHighLightDisplayNumber());
		// setting header image.
		ConvMMSUtil.getMmsShowHeaderImg(mItemBuffer.headerPhotoImg, tempContact.getDisplayNumber(), tempContact, tempVcard, null, false);
		
		// The check state is set on every bind, because recycled views keep the previous row's
		// background.
		if (mSelectedNumber != null && mSelectedNumber.size() > 0 && 
				mSelectedNumber.contains(tempContact.getDisplayNumber()) ) {
			mItemBuffer.checkBox.setBackgroundResource(R.drawable.bg_checkbox_pressed);
		} else {
			mItemBuffer.checkBox.setBackgroundResource(R.drawable.bg_checkbox_normal);
		}

		// setting layout
		if (position == mContactData.size() - 1) {
			mItemBuffer.underLine.setVisibility(View.GONE);
			mItemBuffer.wholeLine.setVisibility(View.VISIBLE);
		} else {
			mItemBuffer.underLine.setVisibility(View.VISIBLE);
			mItemBuffer.wholeLine.setVisibility(View.GONE);
		}
		return convertView;
	}

	private class ItemViewBuffer {
		RelativeLayout rootView;
		ImageView headerPhotoImg;
		TextView nameTV;
		TextView numberTV;
		ImageView checkBox;
		ImageView underLine;
		ImageView wholeLine;

		ItemViewBuffer(View convertView) {
			rootView = (RelativeLayout)convertView.findViewById(R.id.root);
			headerPhotoImg = (ImageView)convertView.findViewById(R.id.headerphoto);
			nameTV = (TextView)convertView.findViewById(R.id.name);
			numberTV = (TextView)convertView.findViewById(R.id.number);
			checkBox = (ImageView)convertView.findViewById(R.id.selectedimg);
			underLine = (ImageView)convertView.findViewById(R.id.underline);
			wholeLine = (ImageView)convertView.findViewById(R.id.whole_underline);
		}
	}


}
