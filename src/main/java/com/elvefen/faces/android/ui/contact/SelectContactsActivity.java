/*
 * Screen for picking one device contact, by phone number or by email, and handing it back to the
 * calling screen. onCreate reads the mode from the intent and starts a background load that fills
 * contacts, the full list, and points searchContacts, the list on screen, at it. Typing replaces
 * searchContacts with a filtered copy through the adapter's Filter. Tapping a row flags that
 * ContactInfo as selected and arms the invite button. Invite returns RESULT_OK with the first
 * phone number or email under "target", while back returns RESULT_CANCELED.
 */
package com.elvefen.faces.android.ui.contact;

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
import com.elvefen.faces.android.ui.base.BaseActivity;
import com.elvefen.faces.android.ui.widget.SearchEditText;
import com.elvefen.faces.android.utility.ThemeUtils;
import com.elvefen.faces.android.utility.Util;

import java.util.ArrayList;
import java.util.List;

public class SelectContactsActivity extends BaseActivity implements View.OnClickListener, TextWatcher, AdapterView.OnItemClickListener
{
	/**
	 * Every contact loaded for the current mode; filtering always starts from this list.
	 */
	List<ContactInfo> contacts = new ArrayList<ContactInfo>();
	/**
	 * Rows currently shown. The adapter, item clicks and the invite button all index into this
	 * list, so positions must refer to it.
	 */
	List<ContactInfo> searchContacts = new ArrayList<ContactInfo>();
	private RelativeLayout titleBar;
	private ImageButton btnBack;
	private TextView titleName;
	private SearchEditText m_searchEditText;
	private ListView m_searchListView;
    private Button inviteBtn;
	
	private SMSContactAdapter mAdapter;
	/**
	 * Index of the last tapped row within searchContacts at tap time.
	 */
	private int select_position;
	public static final int CONTACT_MODE_EMAIL = 0;
	public static final int CONTACT_MODE_PHONE = 1;

	private int mode = CONTACT_MODE_PHONE;
	private class ViewHolder
	{
		RadioButton mRadioButton;
		TextView name;
		TextView phone;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_search_contact);	
		titleBar = (RelativeLayout) findViewById(R.id.toggle_bar);
        titleBar.setBackgroundColor(ThemeUtils.getColorByIndex());		
		titleName = (TextView) findViewById(R.id.tv_tip);
		m_searchEditText = (SearchEditText) findViewById(R.id.searchview_edittext);
		m_searchEditText.addTextChangedListener(this);
		
		/** search view event */
		m_searchEditText.setOnClearButtonClickedEvent(new SearchEditText.OnClearButtonClickedEvent()
		{
			@Override
			public void onClearButtonClicked()
			{
			}
		});
		
		this.mAdapter = new SMSContactAdapter();
		m_searchListView = (ListView) findViewById(R.id.searchview_listview);
		m_searchListView.setOnItemClickListener(this);
		m_searchListView.setAdapter(mAdapter);
		
