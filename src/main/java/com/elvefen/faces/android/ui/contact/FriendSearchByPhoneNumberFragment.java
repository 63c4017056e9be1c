/*
 * Lets the user find a contact by phone number (country code plus the digits, with leading zeros
 * removed) or by email address, picked with a radio group that swaps which input is shown. The
 * search button and every onResume call checkAndSearch, which clears the shared result list,
 * validates the active field, checks connectivity and passes the query to NIMProfileManager. The
 * answer comes back later through handleMessage, while the fragment is subscribed to UiEventCenter
 * between onResume and onPause. A success adds one FriendProfile row, and tapping it opens
 * FriendInvitationActivity. The country comes from stored config at creation and can be replaced
 * through CCodeInsideActivity.
 */
package com.elvefen.faces.android.ui.contact;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.elvefen.faces.android.R;
import com.elvefen.faces.android.entity.CountryCode;
import com.elvefen.faces.android.entity.nim.FriendProfile;
import com.elvefen.faces.android.entity.nim.IItem;
import com.elvefen.faces.android.http.HttpUtil;
import com.elvefen.faces.android.manager.impl.UiEventCenter;
import com.elvefen.faces.android.manager.message.nim.NIMProfileUiMessage;
import com.elvefen.faces.android.manager.nim.NIMFriendManager;
import com.elvefen.faces.android.manager.nim.NIMProfileManager;
import com.elvefen.faces.android.system.Freepp;
import com.elvefen.faces.android.ui.base.BaseFragment;
import com.elvefen.faces.android.ui.reg.CCodeInsideActivity;
import com.elvefen.faces.android.ui.widget.SearchEditText;
import com.elvefen.faces.android.utility.CCodeUtil;
import com.elvefen.faces.android.utility.DeviceUtil;
import com.elvefen.faces.android.utility.Print;
import com.elvefen.faces.android.utility.ThemeUtils;
import com.elvefen.faces.android.utility.Util;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.regex.Pattern;

