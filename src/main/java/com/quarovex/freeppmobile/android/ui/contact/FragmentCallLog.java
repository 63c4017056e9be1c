/*
 * Shows the call-log entries for the contact shown by the host ContactDetailActivity. refreshUi
 * collects the contact's numbers, falling back to the "key.number" argument, and expands each
 * number with processNums into its original, E.164 and raw forms. It then queries CallLogManager
 * with all these forms and hands the result to a CallLogAdapter, toggling an empty-state text.
 * refreshUi runs on resume, when the fragment is un-hidden, and on a CALLLOG_SYS_CHANGE message
 * through either dispatcherEvent or handleMessage.
 */
package com.quarovex.freeppmobile.android.ui.contact;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.quarovex.freeppmobile.android.R;
import com.elvefen.faces.android.entity.Account;
import com.elvefen.faces.android.entity.Calllog;
import com.elvefen.faces.android.db.AccountManager;
import com.elvefen.faces.android.ui.outbound.CallLogManager;
import com.quarovex.freeppmobile.android.ui.BaseFragment;
import com.elvefen.faces.android.utility.CCodeUtil;
import com.elvefen.faces.android.utility.Print;
import com.elvefen.faces.android.utility.e164.E164Util;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

public class FragmentCallLog extends BaseFragment implements Handler.Callback {

	public final static String TAG = FragmentCallLog.class.getSimpleName();

	private ListView mListView;
	private CallLogAdapter mCalllogAdapter;
	private TextView mTxtEmpty;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.contact_detail_calllog_list, container, false);
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		findViews();
	}

	@Override
	public void onResume() {
		super.onResume();
		refreshUi();
	
	}
	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
		if(!hidden){
			refreshUi();
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

	}


	public void findViews() {
		// Runs from onViewCreated, so getView() is non-null here. The list and empty-text views
		// must be found before refreshUi uses them.
		mListView = (ListView) getView().findViewById(R.id.list_calllog);
		mListView.setDividerHeight(0);
		mCalllogAdapter = new CallLogAdapter(getActivity());
		mListView.setAdapter(mCalllogAdapter);
		mTxtEmpty = (TextView) getView().findViewById(R.id.txt_empty);

	}
	/**
	 * Returns null for null input. Each number is kept as given, plus, when a current account
	 * exists, its E.164 form using the account's country code and the raw number derived from that
	 * E.164 form. Duplicates collapse in the set.
	 */
	public Set<String> processNums(Set<String> srcSet){
		if(srcSet==null) return null;
		Set<String> dstSet = new HashSet<String>();
		Account account = AccountManager.getInstance().getCurrentAccount();
		for (String num : srcSet) {
			dstSet.add(num);
			if(account!=null){
				String e164=E164Util.getInstance().convertToE164(num, account.countryCode);
				dstSet.add(e164);
				String raw=CCodeUtil.getRawNumber(e164);
				dstSet.add(raw);
			}
		}
		return dstSet;
	}
	public  void refreshUi(){
		// Skips the query while hidden or without its view; onHiddenChanged and onResume call this
		// again once shown.
		if(isHidden() || getView() == null){
			Print.d(TAG, "Fragment is not visable, so do nothing in refreshUi().");
			return;
		}
		// The host activity must be a ContactDetailActivity. When its number set is empty, the
		// "key.number" argument is added into that same returned set.
		Set<String> numSet=((ContactDetailActivity)getActivity()).getContactNumbers();
		if(numSet.size()==0){
			String number = getArguments().getString("key.number");
			if (!TextUtils.isEmpty(number)) {
				numSet.add(number);
			}
		}
		Set<String> allNumSet=processNums(numSet);
		ArrayList<String> nums=new ArrayList<String>();
		nums.addAll(allNumSet);
		ArrayList<Calllog> calllogList = CallLogManager.getInstance().queryCallLogByNumber(nums);
		// An empty result shows the empty text and passes null to the adapter instead of an empty
		// list.
		if (calllogList.size() == 0) {
			mTxtEmpty.setVisibility(View.VISIBLE);
			mCalllogAdapter.dataChanged(null);
		} else {

			mTxtEmpty.setVisibility(View.GONE);
			mCalllogAdapter.dataChanged(calllogList);
		}
	}

	@Override
	public void dispatcherEvent(Message msg) {
		super.dispatcherEvent(msg);
		switch (msg.what) {
		case CallLogManager.CALLLOG_SYS_CHANGE: {
			refreshUi();
			break;
		}
		default:
			break;
		}
	}
	
	@Override
	public boolean handleMessage(Message msg) {
		switch (msg.what) {
		case CallLogManager.CALLLOG_SYS_CHANGE: {
			refreshUi();
			break;
		}
			default:
				break;
		}
		// Returning false lets the Handler's own handleMessage also run after this refresh.
		return false;
	}
}
