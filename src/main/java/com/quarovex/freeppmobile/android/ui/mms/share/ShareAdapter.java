/*
 * Feeds a selectable list that shows either contacts or conversations, chosen by the mode set
 * through setListData. Each row gets a photo, a name line, a secondary line, a radio image and a
 * divider. Contact rows read the contact list and vCard map given at construction, while
 * conversation rows resolve their contact and vCard through the contact and vCard managers. The
 * selected id is compared with each row's number or conversation id to pick the radio drawable.
 * The mode and selection must be set before the list asks for rows.
 */
package com.quarovex.freeppmobile.android.ui.mms.share;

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
import com.quarovex.freeppmobile.android.db.dao.IndexedList;
import com.quarovex.freeppmobile.android.entity.BaseConv;
import com.quarovex.freeppmobile.android.entity.Contact;
import com.quarovex.freeppmobile.android.entity.VcardUiEntity;
import com.quarovex.freeppmobile.android.manager.ContactManager;
import com.quarovex.freeppmobile.android.manager.VcardManager;
import com.quarovex.freeppmobile.android.manager.impl.ContactManagerImpl;
import com.quarovex.freeppmobile.android.manager.impl.VcardManagerImpl;
import com.quarovex.freeppmobile.android.utility.ConvMMSUtil;

import java.util.List;
import java.util.Locale;
import java.util.Map;

public class ShareAdapter extends BaseAdapter {
	private Context mContext;
	/**
	 * vCards keyed by a contact's display number; a missing entry yields null and the row falls
	 * back to the contact's own fields.
	 */
	private Map<String, VcardUiEntity> mVcards;
	private List<Contact> mContactsData;
	private IndexedList mConvsData;
	/**
	 * Holds the row most recently passed through getView and is overwritten on every call, so it
	 * only means something inside that call.
	 */
	private ItemViewBuffer mItemBuffer;
	/**
	 * List mode: 1 shows mContactsData, 2 shows mConvsData, and any other value, including the
	 * initial 0, gives an empty list.
	 */
	private int mCurrTag;
	/**
	 * Id of the chosen row, compared with a contact's display number in mode 1 or with a
	 * conversation id in mode 2; null means nothing is selected.
	 */
	private String mSelectedConvId = null;
	
	private ContactManager mContactManager;
	private VcardManager mVcardManager;

	public ShareAdapter(Context context, Map<String, VcardUiEntity> vcards, List<Contact> contactsData, IndexedList convsData) {
		mContext = context;
		mVcards = vcards;
		mContactsData = contactsData;
		mConvsData = convsData;
		mContactManager = ContactManagerImpl.getInstance();
		mVcardManager = VcardManagerImpl.getInstances();
		
	}

	/**
	 * Only stores the mode and selection; the caller has to call notifyDataSetChanged for the list
	 * to redraw with them.
	 */
	public void setListData(int type, String selectedConvId) {
		this.mCurrTag = type;
		this.mSelectedConvId = selectedConvId;
	}
	
	public void setSelectedConvId(String convid) {
		this.mSelectedConvId = convid;
	}

	@Override
	public int getCount() {
		return mCurrTag == 1 ? mContactsData.size() : mCurrTag == 2 ? mConvsData.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		// Mode 2 returns the raw IndexedList entry, which getView casts to BaseConv; unknown modes
		// return null.
		return mCurrTag == 1 ? mContactsData.get(position) : mCurrTag == 2 ?  mConvsData.get(position) : null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Reuses the holder stored as the view's tag, so the child lookups in ItemViewBuffer run
		// only when a row is first inflated.
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(R.layout.mms_listview_selected_item, null);
			mItemBuffer = new ItemViewBuffer(convertView);
			convertView.setTag(mItemBuffer);
		}else{
			mItemBuffer = (ItemViewBuffer)convertView.getTag();
		}
		
