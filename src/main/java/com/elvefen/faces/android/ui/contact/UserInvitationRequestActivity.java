/*
 * Shows the user's received invitations in a list and lets one be accepted. On resume it refills
 * the adapter's list from the invitation manager, marks every invitation checked through the DAO,
 * and subscribes to the friend, invitation and avatar topics until pause. Tapping a row opens
 * FriendAddByProfileActivity for a result, and the returned profile index picks the local profile
 * that accepts the stored invitation. Server replies arrive in handleMessage, which rebuilds the
 * list, redraws rows when a shown user's avatar arrives, or on a successful accept leaves for
 * MainActivity.
 */
package com.elvefen.faces.android.ui.contact;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.elvefen.faces.android.R;
import com.elvefen.faces.android.entity.nim.FriendProfile;
import com.elvefen.faces.android.entity.nim.MyProfile;
import com.elvefen.faces.android.entity.nim.UserInvitationReceivedProfile;
import com.elvefen.faces.android.entity.nim.UserInvitationReceivedSetting;
import com.elvefen.faces.android.http.HttpUtil;
import com.elvefen.faces.android.manager.impl.UiEventCenter;
import com.elvefen.faces.android.manager.message.nim.FilePushMessage;
import com.elvefen.faces.android.manager.message.nim.InvitationUiMessage;
import com.elvefen.faces.android.manager.nim.AvatarManager;
import com.elvefen.faces.android.manager.nim.InvitationManager;
import com.elvefen.faces.android.manager.nim.NIMProfileManager;
import com.elvefen.faces.android.ui.MainActivity;
import com.elvefen.faces.android.ui.base.BaseActivity;
import com.elvefen.faces.android.utility.ImageAsyncLoader;
import com.elvefen.faces.android.utility.ImageRequest;
import com.elvefen.faces.android.utility.ImageResult;
import com.elvefen.faces.android.utility.Print;
import com.elvefen.faces.android.utility.ThemeUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class UserInvitationRequestActivity extends BaseActivity implements TextWatcher, Handler.Callback,
		AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener, ImageAsyncLoader.ImageLoadedComplete,
		View.OnTouchListener  {

	private RelativeLayout userInvitationLayoutview;
	private RelativeLayout titleBar;
	
	private ListView requestListView;
	private InvitationManager invitationManager; 
	private UserInvitationListAdapter userInvitationListAdapter;
	/**
	 * The adapter is built on this exact list instance, so it is always cleared and refilled in
	 * place; assigning a new list would leave the adapter showing stale rows.
	 */
	private List<UserInvitationReceivedProfile> userInvitationRequestList;
	private List<FriendProfile> friendList;
	/**
	 * Holds the pids of the rows currently shown, so handleMessage can tell whether a downloaded
	 * avatar belongs to a visible invitation; it is rebuilt whenever the list is refilled.
	 */
	private List<String> userInvitationPids;// id for check the update related contact id.
	
	/** index of the selected invitation */
	private int mInviationIdx;
	
	private ImageButton btnBack;

	private static final String TAG = UserInvitationRequestActivity.class.getSimpleName();
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_user_invitation_request);
		titleBar = (RelativeLayout)findViewById(R.id.toggle_bar);
		// The returned value is used directly as a color for the title bar background.
		int index = ThemeUtils.getColorByIndex();
		titleBar.setBackgroundColor(index);
		requestListView=(ListView)findViewById(R.id.userinvite_req_listview);
		requestListView.setOnItemClickListener(this);
		requestListView.setOnItemLongClickListener(this);
		// The list and the root layout share onTouch, so touching either hides the soft keyboard.
		requestListView.setOnTouchListener(this);
		
		userInvitationLayoutview = (RelativeLayout)findViewById(R.id.layout_userinvitereqview);
		
		userInvitationLayoutview.setOnTouchListener(this);

		invitationManager = InvitationManager.getInstance();
		
		friendList = new ArrayList<FriendProfile> ();
		userInvitationRequestList= new ArrayList<UserInvitationReceivedProfile>();
		userInvitationListAdapter=
						new UserInvitationListAdapter(this, userInvitationRequestList, false);
		
		userInvitationPids = new ArrayList<String>();

		requestListView.setAdapter(userInvitationListAdapter);
		
		btnBack = (ImageButton) findViewById(R.id.btn_title_back);
		btnBack.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
	}

	/**
	 * Converts dp to pixels with the screen density; for example 10 dp at density 2.0 gives 20.0,
	 * and the int cast truncates any fraction.
	 */
	private int dp2px(int dp) {
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources()
		        .getDisplayMetrics());
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Registered here and removed in onPause, so topic messages reach handleMessage only while
		// this screen is in front.
		UiEventCenter.subscribe("NIM_FRIEND_TOPIC", this);
		UiEventCenter.subscribe("NIM_INVITATION_TOPIC", this);
		UiEventCenter.subscribe("NIM_AVATAR_TOPIC", this);
		
		ImageAsyncLoader.registerListener(this);

		// Invalidating before clearing keeps the list view from drawing rows out of a list that is
		// about to be emptied.
		userInvitationListAdapter.notifyDataSetInvalidated();
		userInvitationRequestList.clear();
		
		// Row positions follow the iteration order of these values, and onItemClick and
		// onActivityResult depend on that same order to find the tapped invitation.
		userInvitationRequestList.addAll(invitationManager.getCurrentUserInvitationReceivedProfiles().values());
		
		userInvitationPids.clear();
		// The refresh can run before the loop because the loop only collects pids and updates the
		// checked state, which does not add or remove rows.
		refreshRequstListView();
		for (UserInvitationReceivedProfile rp : userInvitationRequestList) {
			userInvitationPids.add(rp.getPid());
			UserInvitationReceivedSetting invitationReceivedSetting = rp.getUserInvitationReceivedSetting();
			// Every shown invitation is written as checked, even one already checked;
			// handleMessage skips those instead.
			invitationReceivedSetting.setIsChecked(1);
			invitationManager.getUserInvitationReceivedDao().updateUserInvitationIsChecked(invitationReceivedSetting);
		}		
	}

	@Override
	protected void onPause() {
		super.onPause();
		UiEventCenter.unSubscribe("NIM_FRIEND_TOPIC", this);
		UiEventCenter.unSubscribe("NIM_INVITATION_TOPIC", this);
		UiEventCenter.unSubscribe("NIM_AVATAR_TOPIC", this);		
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		UiEventCenter.unSubscribe("NIM_FRIEND_TOPIC", this);
		UiEventCenter.unSubscribe("NIM_INVITATION_TOPIC", this);
		UiEventCenter.unSubscribe("NIM_AVATAR_TOPIC", this);
	}
	
	/**
	 * Invalidating first makes the list view drop its cached rows, and the change notice then
	 * makes it rebuild them from the refilled list.
	 */
	private void refreshRequstListView(){
		userInvitationListAdapter.notifyDataSetInvalidated();
		userInvitationListAdapter.notifyDataSetChanged();
	}

	@Override
	public void afterTextChanged(Editable s) {
		// Searches run only when online; otherwise the no-network handling runs and nothing is
		// requested.
		if (HttpUtil.isInternetAvailable()) {
			runSearchTask(s.toString());
		} else {
			handleNoNetworkState();
		}
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	@Override
	public void onLoadImageComplete(ImageResult imageResult) {
		// A result without a bitmap is ignored; for the pid image type the whole list is redrawn
		// rather than a single row.
		if(null==imageResult||null==imageResult.getBitmap())
			return;
		switch(imageResult.type){
			case ImageRequest.TYPE_REQ_IMAGE_BY_FREEPPID:{
				if (null != userInvitationListAdapter) {
					userInvitationListAdapter.notifyDataSetChanged();
				}
				break;
			}
			default:
				break;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
	
		// The position goes out as profileIdx and is also kept in mInviationIdx, because
		// onActivityResult uses it to read the invitation's key and pid; request code 1 is what
		// onActivityResult checks for.
		Intent accept = new Intent(this, FriendAddByProfileActivity.class);
		accept.putExtra("profileIdx", position);
		startActivityForResult(accept, 1);
		this.mInviationIdx  = position;
	}
	
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
            super.onActivityResult(requestCode, resultCode, data);
            if(requestCode == 1 && resultCode == RESULT_OK) {
            	String pid;
            	
            	// If profileVal is missing it defaults to 0, which selects the first local
            	// profile.
            	int profileIndex = data.getIntExtra("profileVal", 0);
            	if (HttpUtil.isInternetAvailable()) {
                	String key = userInvitationRequestList.get(mInviationIdx).getUserInvitationReceivedSetting().getKey();
                	String remotePID = userInvitationRequestList.get(mInviationIdx).getPid();
                	
                	Print.d(TAG, "key === " + key + " remotepid " + remotePID);
                	// A profileVal of -1 reloads the invitation list from the server instead of
                	// accepting.
                	if(profileIndex == -1){
                        if (HttpUtil.isInternetAvailable()) {
                            invitationManager.requestUserInvitationList();
                        } else {
                            handleNoNetworkState();
                        }
                	}else{
                    	// profileIndex indexes the local profile list; for example a profileVal of
                    	// 2 takes the pid of the third local profile as the accepting side.
                    	pid = ((MyProfile) NIMProfileManager.getInstance().getAllLocalProfiles().get(profileIndex)).getPid();
    					// The outcome comes back later as MSG_USER_ACCEPT_INVITATION_WHAT in
    					// handleMessage.
    					InvitationManager.getInstance().requestUserInvitationAccept(pid,remotePID,key);
                	}

                } else {
                    handleNoNetworkState();
                }
            }
    }
	
	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
		// Returning true consumes the long press, so it does nothing and no click follows it.
		return true;
	}
	
	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}
	
	/**
	 * The same key starts three searches, by name, nickname and id, each passed 20 and 0.
	 */
	public void runSearchTask(String key) {
		/** run name, nickname and id search tasks */
		NIMProfileManager.getInstance().requestSearchProfileName(20, 0, key);
		NIMProfileManager.getInstance().requestSearchProfileNickname(20, 0, key);
		NIMProfileManager.getInstance().requestSearchProfileId(20, 0, key);
	}

	private void finishThisActivity() {
		finish();
	}
	
	@Override
	public boolean handleMessage(Message receivedMessage) {
		Bundle data = receivedMessage.getData();
		
		String requestCode;
		String Aid;
		
		switch (receivedMessage.what) {
			case FilePushMessage.MSG_DOWNLOAD_AVATAR_WHAT: { // avatar downloaded
				// key.id carries the pid of the user whose avatar finished downloading.
				Aid = receivedMessage.getData().getString("key.id");
				File file = new File(AvatarManager.getAvatarThumbPath(Aid));

				if (userInvitationPids.contains(Aid)) {
					// Only avatars of shown invitations trigger a redraw, delayed by 300 ms; other
					// pids are ignored.
					requestListView.postDelayed(new Runnable() {
						@Override
						public void run() {
							refreshRequstListView();
						}
					}, 300);
				}
				break;
			}

			case InvitationUiMessage.MSG_USER_GET_INVITATION_WHAT: // invitation list received
				// This repeats the rebuild in onResume, and the list is redrawn before the request
				// code is checked, so it refreshes whether or not the request succeeded.
				userInvitationListAdapter.notifyDataSetInvalidated();
				userInvitationRequestList.clear();
				userInvitationPids.clear();
				userInvitationRequestList.addAll(invitationManager.getCurrentUserInvitationReceivedProfiles().values());
				refreshRequstListView();

				Bundle bundle=receivedMessage.getData();
				requestCode=bundle.getString("key.request.code");
				// Pids are refilled only on success; after any other code userInvitationPids stays
				// empty, and avatar downloads then trigger no redraw.
				if (requestCode.equals("UserGetInvitations.Success")) {
					for (UserInvitationReceivedProfile rp : userInvitationRequestList) {
						userInvitationPids.add(rp.getPid());

						UserInvitationReceivedSetting invitationReceivedSetting = rp
								.getUserInvitationReceivedSetting();
						// Only invitations not yet checked are written back, which avoids a DAO
						// update for each row.
						if (invitationReceivedSetting.getIsChecked() != 1) {
							invitationReceivedSetting.setIsChecked(1);
							invitationManager.getUserInvitationReceivedDao().updateUserInvitationIsChecked(
									invitationReceivedSetting);
						}
					}					
				} 
				break;
				
			case InvitationUiMessage.MSG_USER_ACCEPT_INVITATION_WHAT: // invitation accept result
				requestCode=data.getString("key.request.code");
				// These two failure codes show a toast and stop handling this message before the
				// network check.
				if ("UserInvitationAccept.ProfileNotFound".equals(requestCode)) {
					Print.toast(getString(R.string.STRID_050_069));
					break;
				} else if ("UserInvitationAccept.InvitationNotFound".equals(requestCode)) {
					Print.toast(getString(R.string.STRID_050_134));
					break;
				}

				if (HttpUtil.isInternetAvailable()) {
					if ("UserInvitationAccept.Success".equals(requestCode)) {
						// The manager is told the server's received list changed, then this screen
						// finishes and MainActivity is started with CLEAR_TOP and SINGLE_TOP,
						// which removes activities above an existing MainActivity and reuses it.
						InvitationManager.getInstance().setIsServerInvitationReceivedListChange(true);
						finish();
						Toast.makeText(this, getResources().getString(R.string.STRID_079_003), 
								Toast.LENGTH_SHORT).show();
						Intent i = new Intent(this,MainActivity.class);
						i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
						startActivity(i);
		
						break;
					} else if ("UserInvitationAccept.InvitationNotFound".equals(requestCode)) {
						invitationManager.requestUserInvitationList();
					}
				} else {
					handleNoNetworkState();
				}
				break;
				
			// After a rejection the list is requested again when online so the rejected invitation
			// drops out.
			case InvitationUiMessage.MSG_USER_REJECT_INVITATION_WHAT:
				if (HttpUtil.isInternetAvailable()) {
					invitationManager.requestUserInvitationList();
				} else {
					handleNoNetworkState();
				}
				break;

			default:
				break;
		}
		// Returns false for every message, including ones it acted on.
		return false;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// getCurrentFocus can return null, and the catch swallows that failure so a touch never
		// crashes the screen.
		try {
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		} catch (Exception e) {
		}
		// Both branches return false, so the touch always passes on and the list still scrolls and
		// receives clicks.
		if (userInvitationRequestList.isEmpty()) {
			return false;
		}
		return false;
	}
	
	/**
	 * Sets the invitation index that onActivityResult later reads, just as a row tap does.
	 */
	public void setItemIdx(int index){
		this.mInviationIdx = index;
	}
	
}
