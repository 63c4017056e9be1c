/*
 * Lets the user type an identity string, sends it as an identity search once it is non-empty and
 * no longer than 20 characters, and lists the single match that comes back. Replies arrive in
 * handleMessage through the profile topic subscribed in onResume. A success reply becomes one
 * FriendProfile built from the returned pid and the text still in the box. Tapping a row opens
 * FriendInvitationActivity with that profile.
 */
package com.elvefen.faces.android.ui.contact;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.elvefen.faces.android.R;
import com.elvefen.faces.android.entity.nim.FriendProfile;
import com.elvefen.faces.android.entity.nim.IItem;
import com.elvefen.faces.android.http.HttpUtil;
import com.elvefen.faces.android.manager.impl.UiEventCenter;
import com.elvefen.faces.android.manager.message.nim.NIMProfileUiMessage;
import com.elvefen.faces.android.manager.nim.NIMFriendManager;
import com.elvefen.faces.android.manager.nim.NIMProfileManager;
import com.elvefen.faces.android.ui.base.BaseActivity;
import com.elvefen.faces.android.ui.widget.SearchEditText;
import com.elvefen.faces.android.utility.Print;
import com.elvefen.faces.android.utility.ThemeUtils;
import com.elvefen.faces.android.utility.Util;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class PhoneNoSearchActivity extends BaseActivity implements TextWatcher, Handler.Callback, AdapterView.OnItemClickListener, View.OnTouchListener {
	private static final String TAG = PhoneNoSearchActivity.class.getSimpleName();

	private List<FriendProfile> m_friendList;
	/**
	 * Shared with the adapter created in initView, so clearing or filling this list changes the
	 * rows shown.
	 */
	private List<IItem> m_friendSearchResult;
	private NIMFriendManager m_friendManager;
	private SearchEditText m_searchEditText;
	private ImageView closeButton;
	private ListView m_searchPhoneNoListView;
	private LinearLayout m_layout_searchview;
	private FriendListAdapter m_searchResultAdapter;

	private RelativeLayout titleBar;
	private ImageButton btnBack;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.phoneno_searchview);
		initView();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
	}

	private void initView() {
		titleBar = (RelativeLayout) findViewById(R.id.toggle_bar);
		titleBar.setBackgroundColor(ThemeUtils.getColorByIndex());
		m_searchEditText = (SearchEditText) findViewById(R.id.searchphonenoview_edittext);
		m_searchEditText.addTextChangedListener(this);
		// Clearing the box empties the results and redraws; the null check guards a call made
		// before the adapter exists.
		m_searchEditText.setOnClearButtonClickedEvent(new SearchEditText.OnClearButtonClickedEvent() {
			@Override
			public void onClearButtonClicked() {
				if (m_searchResultAdapter == null) {
					return;
				}
				m_friendSearchResult.clear();
				m_searchResultAdapter.notifyDataSetChanged();
			}
		});

		m_searchPhoneNoListView = (ListView) findViewById(R.id.searchphonenoview_listview);
		m_searchPhoneNoListView.setOnItemClickListener(this);
		m_searchPhoneNoListView.setOnTouchListener(this);
		m_layout_searchview = (LinearLayout) findViewById(R.id.layout_searchphonenoview);
		m_layout_searchview.setOnTouchListener(this);

		m_friendList = new ArrayList<FriendProfile>();
		m_friendSearchResult = new ArrayList<IItem>();
		m_searchResultAdapter = new FriendListAdapter(this, m_friendSearchResult, false);
		m_searchPhoneNoListView.setAdapter(m_searchResultAdapter);
		m_friendManager = NIMFriendManager.getInstance();
		// A local copy of the current profile's friends, loaded once when the views are set up.
		m_friendList.addAll(m_friendManager.queryAllFriendsProfile(Util.getCurrentProfileId()));
		btnBack = (ImageButton) findViewById(R.id.btn_title_back);
		btnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Re-runs the search for the text left in the box after returning to this screen. The
		// result of that search replaces any rows already shown.
		checkLastSearch(m_searchEditText.getText().toString());
		UiEventCenter.subscribe("NIM_PROFILE_TOPIC", this);
		UiEventCenter.subscribe("NIM_FRIEND_TOPIC", this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		UiEventCenter.unSubscribe("NIM_PROFILE_TOPIC", this);
		UiEventCenter.unSubscribe("NIM_FRIEND_TOPIC", this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Blank text does nothing; offline shows the no-network state instead of searching.
	 */
	private void checkLastSearch(CharSequence s) {
		if (TextUtils.isEmpty(s.toString())) {
			// close search
			return;
		}
		if (HttpUtil.isInternetAvailable()) {
			runSearchTask(s.toString());
		} else {
			handleNoNetworkState();
		}
	}

	/**
	 * Appends rather than replaces, so callers clear the result list first when a new answer
	 * should stand alone.
	 */
	private void refreshSearchView(List<IItem> allItems) {
		m_friendSearchResult.addAll(allItems);
		m_searchResultAdapter.notifyFriendDataChanged(allItems);
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	/**
	 * Runs before afterTextChanged for the same edit, so the error state set here is already
	 * current there. Example: 21 characters set the error and the search is skipped; deleting back
	 * to 20 clears it.
	 */
	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		if (s.toString().length() > 20) {
			m_searchEditText.setError("The id length must less than 20 characters.");
		} else {
			m_searchEditText.setError(null);
		}
	}

	@Override
	public void afterTextChanged(Editable s) {
		if (m_searchEditText.getError() != null) {
			// search edit text error
			return;
		}
		// The old rows are cleared on every accepted edit before searching, so stale matches never
		// sit under new text; blank text stops after this clearing.
		m_friendSearchResult.clear();
		m_searchResultAdapter.notifyFriendDataChanged(m_friendSearchResult);
		if (TextUtils.isEmpty(s.toString())) {
			// close search
			return;
		}
		if (HttpUtil.isInternetAvailable()) {
			runSearchTask(s.toString());
		} else {
			handleNoNetworkState();
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Every row is cast to FriendProfile, which holds for the rows built in handleMessage.
		FriendProfile profile = (FriendProfile) m_searchResultAdapter.getItem((int) id);

		Log.i(TAG, "onItemChecked > id= " + id + "|" + profile.getName());

		Intent intent = new Intent(this, FriendInvitationActivity.class);
		Bundle bundle = new Bundle();
		// FriendInvitationActivity gets the "search" method marker and the profile under
		// "remoteProfile".
		bundle.putString("method", "search");
		bundle.putParcelable("remoteProfile", profile);
		intent.putExtras(bundle);
		startActivity(intent);
	}

	/**
	 * Only one identity search request is sent; its reply comes back as
	 * MSG_SEARCH_IDENTITY_LIST_WHAT.
	 */
	public void runSearchTask(String words) {
		NIMProfileManager.getInstance().requestSearchIdentityList(words);
	}

	private void finishThisActivity() {
		finish();
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		// getCurrentFocus can be null here, so the keyboard is only hidden when a view has focus.
		View focus = getCurrentFocus();
		if (focus != null) {
			imm.hideSoftInputFromWindow(focus.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		}
		m_friendSearchResult.isEmpty();
		// False lets the list and layout still handle the touch after the keyboard is hidden.
		return false;
	}

	@Override
	public boolean handleMessage(Message msg) {
		Bundle data = msg.getData();
		switch (msg.what) {
			case NIMProfileUiMessage.MSG_SEARCH_IDENTITY_LIST_WHAT: // search identity list result
				// The progress dialog is hidden on every reply, whether or not the search
				// succeeded; a failed reply leaves the current rows as they are.
				hideProDlg();
				Print.d(TAG, "[Robin] >>> handleMessage() MSG_SEARCH_IDENTITY_LIST_WHAT start");
				if ("SearchIdentityList.Success".equals(data.getString("key.request.code"))) {
					Print.d(TAG, "[Robin] >>> handleMessage() MSG_SEARCH_IDENTITY_LIST_WHAT 1111");
					List<IItem> searchResult = new LinkedList<IItem>();
					// The reply carries only the matched pid under "key.data", so the row's name
					// is the text currently in the search box, not a name from the server.
					String targetPid = data.getString("key.data");
					FriendProfile target = new FriendProfile();
					target.setPid(targetPid);
					target.setName(m_searchEditText.getText().toString());
					searchResult.add(target);
					// Cleared first so the single match replaces earlier rows, since
					// refreshSearchView appends.
					m_friendSearchResult.clear();
					refreshSearchView(searchResult);
				}
				break;
		}
		return false;
	}

	private void startDetailActivity(String pid, String mail) {
	}

}