		if (mCurrTag == 1) {
			Contact tempContact = mContactsData.get(position);
			VcardUiEntity tempVcard = mVcards.get(tempContact.getDisplayNumber());
			// The name falls back in order: contact display name, then vCard nickname, then the
			// display number itself. For example, a contact with no display name and a vCard
			// nickname shows the nickname.
			CharSequence displayNumber = tempContact.getDisplayNumber();
			if(!TextUtils.isEmpty(tempContact.getDisplayName())){
				displayNumber = tempContact.getDisplayName();
			}else if(tempVcard != null && !TextUtils.isEmpty(tempVcard.getNickname())){
				displayNumber = tempVcard.getNickname();
			}
			
			// A non-empty highlighted name overrides the whole fallback chain; the number line
			// below follows the same rule with the highlighted number.
			mItemBuffer.nameTV.setText(TextUtils.isEmpty(tempContact.getHighLightDisplayName()) ? displayNumber : tempContact.getHighLightDisplayName());
			mItemBuffer.numberTV.setVisibility(View.VISIBLE);
			
			// Clear any left drawable left over on a recycled view.
			mItemBuffer.numberTV.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
			mItemBuffer.numberTV.setText(TextUtils.isEmpty(tempContact.getHighLightDisplayNumber()) ? tempContact.getDisplayNumber() : tempContact.getHighLightDisplayNumber());
			
			ConvMMSUtil.getMmsShowHeaderImg(mItemBuffer.headerPhotoView, tempContact.getDisplayNumber(), tempContact, tempVcard, null, false);
			// Both branches set the radio background because a recycled view may still carry the
			// other state.
			if (mSelectedConvId != null && mSelectedConvId.equals(tempContact.getDisplayNumber())) {
				mItemBuffer.radio.setBackgroundResource(R.drawable.bg_radio_pressed);
			}else {
				mItemBuffer.radio.setBackgroundResource(R.drawable.bg_radio_normal);
			}
			
			// The final row hides underLine and shows wholeLine, and other rows do the reverse;
			// both are set every time so a recycled view never keeps the previous row's divider.
			if (position == (mContactsData.size() - 1)) {
				mItemBuffer.underLine.setVisibility(View.GONE);
				mItemBuffer.wholeLine.setVisibility(View.VISIBLE);
			} else {
				mItemBuffer.underLine.setVisibility(View.VISIBLE);
				mItemBuffer.wholeLine.setVisibility(View.GONE);
			}
		}else if(mCurrTag == 2){
			// Type 1 conversations look up a contact and vCard using the conversation id as the
			// number; type 2 conversations use a group name and a fixed photo.
			BaseConv convObj = (BaseConv) mConvsData.get(position);
			if(convObj.convType == 1){
				Contact tempContact = mContactManager.getContactByE164Num(convObj.convId);
				VcardUiEntity tempVcard = mVcardManager.getVcardUiEntity(convObj.convId);
	            
			    mItemBuffer.nameTV.setText(ConvMMSUtil.getMmsShowName(convObj.convId, tempContact, tempVcard, null, false));
			    ConvMMSUtil.getMmsShowHeaderImg(mItemBuffer.headerPhotoView, convObj.convId, tempContact, tempVcard, null, false);
			}else if(convObj.convType == 2){
				String convName = null;
				// An explicit conversation name wins; otherwise a name is built from the member
				// numbers.
				if(!TextUtils.isEmpty(convObj.convName)){
					convName = convObj.convName;
				}else{
					convName = ConvMMSUtil.getConvName(convObj.convUserNumbers);
				}
				// Appends the member count plus one in parentheses: three member numbers and the
				// name Team give Team(4).
				convName = String.format(Locale.US, "%s(%d)", convName, convObj.convUserNumbers.size()+1);
				mItemBuffer.nameTV.setText(convName);
				mItemBuffer.headerPhotoView.setImageResource(R.drawable.ic_mms_conv_photo);
			}
			// The secondary line shows the last message text with an icon chosen by the message,
			// and is hidden when there is no last message.
			if(convObj.lastMsg != null){
				mItemBuffer.numberTV.setVisibility(View.VISIBLE);
				mItemBuffer.numberTV.setText(ConvMMSUtil.getContent(mContext, convObj.lastMsg));
				int contentLeftDrawableResid = ConvMMSUtil.getContentIconResId(convObj.lastMsg);
				mItemBuffer.numberTV.setCompoundDrawablesWithIntrinsicBounds(contentLeftDrawableResid, 0, 0, 0);
			}else{
				mItemBuffer.numberTV.setVisibility(View.GONE);
			}
			
			if (mSelectedConvId != null && mSelectedConvId.equals(convObj.convId)) {
				mItemBuffer.radio.setBackgroundResource(R.drawable.bg_radio_pressed);
			}else {
				mItemBuffer.radio.setBackgroundResource(R.drawable.bg_radio_normal);
			}

			if (position == (mConvsData.size() - 1)) {
				mItemBuffer.underLine.setVisibility(View.GONE);
				mItemBuffer.wholeLine.setVisibility(View.VISIBLE);
			} else {
				mItemBuffer.underLine.setVisibility(View.VISIBLE);
				mItemBuffer.wholeLine.setVisibility(View.GONE);
			}
		}
		return convertView;
	}

	/**
	 * Caches the child views of one inflated row so getView can rebind them without repeating
	 * findViewById.
	 */
	private class ItemViewBuffer{
		RelativeLayout rootView;
		ImageView headerPhotoView;
		TextView nameTV;
		TextView numberTV;
		ImageView radio;
		ImageView underLine;
		ImageView wholeLine;
		
		public ItemViewBuffer(View convertView){
			rootView = (RelativeLayout)convertView.findViewById(R.id.root);
			headerPhotoView = (ImageView)convertView.findViewById(R.id.headerphoto);
			nameTV = (TextView)convertView.findViewById(R.id.name);
			numberTV = (TextView)convertView.findViewById(R.id.number);
			radio = (ImageView)convertView.findViewById(R.id.selectedimg);
			underLine = (ImageView)convertView.findViewById(R.id.underline);
			wholeLine = (ImageView)convertView.findViewById(R.id.whole_underline);
		}
	}
}
