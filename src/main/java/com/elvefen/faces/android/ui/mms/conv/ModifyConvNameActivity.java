/*
 * Lets the user rename the conversation named by the "conv_id" intent extra, limited to 20
 * characters. onCreate finishes at once on an empty id, otherwise builds the views and then loads
 * the conversation into them. The confirm button is enabled only while the trimmed text is
 * non-empty. On confirm, a name that differs from the stored one is saved locally, pushed to the
 * matching group, and returned under INTENT_RETURNKEY_MODIFIED_CONVNAME; cancel returns
 * RESULT_CANCELED.
 */
package com.elvefen.faces.android.ui.mms.conv;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.elvefen.faces.android.R;
import com.elvefen.faces.android.entity.nim.Conversation;
import com.elvefen.faces.android.entity.nim.Group;
import com.elvefen.faces.android.manager.nim.GroupManager;
import com.elvefen.faces.android.manager.nim.MessageManager;
import com.elvefen.faces.android.ui.base.BaseActivity;
import com.elvefen.faces.android.ui.widget.SearchEditText;
import com.elvefen.faces.android.utility.Util;

/** mms 群聊名称修改 Activity   **/
public class ModifyConvNameActivity extends BaseActivity {
	public static final String TAG = ModifyConvNameActivity.class.getSimpleName();
	
	/**
	 * Result extra key carrying the modified conversation name.
	 */
	public static final String INTENT_RETURNKEY_MODIFIED_CONVNAME = "intent_returnkey_modified_convname";
	
	
	private String        mConvId;
	private Conversation  mConvObj;
	
	private MessageManager mMmsManager;
	
	private SearchEditText mGroupName;
	private Button         mConfirmBnt;
	private Button         mCancelBnt;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.edit_single_edittext);		
		
		mConvId = getIntent().getStringExtra("conv_id");
		if(TextUtils.isEmpty(mConvId))
			finish();
		else {
			// initUI must run before initData, because initData writes into mGroupName and
			// mConfirmBnt, which stay null until initUI looks them up.
			initUI();
			initData();
		}
	}
	
	private void initUI() {
		TextView tv_title = (TextView)findViewById(R.id.title);
		tv_title.setText(getString(R.string.STR_CONVERSATION_GROUP_NAME));
		
		mGroupName  = (SearchEditText)findViewById(R.id.edittext);
    	mConfirmBnt = (Button)findViewById(R.id.btn_ok);
    	mCancelBnt  = (Button)findViewById(R.id.btn_cancel);
		
		InputFilter filter = new InputFilter.LengthFilter(20);
		mGroupName.setFilters(new InputFilter[]{filter});
		mGroupName.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Whitespace-only input counts as empty: "   " trims to "" and disables confirm.
				mConfirmBnt.setEnabled(!TextUtils.isEmpty(s.toString().trim()));
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,	int after) { }
			
			@Override
			public void afterTextChanged(Editable s) { }
		});
		
		mConfirmBnt.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				String changedConvName = mGroupName.getText().toString().trim();
				// The trimmed text is compared, so typing "Team " against a stored "Team" counts
				// as unchanged; then no result is set and the caller sees the default
				// RESULT_CANCELED.
				if(!changedConvName.equals(mConvObj.getConvName())){
					modifyConvName(changedConvName);
					Intent backIntent =new Intent();
					backIntent.putExtra(INTENT_RETURNKEY_MODIFIED_CONVNAME, changedConvName);
					setResult(RESULT_OK,backIntent);
				}
				
				ModifyConvNameActivity.this.finish();
			}
		});
		mCancelBnt.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				setResult(RESULT_CANCELED);
				ModifyConvNameActivity.this.finish();
			}
		});
	}
	
	private void initData() {
		mMmsManager = MessageManager.getInstance();
		// The conversation is looked up by id and the current profile; when none is found, the
		// screen closes.
		mConvObj    = mMmsManager.querySingleConv(mConvId, Util.getCurrentProfileId());
		if(mConvObj == null)
			finish();
		else
			if(!TextUtils.isEmpty(mConvObj.getConvName())){
			mGroupName.setText(mConvObj.getConvName());
			mGroupName.setCursorVisible(true); 
			mGroupName.setSelected(true);
			// Puts the cursor after the name so the user can keep typing at its end.
			mGroupName.setSelection(mGroupName.getText().toString().trim().length());
		}else{
			// With no stored name the text watcher has not fired yet, so confirm must be disabled
			// by hand.
			mConfirmBnt.setEnabled(false);
		}
	}

	// The older version's MmsManager.modifyConvName: the new name is kept on the conversation and
	// sent to the server as the group's name.
	private void modifyConvName(String name) {
		mConvObj.setConvName(name);
		// The local conversation row is written first, so it shows the new name even when no group
		// row exists.
		mMmsManager.getConversationDao().updateConv(mConvObj);
		// The group is looked up with the conversation's own profile id and the conversation id as
		// group id; when no row is found, only the local rename happens.
		Group group = GroupManager.getInstance().getGroupDao().getGroup(mConvObj.getMyProfileId(), mConvId);
		if (group != null) {
			group.setGroupName(name);
			GroupManager.getInstance().requestSetGroup(group);
		}
	}
}
