/*
 * Lists the device's contacts by phone number or by email address, chosen by the "mode" intent
 * extra, and places an outbound call when a row is tapped. LoadContactAsyncTask loads the contacts
 * off the main thread, then points both contacts (the full list) and searchContacts (the rows the
 * adapter shows) at the result. Each keystroke in the search box runs the adapter's Filter, which
 * builds a new list from contacts by case-insensitive name match and swaps it into searchContacts.
 * A row tap uses its position in searchContacts: if outbound calling is enabled it dials the
 * contact's first number, otherwise it opens OutBoundSettingActivity.
 */
package com.elvefen.faces.android.ui.outbound;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elvefen.faces.android.R;
import com.elvefen.faces.android.entity.nim.ContactInfo;
import com.elvefen.faces.android.manager.CallManager;
import com.elvefen.faces.android.system.Freepp;
import com.elvefen.faces.android.ui.base.BaseActivity;
import com.elvefen.faces.android.ui.widget.SearchEditText;
import com.elvefen.faces.android.utility.Print;
import com.elvefen.faces.android.utility.ThemeUtils;
import com.elvefen.faces.android.utility.Util;
import com.elvefen.faces.android.utility.e164.E164Util;

import java.util.ArrayList;
import java.util.List;

public class OutBoundContactActivity extends BaseActivity implements View.OnClickListener,
		TextWatcher, AdapterView.OnItemClickListener {

	private static final String TAG = OutBoundContactActivity.class.getSimpleName();
	private RelativeLayout titleBar;
	private ImageButton btnBack;
	private SMSContactAdapter mAdapter;
	private ListView m_searchListView;
	private SearchEditText m_searchEditText;
	/**
	 * Full loaded list; the filter reads it but never edits it, so any query, including an empty
	 * one, is matched against every contact.
	 */
	List<ContactInfo> contacts = new ArrayList<ContactInfo>();
	/**
	 * Rows currently shown; adapter positions index into this list, not into contacts, and it
	 * stays empty until loading finishes.
	 */
	List<ContactInfo> searchContacts = new ArrayList<ContactInfo>();
	private int select_position;
	private Button inviteBtn;
	private TextView titleName;
	/**
	 * Holds CONTACT_MODE_PHONE or CONTACT_MODE_EMAIL, read from the intent in onCreate; it picks
	 * the title, the loader used and which field each row shows.
	 */
	private int mode = 1;
	public static final int CONTACT_MODE_EMAIL = 0;
	public static final int CONTACT_MODE_PHONE = 1;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_out_bound_contact);

		titleBar = (RelativeLayout) findViewById(R.id.toggle_bar);
		titleBar.setBackgroundColor(ThemeUtils.getColorByIndex());
		titleName = (TextView)findViewById(R.id.tv_tip);
		m_searchEditText = (SearchEditText) findViewById(R.id.searchview_edittext);
		m_searchEditText.addTextChangedListener(this);
		
		m_searchEditText.setOnClearButtonClickedEvent(new SearchEditText.OnClearButtonClickedEvent() {
			@Override
			public void onClearButtonClicked() {
			}
		});
		mAdapter = new SMSContactAdapter();
		m_searchListView = (ListView) findViewById(R.id.searchview_listview);
		m_searchListView.setOnItemClickListener(this);
		m_searchListView.setAdapter(mAdapter);

		btnBack = (ImageButton) findViewById(R.id.btn_title_back);
		btnBack.setOnClickListener(new android.view.View.OnClickListener() {

			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		// A missing extra falls back to phone mode; any value other than 0 or 1 sets no title, and
		// loads and shows emails, because only phone mode is tested in doInBackground and getView.
		mode = this.getIntent().getIntExtra("mode", CONTACT_MODE_PHONE);
		
		if(mode == CONTACT_MODE_PHONE){
			titleName.setText(R.string.STRID_024_028);
		}else if(mode == CONTACT_MODE_EMAIL){
			titleName.setText(R.string.STRID_066_013);
		}
		// The loaded lists reach the adapter only in onPostExecute, on the main thread.
		new LoadContactAsyncTask().execute();
		inviteBtn = (Button) findViewById(R.id.inviteBtn);
		ThemeUtils.applyColorByIndex(inviteBtn.getBackground());
	}
	
	@Override
	protected void onPause() {
		super.onPause();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Rebinds the visible rows so getView reads again whether outbound calling is enabled.
		if(mAdapter!=null){
			mAdapter.notifyDataSetChanged();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {
	}

	/**
	 * Caches a row's child views in the row's tag so recycled rows skip the findViewById lookups.
	 */
	private class ViewHolder {
		TextView name;
		TextView phone;
		Button btnSaving;
		RadioButton mRadioButton;
	}

	/**
	 * Backed by searchContacts, so each swap of that list followed by notifyDataSetChanged changes
	 * what the ListView shows.
	 */
	private class SMSContactAdapter extends BaseAdapter implements Filterable {

		@Override
		public int getCount() {
			return searchContacts.size();
		}

		@Override
		public Object getItem(int position) {
			return searchContacts.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			// convertView is null only when the ListView has no recycled row; otherwise the holder
			// stored in its tag is reused.
			if (convertView == null) {
				convertView = getLayoutInflater().inflate(R.layout.outboundcall_contact_item, null);
				holder = new ViewHolder();
				holder.name = (TextView) convertView.findViewById(R.id.name);
				holder.phone = (TextView) convertView.findViewById(R.id.phone);
				holder.btnSaving = (Button)convertView.findViewById(R.id.saving_call);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			
			// When outbound calling is enabled, the button gets a handler that takes the same
			// steps as onItemClick; in both branches its visibility is set to GONE.
			if (OutboundManager.getInstance().isOuboundEnabled()){
				holder.btnSaving.setVisibility(View.GONE);
				holder.btnSaving.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						
						if (OutboundManager.getInstance().isOuboundEnabled()){
							// position is captured when the row is bound and is looked up in
							// searchContacts when the button is clicked.
							ContactInfo info = searchContacts.get(position);
								String url = Freepp.getConfig().getString("key.cur.account.ccode",
										"");
							String number = E164Util.getInstance().convertToE164OutBound(info.getPhoneNumbers().get(0),
										url);
								CallManager.getInstance().makeOutboundCall(number, OutboundManager.getInstance().getCurrentRouterId(), 1);
							Print.e(TAG, "onItemClick: 聯繫人列表撥打出去");
							Print.e(TAG, "電話號碼：" + info.getPhoneNumbers() + "            節費碼： " + OutboundManager.getInstance().getCurrentRouterId());
						} else{
							Intent intent = new Intent();
							intent.setClass(OutBoundContactActivity.this, OutBoundSettingActivity.class);
							startActivity(intent);
						}
					}
				});
			} else{
				holder.btnSaving.setVisibility(View.GONE);
			}
			
			ContactInfo mContactInfo = searchContacts.get(position);
			
			holder.name.setText(mContactInfo.getName());
			
			// Shows the first phone number in phone mode and the first email address in any other
			// mode.
			if(mode == CONTACT_MODE_PHONE){
				holder.phone.setText(mContactInfo.getPhoneNumbers().get(0));
			}else{
				holder.phone.setText(mContactInfo.getEmails().get(0));
			}
			
			return convertView;
		}

		@Override
		public Filter getFilter() {
			// Creates a new Filter on every call, so one per keystroke; android.widget.Filter runs
			// performFiltering on a worker thread and publishResults on the main thread.
			return new Filter() {
				@Override
				protected void publishResults(CharSequence constraint, FilterResults results) {
					// Replaces the shown list with the freshly built copy and leaves contacts as
					// it was.
					searchContacts = (List<ContactInfo>) results.values;
					notifyDataSetChanged();
				}

				@Override
				protected FilterResults performFiltering(CharSequence constraint) {
					FilterResults results = new FilterResults();
					ArrayList<ContactInfo> filteredContactSMS = new ArrayList<ContactInfo>();
					// The query and each name are both lowercased, so matching ignores case:
					// typing "AR" becomes "ar" and matches a contact named "Pharmacy". An empty
					// query matches everyone, because every string contains the empty string.
					CharSequence sequence = constraint.toString().toLowerCase();

					for (int i = 0; i < contacts.size(); i++) {
						if (contacts.get(i).getName().toLowerCase().contains((sequence.toString()))) {
							filteredContactSMS.add(contacts.get(i));
						}
					}
					results.count = filteredContactSMS.size();
					results.values = filteredContactSMS;
					return results;
				}
			};
		}
	}
	
	@Override
	public void onBackPressed() {
		setResult(RESULT_CANCELED);
		super.onBackPressed();
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		// Refilters the full list with the whole current text, not just the changed characters.
		mAdapter.getFilter().filter(s);
	}

	@Override
	public void afterTextChanged(Editable s) {
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	
	/**
	 * Loads contacts on a background thread; showProDlg in onPreExecute and hideProDlg in
	 * onPostExecute bracket the load on the main thread.
	 */
	private class LoadContactAsyncTask extends AsyncTask<Void, Void, Void>{
		
		private List<ContactInfo> loadedContacts;
		
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			contacts = loadedContacts;
			// Both fields point at the same list at first; the filter always builds a new list
			// instead of editing searchContacts, so contacts keeps the full set.
			searchContacts = contacts;
			mAdapter.notifyDataSetChanged();
			hideProDlg();
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			showProDlg(null);
		}
		
		@Override
		protected Void doInBackground(Void... params) {
			if(mode == CONTACT_MODE_PHONE){
				// Runs off the main thread; the lists the adapter reads are replaced only in
				// onPostExecute.
				loadedContacts = Util.fetchContactPhoneInformation();
			}else{
				loadedContacts = Util.fetchContactEmailInformation();
			}
			return null;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// position refers to searchContacts, so a tap maps to the filtered row that was on screen.
		if (OutboundManager.getInstance().isOuboundEnabled()){
			ContactInfo info = searchContacts.get(position);
			if (info.getPhoneNumbers().isEmpty()) {
				return;
			}
				// The value stored under key.cur.account.ccode, or an empty string if unset, is
				// passed with the number to convertToE164OutBound.
				String url = Freepp.getConfig().getString("key.cur.account.ccode",
						"");
				// Dials the first number; contacts without a phone number are skipped above.
				String number = E164Util.getInstance().convertToE164OutBound(info.getPhoneNumbers().get(0),
						url);
				// The call goes through CallManager with the router id OutboundManager currently
				// holds and a fixed third argument of 1.
				CallManager.getInstance().makeOutboundCall(number, OutboundManager.getInstance().getCurrentRouterId(), 1);
			Print.e(TAG, "onItemClick: 聯繫人列表撥打出去");
			Print.e(TAG, "電話號碼：" + info.getPhoneNumbers() + "            節費碼： " + OutboundManager.getInstance().getCurrentRouterId());
		} else{
			// With outbound calling disabled, a tap opens the settings screen instead of dialing.
			Intent intent = new Intent();
			intent.setClass(this, OutBoundSettingActivity.class);
			startActivity(intent);
		}
	}
}
