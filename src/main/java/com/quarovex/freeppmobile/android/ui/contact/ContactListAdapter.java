/*
 * Adapts a list of contacts for a ListView with alphabetic section headers, a pinned header and
 * per-contact call buttons. Whenever the list is replaced or cleared, setDisplaySectionHeaders and
 * updateIndexer run again, rebuilding a ContactsSectionIndexer from the contacts' HEAD_CHAT sort
 * keys. getView binds name, button and photo and then calls bindSectionHeader, which uses the
 * indexer to decide whether a row starts a section and whether its divider shows. The
 * pinned-header and scroll callbacks use the same indexer to keep the floating header in step with
 * the first visible row. Button clicks forward the chosen contact to the host when it is a
 * ContactActivity.
 */
package com.quarovex.freeppmobile.android.ui.contact;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.quarovex.freeppmobile.android.R;
import com.quarovex.freeppmobile.android.entity.Contact;
import com.quarovex.freeppmobile.android.manager.impl.OutboundManager;
import com.quarovex.freeppmobile.android.utility.ImageAsyncLoader;
import com.quarovex.freeppmobile.android.utility.ImageRequest;
import com.quarovex.freeppmobile.android.utility.ImageResult;
import com.quarovex.freeppmobile.android.utility.Print;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ContactListAdapter extends BaseAdapter implements SectionIndexer,AbsListView.OnScrollListener,PinnedHeaderListView.PinnedHeaderAdapter{
	public final static String TAG=ContactListAdapter.class.getSimpleName();
	private List<Contact> rawContacts;
	private Context mContext;
	/**
	 * Null until a non-empty list is indexed, and again after the list becomes empty. Every
	 * indexer method below falls back to a default while it is null.
	 */
	private SectionIndexer mIndexer;
	/**
	 * Stays false after the one-argument constructor, because that constructor does not call
	 * setDisplaySectionHeaders.
	 */
	private boolean displaySectionHeaders;
	
	/**
	 * Make section view invisible if there is any empty sort-key rawContact.
	 */
	private void setDisplaySectionHeaders() {
		
		// Check if there is any contact's sort key is empty.
		boolean sortKeyisEmpty = false;
		for (Contact contact : rawContacts) {
			if (TextUtils.isEmpty(contact.getSortKey(Contact.SortKeyType.RAW))) {
				sortKeyisEmpty = true;
			}
		}
		// True only when every contact has a non-empty RAW sort key. An empty list also yields
		// true.
		displaySectionHeaders = sortKeyisEmpty ? false : true;
	}

	/**
	 * Use this method to know this SectionHeader's visible
	 * @return true if visible,false if invisible 
	 */
	public boolean isDisplaySectionHeaders() {
		return displaySectionHeaders;
	}

	public ContactListAdapter(Context context) {
		rawContacts = new ArrayList<Contact>();
		mContext = context;
	}
	
	public ContactListAdapter(Context context,List<Contact> argContacts){
		if (argContacts == null) {
			rawContacts = new ArrayList<Contact>();	
		}else {
			// The caller's list is kept by reference, so clear() later empties that same list.
			rawContacts = argContacts;
		}
		mContext = context;
		setDisplaySectionHeaders();
		updateIndexer();
	}

	@Override
	public int getCount() {
		return rawContacts.size();
	}

	@Override
	public Object getItem(int position) {
		if (rawContacts == null || rawContacts.isEmpty() || rawContacts.size() <= position || position < 0) {
			return null;
		}
		return rawContacts.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Unlike getItem, this does not check the range and throws for an out-of-range position.
		return rawContacts.get(position).getContactId();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = newView();
		}
		final ViewCache cache = (ViewCache) convertView.getTag();
		final Contact contact=rawContacts.get(position);
		cache.name.setText(contact.getDisplayName());
		boolean isFreeppContact = contact.isIsfreeppContact();
		// A freepp contact gets the freepp button. Otherwise the saving button shows only while
		// outbound calling is enabled. Both visibilities are set in every branch so that a
		// recycled row never keeps the other contact's button.
		if (isFreeppContact){
			cache.btnFreepp.setVisibility(View.VISIBLE);
			cache.btnSaving.setVisibility(View.GONE);
			cache.btnFreepp.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (mContext instanceof ContactActivity){
						ContactActivity contactActivity=(ContactActivity)mContext;
						contactActivity.setFreeppLogoClicked(true);
						contactActivity.setCurrentOptionContact(contact);
						contactActivity.startQueryContactFreeppNumbers();
					}
				}
			});
		}else if (OutboundManager.getInstance().isOuboundEnabled()){
			cache.btnSaving.setVisibility(View.VISIBLE);
			cache.btnFreepp.setVisibility(View.GONE);
			cache.btnSaving.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (mContext instanceof ContactActivity){
						ContactActivity contactActivity=(ContactActivity)mContext;
						contactActivity.setFreeppLogoClicked(true);
						contactActivity.setCurrentOptionContact(contact);
						contactActivity.startQueryContactAllNumbers();
					}
				}
			});
		}else{
			cache.btnSaving.setVisibility(View.GONE);
			cache.btnFreepp.setVisibility(View.GONE);
		}
		// Deliver input parameters:
		// 1.Get ContactPhoto type.
		// 2.Get ContactPhoto key.
		cache.photo.setImageResource(R.drawable.contact_header);
		int photoType = 0;
		String photoKey = "";
		// Type 501, keyed by contact id, is used only for a freepp contact whose photo id is 0.
		// Every other contact uses type 502, keyed by its photo id.
		if (contact.isIsfreeppContact() && contact.getPhotoId() == 0L) {
			photoType = 501;
			photoKey = String.valueOf(contact.getContactId());
		} else {
			photoType = 502;
			photoKey = String.valueOf(contact.getPhotoId());
		}
		if (photoType > 0) {
			ImageRequest req = new ImageRequest();
			req.type = photoType;
			req.key = photoKey;
			req.isSquare = false;
			ImageResult imgResult = ImageAsyncLoader
					.sendPendingRequestQuryCache(req);
			if (imgResult != null
					&& imgResult.getBitmap() != null) {
				cache.photo.setImageBitmap(imgResult.getBitmap());
			}
		}
		bindSectionHeader(convertView, position);
		return convertView;
	}
	
	private void bindSectionHeader(View v, int position) {
		ViewCache cache = (ViewCache) v.getTag();
		//if displaySectionHeaders is false,the header is invisible.
		if(!displaySectionHeaders){
			cache.sectionView.setVisibility(View.GONE);
			cache.sectionTextView.setVisibility(View.GONE);
			cache.listDivider.setVisibility(View.VISIBLE);
		}else{
			// A row shows the section title only when it is the first position of its section. For
			// example, with sections A holding 2 and B holding 3 rows, rows 0 and 2 show headers.
			// The divider is then hidden on rows 1 and 4, the last rows of A and B.
			int section = getSectionForPosition(position);
			if (getPositionForSection(section) == position) {
				String title = (String) mIndexer.getSections()[section];
				cache.sectionTextView.setText(title);
				cache.sectionView.setVisibility(View.VISIBLE);
				cache.sectionTextView.setVisibility(View.VISIBLE);
				cache.listDivider.setVisibility(View.GONE);
			} else {
				cache.sectionView.setVisibility(View.GONE);
				cache.sectionTextView.setVisibility(View.GONE);
				cache.listDivider.setVisibility(View.VISIBLE);
			}
			//hide list divider on the last row of a section or of the list
			if (getPositionForSection(section + 1) - 1 == position||
					position == rawContacts.size() - 1) {
				cache.listDivider.setVisibility(View.GONE);
			}else{
				cache.listDivider.setVisibility(View.VISIBLE);
			}
		}
	}
	
	public View newView(){
		// mContext must be an Activity, because the inflater comes from the cast. The ViewCache
		// tag set here is what getView and bindSectionHeader read back.
		View view = ((Activity)mContext).getLayoutInflater().inflate(R.layout.contact_list_item,null);
		ViewCache cache=new ViewCache();
		cache.sectionView=view.findViewById(R.id.Layout_section);
		cache.sectionTextView=(TextView)view.findViewById(R.id.section_textView);
        cache.photo = (ImageView)view.findViewById(R.id.contact_photo);
        cache.name = (TextView)view.findViewById(R.id.contact_name);
        cache.btnFreepp = (Button) view.findViewById(R.id.freepp_call);
        cache.btnSaving = (Button) view.findViewById(R.id.saving_call);
        cache.listDivider = view.findViewById(R.id.list_divider);
        cache.backGround_view = view.findViewById(R.id.Layout_ContactListItem);
		
		view.setTag(cache);
		return view;
	}
	
	public void notifyDataSetChanged(List<Contact> contacts){
		// A null list is only logged, and the current contacts and indexer stay unchanged.
		if (contacts == null) {
			Print.w(TAG,"notifyDataSetChanged : contacts is null");
		}else {
			this.rawContacts = contacts;
			setDisplaySectionHeaders();
			updateIndexer();
			notifyDataSetChanged();
		}
	}
	
	@Override
	public int getPinnedHeaderState(int position) {
		// 0: gone, 1: visible, 2: pushed up
		int state = 0;
		if (mIndexer == null || position < 0) {
			return state;
		}
		int section = getSectionForPosition(position);
		// State 2, pushed up, is returned only on the last row before the next section. When no
		// next section exists the result is -1, so the header stays at state 1.
		int nextSectionPosition = getPositionForSection(section + 1);
		if (nextSectionPosition != -1
				&& position == nextSectionPosition - 1) {
			state = 2;
		} else {
			state = 1;
		}
		return state;
	}

	@Override
	public void configurePinnedHeader(View header, int position, int alpha) {
		if (mIndexer == null) {
			return;
		}
		// The header view itself is cast to TextView and cached in its tag on first use, so later
		// calls just update the title.
		PinnedHeaderCache cache = (PinnedHeaderCache) header.getTag();
		if(cache == null) {
			cache = new PinnedHeaderCache();
			cache.sectionTextView = (TextView) header;
			header.setTag(cache);
		}
		int section = getSectionForPosition(position);
		String title = (String) mIndexer.getSections()[section];
		cache.sectionTextView.setText(title);
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		// Forwards the first visible row so the pinned header view can recompute its state and
		// title while scrolling.
		if (view instanceof PinnedHeaderListView) {
			((PinnedHeaderListView) view).configureHeaderView(firstVisibleItem);
		}
	}

	@Override
	public Object[] getSections() {
		// Returns a single blank section while there is no indexer, so callers of getSections
		// never receive null.
		return mIndexer == null ? new String[] { " " } : mIndexer.getSections();
	}

	@Override
	public int getPositionForSection(int section) {
		return mIndexer == null ? -1 : mIndexer.getPositionForSection(section);
	}

	@Override
	public int getSectionForPosition(int position) {
		return mIndexer == null ? -1 : mIndexer.getSectionForPosition(position);
	}
	
	private void updateIndexer(){
		// 1.Array: sections
  	  //A~Z/#
		ArrayList<String> sections = new ArrayList<String>();
		// 2.Map: sectionCountMap
		HashMap<String, Integer> sectionCountMap = new HashMap<String, Integer>();
			if (rawContacts != null && rawContacts.size() > 0) {
				for (Contact contact : rawContacts) {
					// Sections are recorded in first-seen order with a running count each. For
					// example, keys A, A, B give titles [A, B] and counts [2, 1], so the contacts
					// need to be ordered with equal keys adjacent for the counts to line up with
					// positions. String.valueOf turns a null key into the text "null".
					putSection(sectionCountMap, sections,
							String.valueOf(contact.getSortKey(Contact.SortKeyType.HEAD_CHAT)));
				}
				// Data refresh: mIndexer
					int size = sections.size();
					// 1.Array: section titles
					String[] sectionStringArray = new String[size];
					// 2.Array: row count of each section
					int[] sectionPositionArray = new int[size];
					int i = 0;
					for(String string:sections) {
						sectionStringArray[i] = string;
						sectionPositionArray[i] = sectionCountMap.get(string);
						i++;
					}
					mIndexer = new ContactsSectionIndexer(sectionStringArray, sectionPositionArray);
			}else{
				mIndexer=null;
				Print.i(TAG, "Contact is empty so invisible Section");
			}
		
	}
	
	/**
	 * Counts one more contact for the given sort key and records new sections in order.
	 */
	private void putSection(HashMap<String, Integer> sectionCountMap,
			ArrayList<String> sections, String sortKey) {
		int count = 0;
		// The first sight of a key starts its count at 1 and appends it to sections. A repeated
		// key only increments its count, so sections holds no duplicates.
		if(sectionCountMap.containsKey(sortKey)) {
			count = sectionCountMap.get(sortKey);
			count ++;
		}else {
			// 1.Initialization：count
			count = 1;
			// 2.Section refresh：sections
			sections.add(sortKey);
		}
		// 3.last,refresh mapResult
		sectionCountMap.put(sortKey, count);
	}
	
	final class ViewCache {
		public View sectionView;
		public TextView sectionTextView;
        public ImageView photo;
        public TextView name;
        public Button btnFreepp;
        public Button btnSaving;
        public View listDivider;
        public View backGround_view;
	}
	final class PinnedHeaderCache {
		public TextView sectionTextView;
	}
	
	public void clear(){
		// Empties the held list in place, which is also the list given by the caller, and then
		// re-derives the header flag and the indexer. An already empty list is left alone and no
		// refresh is sent.
		if (rawContacts != null && rawContacts.size() > 0){
			rawContacts.clear();
			setDisplaySectionHeaders();
			updateIndexer();
			notifyDataSetChanged();
		}
	}
}
