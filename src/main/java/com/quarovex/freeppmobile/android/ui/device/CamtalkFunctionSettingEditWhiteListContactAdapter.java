/*
 * Supplies a list view with the rows for editing a contact whitelist. Each row shows a name, a
 * number, a photo and a check image taken from one EditWhiteListContactNode. getView uses a node's
 * highlighted name or number when one is set and its plain text otherwise. Highlights are set by
 * the node's match methods and cleared by cleanHighLight, and changedata swaps the list and
 * redraws it. Photos begin as a placeholder and are replaced by a vcard bitmap or by a cached
 * image result when one is available.
 */
package com.quarovex.freeppmobile.android.ui.device;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.BackgroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.quarovex.freeppmobile.android.R;
import com.elvefen.faces.android.manager.impl.VcardManagerImpl;
import com.elvefen.faces.android.system.Freepp;
import com.elvefen.faces.android.utility.ImageAsyncLoader;
import com.elvefen.faces.android.utility.ImageRequest;
import com.elvefen.faces.android.utility.ImageResult;
import com.elvefen.faces.android.utility.ImageUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class CamtalkFunctionSettingEditWhiteListContactAdapter extends BaseAdapter
{
    public static final String TAG = CamtalkFunctionSettingEditWhiteListContactAdapter.class.getSimpleName();

	private List<EditWhiteListContactNode> rawContacts;
	private Context mContext;
	/**
	 * One span instance is shared by every node's highlight. It is built when the class loads,
	 * from Freepp.context, so that context must be set before this class is first used.
	 */
	private static BackgroundColorSpan backgroundColorSpan = new BackgroundColorSpan(Freepp.context.getResources().getColor(R.color.search_Highlight));
	private boolean isSelectable = true;
	
	/**
	 * A null list becomes an empty one, so getCount returns 0. A non-null list is held by
	 * reference, so the caller's later edits show after notifyDataSetChanged.
	 */
	public CamtalkFunctionSettingEditWhiteListContactAdapter(Context context, List<EditWhiteListContactNode> argContacts) {
		mContext = context;
		if (argContacts == null) {
			rawContacts = new ArrayList<EditWhiteListContactNode>();
		} else {
			rawContacts = argContacts;
		}
	}

    /**
     * The given list replaces the current one as it is, and attached views are told to redraw.
     */
    public void changedata(List<EditWhiteListContactNode> data)
    {
        rawContacts = data;
        notifyDataSetChanged();
    }

    @Override
	public int getCount() {
		return rawContacts.size();
	}

	@Override
	public Object getItem(int position) {
		return rawContacts.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The row position doubles as the id, so ids shift whenever the list changes.
		return position;
	}
	
	/**
	 * Only getView reads this flag, so it affects only rows drawn after the call.
	 */
	public void setListSelectable(boolean selectable) {
		isSelectable = selectable;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled row reuses the holder stored in its tag, so findViewById runs only once for
		// each inflated row.
		ViewHolder holder = null;
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(
					R.layout.camtalk_function_setting_answer_contact_list_item, null);
			holder = new ViewHolder(convertView);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		EditWhiteListContactNode currentContact = rawContacts.get(position);
		int photoType = 0;
		String photoKey = null;
		if (!isSelectable) {
			// INVISIBLE keeps the check image's space, so the layout doesn't shift.
			holder.checkbutton.setVisibility(View.INVISIBLE);
		}
		
		if(currentContact.getHighLightDisplayName()!=null){
			holder.name.setText(currentContact.getHighLightDisplayName());
		}else{
			holder.name.setText(currentContact.getDisplayName());
		}
		
		if(currentContact.getHighLightDisplayNumber()!=null){
			holder.number.setText(currentContact.getHighLightDisplayNumber());
		}else{
			holder.number.setText(currentContact.getDisplayNumber());
		}
		
		// The photo is reset first because a recycled row still shows the previous contact's
		// image, and the placeholder stays when no bitmap is found below.
		holder.photo.setImageResource(R.drawable.contact_header);
		
		if (currentContact.isSelected()) {
			holder.checkbutton.setImageResource(R.drawable.bg_checkbox_pressed);
		} else {
			holder.checkbutton.setImageResource(R.drawable.bg_checkbox_normal);
		}
		
		// contact id -2 marks a vcard entry, its photo comes from the vcard manager
		if (currentContact.getContactId() == -2) {
			// Vcard bitmaps are looked up by the display number, not by the contact id.
			Bitmap bitmap = VcardManagerImpl.getInstances().getVcardBitmap(currentContact.getDisplayNumber());
			if (bitmap != null) {
				holder.photo.setImageBitmap(ImageUtil.toRoundBitmap(bitmap));
			}
		} else {
			// image request types: 501 freepp contact default photo, 502 normal contact photo
			if (currentContact.isIsfreeppContact() && currentContact.getPhotoId() == 0) {
				photoType = ImageRequest.TYPE_REQ_AVATAR_BY_CONTACTID;
				photoKey = String.valueOf(currentContact.getContactId());
			} else {
				photoType = ImageRequest.TYPE_REQ_HEADERIMG_BY_PHOTOID;
				photoKey = String.valueOf(currentContact.getPhotoId());
			}

			if (photoType > 0) {
				ImageRequest req = new ImageRequest();
				req.type = photoType;
				req.key = photoKey;
				// The requester is the row's number, so results can be matched to the contact that
				// asked.
				req.requester = currentContact.getDisplayNumber();
				req.isSquare = false;

				// The image is used only when a result with a bitmap comes back from this call,
				// and otherwise the placeholder stays for this draw.
				ImageResult imgResult = ImageAsyncLoader.sendPendingRequestQuryCache(req);
				if (imgResult != null && imgResult.getBitmap() != null) {
					holder.photo.setImageBitmap(imgResult.getBitmap());
				}
			}
		}
		return convertView;
	}
	
	/**
	 * Holds one contact's data, its selected state and optional highlighted copies of its name and
	 * number.
	 */
	public static class EditWhiteListContactNode
	{
		String Contact_Name = null;
		String Contact_Number = null;
		boolean be_selected = false;
		long Contact_ID;
		/**
		 * -1 is the default when no photo id is given.
		 */
		private long Contact_photoId = -1;
		private boolean isfreeppContact = true;
		// 高亮显示名字
		private SpannableStringBuilder highLightDisplayName;
		// 高亮显示号码
		private SpannableStringBuilder highLightDisplayNumber;
		
		public EditWhiteListContactNode(long ID) {
			Contact_ID = ID;
		}

		public EditWhiteListContactNode(long ID, String Name, String Number) {
			Contact_ID = ID;
			// Name and Number must not be null, because new String throws on a null argument.
			Contact_Name = new String(Name);
			Contact_Number = new String(Number);
		}
		public EditWhiteListContactNode(long ID, String Name, String Number, long photoId) {
			Contact_ID = ID;
			Contact_Name = new String(Name);
			Contact_Number = new String(Number);
			Contact_photoId = photoId;
		}

		public long getContactId()
		{
			return Contact_ID;
		}

		public String getDisplayName()
		{
			return Contact_Name;
		}

		public String getDisplayNumber()
		{
			return Contact_Number;
		}

		public boolean isSelected()
		{
			return be_selected;
		}

		public void set_selected(boolean value)
		{
			be_selected = value;
		}

		public long getPhotoId() {
			return Contact_photoId;
		}

		public boolean isIsfreeppContact() {
			return isfreeppContact;
		}

		public SpannableStringBuilder getHighLightDisplayName() {
			return highLightDisplayName;
		}

		public SpannableStringBuilder getHighLightDisplayNumber() {
			return highLightDisplayNumber;
		}
		
		/**
		 * Once both highlights are null, getView falls back to the plain name and number.
		 */
		public void cleanHighLight(){
			highLightDisplayName = null;
			highLightDisplayNumber = null;
		}
		
		/**
		 * Returns true and sets a highlight over the first case-insensitive match. For example,
		 * name "Anna Lee" with filter "LEE" matches at index 5, and the span covers 5 to 8. On a
		 * miss the earlier highlight is left as it was, so call cleanHighLight first to drop it.
		 */
		public boolean HighLightMatchName(String filter){
			boolean ishighlight = false;   //记录匹配高亮高亮结果
			// A null name or a null filter clears the name highlight and reports no match.
			if(Contact_Name==null||filter==null){
				highLightDisplayName = null;
				return ishighlight;
			}
			// The match is found case-insensitively on the original name, character by character,
			// so the index and the filter's length line up with the name the span is placed on.
			int index = -1;
			for (int i = 0; i + filter.length() <= Contact_Name.length(); i++) {
				if (Contact_Name.regionMatches(true, i, filter, 0, filter.length())) {
					index = i;
					break;
				}
			}
			if(index!=-1){
				int highLightEnd = index + filter.length();
				highLightDisplayName = new SpannableStringBuilder(Contact_Name);
				highLightDisplayName.setSpan(backgroundColorSpan, index, highLightEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				ishighlight=true;
			}
			return ishighlight;
		}

		/**
		 * Matches case-sensitively as a plain substring. For example, "0912345678" with filter
		 * "234" gives index 3, and the span covers 3 to 6. On a miss the earlier highlight is
		 * kept.
		 */
		public boolean HighLightMatchNumber(String filter){
			boolean ishighlight = false;   //记录匹配高亮高亮结果
			if(Contact_Number==null||filter==null){
				highLightDisplayNumber = null;
				return ishighlight;
			}
			String matchFilter = filter;
			String matchSource = Contact_Number;
			
			int index = matchSource.indexOf(matchFilter);
			if(index!=-1){
				
				int highLightEnd = index + filter.length();
				highLightDisplayNumber = new SpannableStringBuilder(Contact_Number);
				highLightDisplayNumber.setSpan(backgroundColorSpan, index, highLightEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				ishighlight=true;
			}
			return ishighlight;
		}
	}
	
	
	/**
	 * Holds a row's four child views so that they are looked up only once.
	 */
	public class ViewHolder {
		ImageView photo;
		TextView name;
		TextView number;
		ImageView checkbutton;

		ViewHolder(View convertView){
			this.photo            = (ImageView) convertView.findViewById(R.id.camtalk_whitelist_contact_photo);
			this.name             = (TextView)  convertView.findViewById(R.id.camtalk_whitelist_contact_name);
			this.number           = (TextView)  convertView.findViewById(R.id.camtalk_whitelist_contact_number);
			this.checkbutton      = (ImageView) convertView.findViewById(R.id.camtalk_whitelist_contact_selected);
		}
	}
}