		btnBack = (ImageButton) findViewById(R.id.btn_title_back);
		btnBack.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View v)
            {
                onBackPressed();
            }
		    
		});

		
	    // A missing extra selects email mode, even though the field starts as phone mode. Any
	    // value other than the two constants leaves the title unset.
	    mode = getIntent().getIntExtra("mode", CONTACT_MODE_EMAIL);
	    if(mode == CONTACT_MODE_PHONE)
	        titleName.setText(R.string.STRID_055_030);
	    else if(mode == CONTACT_MODE_EMAIL)
            titleName.setText(R.string.STRID_066_013);
	    
		// The adapter is already attached; until onPostExecute notifies it, it shows the empty
		// initial list.
		new LoadContactAsyncTask().execute();
		
        inviteBtn = (Button) findViewById(R.id.inviteBtn);
        ThemeUtils.applyColorByIndex(inviteBtn.getBackground());
	}

	@Override
	protected void onPause()
	{
		super.onPause();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
	}

	@Override
	public void onBackPressed()
	{
	    setResult(RESULT_CANCELED);	
		super.onBackPressed();
	}

	
	private class LoadContactAsyncTask extends AsyncTask <Void, Void, Void>
	{
		@Override
		protected void onPostExecute(Void result)
		{
			super.onPostExecute(result);
			
			mAdapter.notifyDataSetChanged();
			hideProDlg();
		}

		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();
			showProDlg(null);

		}

		@Override
		protected Void doInBackground(Void... params)
		{
		    // Runs on a worker thread; every mode other than phone loads emails.
		    if(mode == CONTACT_MODE_PHONE)
		        contacts = Util.fetchContactPhoneInformation();
		    else
		        contacts = Util.fetchContactEmailInformation();
		    
			// Both fields then refer to the same list object until the first filter replaces
			// searchContacts.
			searchContacts = contacts;
			return null;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
	    // Only rows in the shown list have their flag set or cleared. Contacts hidden by the
	    // current filter keep whatever flag they had.
	    for (int i=0;i<searchContacts.size();i++){
			if (i == position){
				select_position = position;
				searchContacts.get(i).setSelect(true);
			}else{
				searchContacts.get(i).setSelect(false);
			}
		}
		mAdapter.notifyDataSetChanged();
		final ContactInfo selected = searchContacts.get(position);
		// The invite button gets its listener only here, so it does nothing until a row has been
		// tapped. Each tap replaces the previous listener.
		inviteBtn.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View v)
            {
                // The contact tapped is kept as it was at tap time, so filtering again after
                // tapping does not change which contact is returned.
                final ContactInfo c = selected;
                
                Intent i = new Intent();
                Bundle bundle = new Bundle();
                // The first entry is used, so each contact is expected to carry at least one
                // number or email. In any other mode no target is put, yet RESULT_OK is still
                // returned.
                if(mode == CONTACT_MODE_PHONE)
                    bundle.putString("target", c.getPhoneNumbers().get(0));
                else if (mode == CONTACT_MODE_EMAIL)
                    bundle.putString("target", c.getEmails().get(0));
                
                i.putExtras(bundle);
                setResult(RESULT_OK, i);
                finish();
            }
		    
		});
	}
	
	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count)
	{
	    // Each keystroke builds a new Filter. Its performFiltering runs off the UI thread and its
	    // result is published back on it.
	    mAdapter.getFilter().filter(s);		
	}
	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after)
	{
	}

	@Override
	public void afterTextChanged(Editable s)
	{
	}

	private class SMSContactAdapter extends BaseAdapter implements Filterable
	{
	    
        @Override
        public int getCount()
        {
            return searchContacts.size();
        }

        @Override
        public Object getItem(int position)
        {
            return searchContacts.get(position);
        }

        @Override
        public long getItemId(int position)
        {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            ViewHolder holder;
            if (convertView == null)
            {
                convertView = getLayoutInflater().inflate(R.layout.sms_contact_item, null);
                holder = new ViewHolder();
                holder.mRadioButton = (RadioButton) convertView.findViewById(R.id.text_radiobox);
                holder.name = (TextView) convertView.findViewById(R.id.name);
                holder.phone = (TextView) convertView.findViewById(R.id.phone);
                // The radio button is display only, so a tap on it reaches the list's item click
                // listener.
                holder.mRadioButton.setClickable(false);
                convertView.setTag(holder);
            }
            else{
                holder = (ViewHolder) convertView.getTag();
            }
            
            final ContactInfo c = searchContacts.get(position);
            // The check state comes from the ContactInfo flag, so recycled rows show the right
            // selection.
            holder.mRadioButton.setChecked(searchContacts.get(position).isSelect());
            holder.name.setText(c.getName());
            
            // As in the loader, every mode other than phone shows the first email.
            if(mode == CONTACT_MODE_PHONE)
                 holder.phone.setText(c.getPhoneNumbers().get(0));
            else
                 holder.phone.setText(c.getEmails().get(0));
            
            return convertView;
        }

        @Override
        public Filter getFilter()
        {
            return new Filter()
            {
                @SuppressWarnings("unchecked")
                @Override
                protected void publishResults(CharSequence constraint, FilterResults results)
                {
                    // Replaces the shown list with a new list holding the same ContactInfo
                    // objects, so selection flags survive filtering.
                    searchContacts = (List<ContactInfo>) results.values; //has the filtered values
                    notifyDataSetChanged();
                }
 
                @Override
                protected FilterResults performFiltering(CharSequence constraint)
                {
                    FilterResults filterResults = new FilterResults();
                    ArrayList<ContactInfo> FilteredArrayNames = new ArrayList<ContactInfo>();
                    // case-insensitive match on the contact name
                    constraint =  constraint.toString().toLowerCase();
                    // The lower-casing above uses the default locale. An empty constraint matches
                    // every name, so clearing the text shows a copy of the full list. For example,
                    // "an" keeps both "Anna" and "Dan".
                    for (int i = 0; i < contacts.size(); i++)
                    {
                        ContactInfo c = contacts.get(i);
                        if (c.getName().toLowerCase().contains(constraint.toString()))
                        {
                            FilteredArrayNames.add(contacts.get(i));
                        }
                    }
                    filterResults.count = FilteredArrayNames.size();
                    filterResults.values = FilteredArrayNames;
                    return filterResults;
                }
            };
        }
	    
	}

    @Override
    public void onClick(View v)
    {
    }

}