public class FriendSearchByPhoneNumberFragment extends BaseFragment 
		implements TextWatcher, Handler.Callback, AdapterView.OnItemClickListener, View.OnTouchListener, View.OnClickListener {

	/**
	 * Request code passed to startActivityForResult for the country picker and matched again in
	 * onActivityResult.
	 */
	public static final int REQ_CODE_SELECT_COUNTRY = 1;  
	
	private static final String TAG = FriendSearchByPhoneNumberFragment.class.getSimpleName();
 
	/**
	 * The adapter is built over this list, so it is cleared and refilled in place rather than
	 * replaced.
	 */
	private List<IItem> m_friendSearchResult;
	
	private NIMFriendManager m_friendManager;
	
	private List<FriendProfile> m_friendList;
	
	private FriendListAdapter m_searchResultAdapter;
	
	private SearchEditText m_searchEditText;

	private SearchEditText m_email_searchEditText;
	
	private ListView m_searchPhoneNoListView;

	private LinearLayout m_layout_searchview;

	private View rootView;
	
	private ImageButton searchButton;
	
	private RadioGroup radioGroup;

	private RadioButton radioBtn_mobile;

	private RadioButton radioBtn_email;

	/**
	 * m_checkedId holds MOBILE or EMAIL. The radio listener sets it, and checkAndSearch and
	 * handleMessage read it to choose which field supplies the query and the result name.
	 */
	private final int MOBILE = 0, EMAIL = 1;
	private int m_checkedId = MOBILE;
	
	private EditText mEditorCountry;
	/**
	 * Selected country. mCCode is prefixed to phone queries, and while it is empty no phone search
	 * is sent.
	 */
	private int mCIndex = 0;
	private String mCCode = "";
	private String mCName = "";
	
	@Override  
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		rootView = inflater.inflate(
				R.layout.fragment_search_friend_by_phone_number, container, false);
		
		// initView must run first, because initValues ends in setCountry, which writes into
		// mEditorCountry found by initView.
		initView();
		
		initValues();
		
		return rootView;
	}
	
	private void initView() {

		m_searchEditText = (SearchEditText) rootView.findViewById(R.id.searchview_edittext);
		m_searchEditText.addTextChangedListener(this);

		m_searchEditText.setOnClearButtonClickedEvent(new SearchEditText.OnClearButtonClickedEvent() {

			@Override
			public void onClearButtonClicked() {
				// Tapping clear on either field empties the result list as well as the text.
				if(m_searchResultAdapter==null) return;
				m_friendSearchResult.clear();
				m_searchResultAdapter.notifyDataSetChanged();
			}
		});
		
		m_email_searchEditText = (SearchEditText) rootView.findViewById(R.id.email_searchview_edittext);
		m_email_searchEditText.addTextChangedListener(this);

		m_email_searchEditText.setOnClearButtonClickedEvent(new SearchEditText.OnClearButtonClickedEvent() {

			@Override
			public void onClearButtonClicked() {
				if(m_searchResultAdapter==null) return;
				m_friendSearchResult.clear();
				m_searchResultAdapter.notifyDataSetChanged();
			}
		});

		m_searchPhoneNoListView = (ListView) rootView.findViewById(R.id.searchview_listview);
		m_searchPhoneNoListView.setOnItemClickListener(this);
		m_searchPhoneNoListView.setOnTouchListener(this);

		m_layout_searchview = (LinearLayout) rootView.findViewById(R.id.layout_searchview);
		m_layout_searchview.setOnTouchListener(this);
		
		searchButton = (ImageButton) rootView.findViewById(R.id.btn_search);
		searchButton.setOnClickListener(this);
		
		m_friendList = new ArrayList<FriendProfile>();
		m_friendSearchResult = new ArrayList<IItem>();
		// The third argument and setCanFilter(false) configure the adapter for plain search
		// results over m_friendSearchResult.
		m_searchResultAdapter = new FriendListAdapter(getActivity(), m_friendSearchResult, false);
		m_searchResultAdapter.setCanFilter(false);
		
		m_searchPhoneNoListView.setAdapter(m_searchResultAdapter);
		
		TextView emptyView = (TextView) rootView.findViewById(android.R.id.empty);
		m_searchPhoneNoListView.setEmptyView(emptyView);
		
		m_friendManager = NIMFriendManager.getInstance();
		m_friendList.addAll(m_friendManager.queryAllFriendsProfile(Util.getCurrentProfileId()));


		mEditorCountry = (EditText) rootView.findViewById(R.id.editor_country);
		// TYPE_NULL stops the keyboard from opening, so the field acts as a button that opens the
		// country picker.
		mEditorCountry.setInputType(InputType.TYPE_NULL);
		mEditorCountry.setBackgroundResource(0);
		
		Drawable[] drawableCountry = mEditorCountry.getCompoundDrawables();
		int MainColor = ThemeUtils.getColorByIndex();
		for(Drawable drawable: drawableCountry){
			if(null!= drawable){
				// Tints the field's compound drawables with the theme colour, the same colour used
				// for the radio buttons below.
				drawable.setColorFilter(MainColor, PorterDuff.Mode.SRC_ATOP);
			}
		}
		
		mEditorCountry.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				DeviceUtil.hideSoftInput(v.getWindowToken());
				Intent intent = new Intent(getActivity(), CCodeInsideActivity.class);
				startActivityForResult(intent, REQ_CODE_SELECT_COUNTRY);
			}
		});
		

		radioGroup = (RadioGroup) rootView.findViewById(R.id.radioGroup);		
		radioBtn_mobile = (RadioButton) rootView.findViewById(R.id.radioBtn_mobile);
		radioBtn_email = (RadioButton) rootView.findViewById(R.id.radioBtn_email);
		
		// The listener is attached before check(), so the initial check runs it: it shows the
		// phone inputs, sets MOBILE and clears results.
		radioGroup.setOnCheckedChangeListener(radioGroupListener);
		
		if(android.os.Build.VERSION.SDK_INT>=android.os.Build.VERSION_CODES.LOLLIPOP){
			radioBtn_mobile.setButtonTintList(ColorStateList.valueOf(MainColor));
			radioBtn_email.setButtonTintList(ColorStateList.valueOf(MainColor));
		}
		radioGroup.check(R.id.radioBtn_mobile);
	}
	
	private void initValues() {
		
		// A stored index of 0 is treated as unset and replaced by the default country's index.
		mCIndex= Freepp.getConfig().getInt("key.register.country.index", 0);
	    if(mCIndex == 0) {
	    		mCIndex = CCodeUtil.getDefaultCCode().getIndex();
	    }
		
	    CountryCode cCode = CCodeUtil.getCCode(mCIndex);
	    if(cCode != null) {
	    		mCName = cCode.getCountryName();
	    		mCCode = cCode.getCountryCode();
	    } else {
	    		// An unknown index leaves code and name empty, which blocks phone searches in
	    		// checkAndSearch.
	    		mCName = mCCode = "";
	    }
	    setCountry();
	    
	}
	
	private void setCountry() {
		// For example, code "44" and name "United Kingdom" display as "(+44)United Kingdom".
		mEditorCountry.setText("(+"+mCCode+")"+mCName);
		
	}
	@Override
	public void onResume() {
		super.onResume();
		// onActivityResult from the country picker runs before onResume, so a new country is shown
		// here and any pending phone search is repeated with it.
		checkAndSearch();
		setCountry();
		// These subscriptions let handleMessage receive results and are removed again in onPause.
		UiEventCenter.subscribe("NIM_PROFILE_TOPIC", this);
		UiEventCenter.subscribe("NIM_FRIEND_TOPIC", this);
	}
	
	@Override
	public void onPause() {
		super.onPause();
		UiEventCenter.unSubscribe("NIM_PROFILE_TOPIC", this);
		UiEventCenter.unSubscribe("NIM_FRIEND_TOPIC", this);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Activity activity = getActivity();

		// A cancelled picker keeps the previous country.
		if (resultCode == Activity.RESULT_CANCELED) {
			return;
		}

		switch (requestCode) {
		case REQ_CODE_SELECT_COUNTRY:
			setCountryData(data);
			break;
		default:
			// not handled here
			break;
		}
	}
	
	/**
	 * Only stores the values; the field text is refreshed by setCountry in onResume. A missing
	 * code extra comes back null, which TextUtils.isEmpty treats as empty.
	 */
	public void setCountryData(Intent data) {
		if(data == null) {
			return;
		}
		
		mCIndex = data.getIntExtra("key_country_index", 0);
		mCName = data.getStringExtra("key_country_name");
		mCCode = data.getStringExtra("key_ccode");
	}
	
	private void checkAndSearch(){
		if(m_checkedId == MOBILE){
			// A field still showing a validation error stops the search here.
			if(m_searchEditText.getError()!=null) return;
			String phoneNo = m_searchEditText.getText().toString();
			// Results are cleared before any early return, so a blank or invalid query never
			// leaves stale rows.
			m_friendSearchResult.clear();
			m_searchResultAdapter.notifyFriendDataChanged(m_friendSearchResult);
			if(TextUtils.isEmpty(phoneNo) || TextUtils.isEmpty(mCCode)) return;
			if (HttpUtil.isInternetAvailable() == true) { 
				// Strip leading zeros before prefixing the country code.
				if (phoneNo.startsWith("0")) {
					// For example, "007700" becomes "7700"; "000" becomes "", which sets the error
					// below.
					while (phoneNo.length() > 0) {
					    final char firstChar = phoneNo.charAt(0);
					    if (firstChar != '0')
					        break;
					    phoneNo = phoneNo.substring(1);
					}   
				}   
				if(TextUtils.isEmpty(phoneNo)) {
					m_searchEditText.setError(getString(R.string.STRID_999_002));
				} else {
					m_searchEditText.setError(null);
					// The code is joined without "+": "44" and "7700" give "447700".
					runSearchTask(mCCode+phoneNo);
				}
				
			} else {
				handleNoNetworkState();
			}
		}else{
			if(m_email_searchEditText.getError()!=null) return;
			String  email = m_email_searchEditText.getText().toString();
			m_friendSearchResult.clear();
			m_searchResultAdapter.notifyFriendDataChanged(m_friendSearchResult);
			if(TextUtils.isEmpty(email)) return;		
			if (HttpUtil.isInternetAvailable() == true) { 
				// Validity is checked only when the network is up; offline, handleNoNetworkState
				// runs instead.
				if(isEmailValid(email)){
					m_email_searchEditText.setError(null);
					runSearchTask(email);
				}else{
					m_email_searchEditText.setError(getString(R.string.STRID_999_005));
				}
			} else {
				handleNoNetworkState();
			}
		}
		
	}
	
	/**
	 * Rows are appended to the shared list, but the adapter receives only the new block.
	 */
	private void refreshSearchView(List<IItem> blocks) {
		m_friendSearchResult.addAll(blocks);

		m_searchResultAdapter.notifyFriendDataChanged(blocks);
	}

	@Override
	public void afterTextChanged(Editable s) {
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
		

	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {

	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// The row id is used as the index into the adapter. The cast holds because handleMessage
		// only ever adds FriendProfile items.
		FriendProfile profile = (FriendProfile) m_searchResultAdapter.getItem((int) id);
		Log.i(TAG, "onItemChecked > id= " + id + "|" + profile.getName());
		
		Intent intent = new Intent(getActivity(), FriendInvitationActivity.class);
		Bundle bundle = new Bundle(); 
		// These extras mark the profile as coming from a search; sourceType is "mobile" in email
		// mode as well.
		bundle.putString("method", "search");
		bundle.putString("sourceType", "mobile");
		bundle.putParcelable("remoteProfile", profile);
		intent.putExtras(bundle);
		startActivity(intent);
	}
	
	public void runSearchTask(String text) {
		NIMProfileManager profileManater = 	NIMProfileManager.getInstance();
		// Asynchronous: the answer arrives as MSG_SEARCH_IDENTITY_LIST_WHAT in handleMessage.
		profileManater.requestSearchIdentityList(text);
	}

	@Override
	public boolean onTouch(View view, MotionEvent event) {
		// Any touch on the list or the container hides the keyboard. Returning false lets the list
		// still scroll and handle clicks.
		InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		if(m_friendSearchResult.isEmpty()) {
			return false;
		}
		
		return false;
	}

	@Override
	public void onClick(View view) {
		switch(view.getId()){
		    case R.id.btn_search:
			checkAndSearch();
			break;
		}
			
	}
	
	private void handleSearch() {
		if(m_searchEditText.getError()!=null) return;
		// Same phone path as in checkAndSearch, but the stripped number is sent without checking
		// whether anything remains.
		String phoneNo = m_searchEditText.getText().toString();
		m_friendSearchResult.clear();
		m_searchResultAdapter.notifyFriendDataChanged(m_friendSearchResult);
		if(TextUtils.isEmpty(phoneNo) || TextUtils.isEmpty(mCCode)) return;
		if (HttpUtil.isInternetAvailable() == true) { 
			// Strip leading zeros before prefixing the country code.
			if (phoneNo.startsWith("0")) {
				while (phoneNo.length() > 0) {
				    final char firstChar = phoneNo.charAt(0);
				    if (firstChar != '0')
				        break;
				    phoneNo = phoneNo.substring(1);
				}
			}
			runSearchTask(mCCode+phoneNo);
		} else {
			handleNoNetworkState();
		}
	}

	@Override
	public boolean handleMessage(Message msg) {

		Bundle dataBundle = msg.getData();
		int type = msg.what;
		String requestCode = null;
		String requestData = null;

		switch (type) {
		case NIMProfileUiMessage.MSG_SEARCH_IDENTITY_LIST_WHAT: // search identity list result
			// The progress dialog is dismissed for every result, successful or not.
			hideProDlg();
			Print.d(TAG, "[Robin] >>> handleMessage() MSG_SEARCH_IDENTITY_LIST_WHAT start");
			requestCode = dataBundle.getString("key.request.code");
			// Only this request code adds a row; other codes leave the list empty.
			if ("SearchIdentityList.Success".equals(requestCode)) {
				Print.d(TAG, "[Robin] >>> handleMessage() MSG_SEARCH_IDENTITY_LIST_WHAT 1111");
				List<IItem> newblocks = new LinkedList<IItem>();
				requestData = dataBundle.getString("key.data");
				// The row is built locally, with pid taken from the returned data and name taken
				// from whatever the active field holds now.
				FriendProfile profile = new FriendProfile();
				profile.setPid(requestData);
				profile.setName(m_checkedId == MOBILE?m_searchEditText.getText().toString():
					m_email_searchEditText.getText().toString());
				newblocks.add(profile);
				refreshSearchView(newblocks);
			}
			break;
		default:
			// not handled here
			break;
		}
		return false;
	}

	private RadioGroup.OnCheckedChangeListener radioGroupListener =
            new RadioGroup.OnCheckedChangeListener() {

		@Override
		public void onCheckedChanged(RadioGroup group, int checkedId) {
			switch(checkedId){
			case R.id.radioBtn_email:
				m_checkedId = EMAIL;
				m_searchEditText.setVisibility(View.GONE);
				mEditorCountry.setVisibility(View.GONE);
				m_email_searchEditText.setVisibility(View.VISIBLE);
				// Switching mode clears the field being shown and the result list, so a query from
				// the other mode is not kept.
				m_email_searchEditText.setText("");
				break;
			case R.id.radioBtn_mobile:
				m_checkedId = MOBILE;
				m_searchEditText.setVisibility(View.VISIBLE);
				mEditorCountry.setVisibility(View.VISIBLE);
				m_email_searchEditText.setVisibility(View.GONE);
				m_searchEditText.setText("");
				break;	
			default:
				break;
			}
			if(m_searchResultAdapter==null) return;
			m_friendSearchResult.clear();
			m_searchResultAdapter.notifyFriendDataChanged(m_friendSearchResult);
		}
	};
	
	public static boolean isEmailValid(String email) {  
	    String regex = "^[\\w\\.-]+@([\\w\\-]+\\.)+[A-Z]{2,}$";  
	    return Pattern.compile(regex, Pattern.CASE_INSENSITIVE)  
	            .matcher(email)  
	            .matches();  
	}
	
}
