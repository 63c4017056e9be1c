/*
 * Shows one received friend invitation (sender name, message and avatar) above a list of the
 * user's own local profiles, and lets the user accept or ignore it. onCreate reads the invitation
 * passed in the "Profile" intent extra and sets up the views, the profile list adapter and the
 * invitation manager. onResume then subscribes to the friend, invitation and avatar topics,
 * rebuilds the shown invitation from the manager and wires the two buttons. Accept sends a
 * request, and handleMessage closes the screen when an accept result reports success; ignore
 * stores a 14-day ignore expiration and closes with a result. onPause drops the subscriptions
 * again.
 */
package com.elvefen.faces.android.ui.contact;

import android.app.Activity;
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
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elvefen.faces.android.R;
import com.elvefen.faces.android.entity.nim.BaseProfile;
import com.elvefen.faces.android.entity.nim.FriendProfile;
import com.elvefen.faces.android.entity.nim.MyProfile;
import com.elvefen.faces.android.entity.nim.UserInvitationReceivedProfile;
import com.elvefen.faces.android.http.HttpUtil;
import com.elvefen.faces.android.manager.impl.UiEventCenter;
import com.elvefen.faces.android.manager.message.nim.FilePushMessage;
import com.elvefen.faces.android.manager.message.nim.InvitationUiMessage;
import com.elvefen.faces.android.manager.nim.InvitationManager;
import com.elvefen.faces.android.manager.nim.NIMProfileManager;
import com.elvefen.faces.android.ui.base.BaseActivity;
import com.elvefen.faces.android.utility.ImageAsyncLoader;
import com.elvefen.faces.android.utility.ImageRequest;
import com.elvefen.faces.android.utility.ImageResult;
import com.elvefen.faces.android.utility.ImageUtil;
import com.elvefen.faces.android.utility.Print;
import com.elvefen.faces.android.utility.ThemeUtils;

import java.util.ArrayList;
import java.util.List;

public class FriendAddByProfileActivity extends BaseActivity
implements TextWatcher,
Handler.Callback,
AdapterView.OnItemClickListener,
AdapterView.OnItemLongClickListener, 
ImageAsyncLoader.ImageLoadedComplete,
View.OnTouchListener{
	
	private static final String TAG = FriendAddByProfileActivity.class.getSimpleName();
	
	/**
	 * Same list object the adapter displays, replaced in onCreate by the profile manager's local
	 * profiles.
	 */
	private List<MyProfile> myProfileList;
	private List<FriendProfile> friendList;
	private InvitationManager invitationManager;
	/**
	 * Copy of the manager's received invitations, refilled by initViewData on every resume;
	 * remoteProfileIdx indexes into it.
	 */
	private List<UserInvitationReceivedProfile> userInvitationRequestList;
	/**
	 * The invitation passed in by the launching intent; only its key and pid are read.
	 */
	private UserInvitationReceivedProfile userInvitationReceivedProfile;
	private FriendAddByProfileListAdapter friendAddByProfileListAdapter;
	private TextView mUserName;
	private TextView mUserInviateMsg;
	private ImageView mAvatar;
	private ListView requestListView;
	private LinearLayout profileLayoutview;
	/**
	 * Pid of the invitation's sender, taken from the intent profile and sent with the accept
	 * request.
	 */
	private String remotePid;
	private ImageButton btnBack;
	/**
	 * Position of remotePid among the manager's received-invitation keys, or -1 when it is not
	 * there.
	 */
	private int remoteProfileIdx;
	private Button rejectBtn;
	private RelativeLayout titleBar;
	/**
	 * Key from the intent invitation's setting, passed unchanged to the accept request.
	 */
	private String key;
	/**
	 * Last list position the user tapped.
	 */
	private int mInviationIdx;
	private Button confirmBtn;
	/**
	 * The invitation currently shown; the ignore button updates its setting and hands it back to
	 * the manager.
	 */
	UserInvitationReceivedProfile remoteProfile;
	
	/**
	 * Converts density-independent pixels to pixels for this display, truncating the result: 10 dp
	 * at density 2.0 gives 20 px.
	 */
	private int dp2px(final int dp) {
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
				dp, getResources().getDisplayMetrics());
	}

	private void initViewData() {
		
		// keySet and values of one map iterate in the same order, so the key's position also
		// locates its invitation in the values copied below; indexOf gives -1 if the sender is no
		// longer present.
		remoteProfileIdx = new ArrayList<String>(invitationManager.getCurrentUserInvitationReceivedProfiles().keySet()).indexOf(remotePid);
		// Clearing first keeps repeated resumes from appending the same invitations again.
		userInvitationRequestList.clear();

		userInvitationRequestList.addAll(invitationManager
				.getCurrentUserInvitationReceivedProfiles().values());

		// An index outside the refreshed list falls back to the first entry, so the screen
		// still shows some invitation instead of failing.
		if (remoteProfileIdx >= 0 && remoteProfileIdx < userInvitationRequestList.size()) {
			remoteProfile = userInvitationRequestList
					.get(remoteProfileIdx);
		} else {
			// Needs at least one received invitation in the manager.
			remoteProfile = userInvitationRequestList.get(0);
		}
		String name = remoteProfile.getName();
		String msg = remoteProfile.getUserInvitationReceivedSetting().getMsg();
		String avartarUrl = remoteProfile.getAvatarUrl();

		// The avatar loader runs whether or not a URL is present; it shows the default avatar
		// when there is no avatar file.
		ImageUtil.imageLoaderAvatar(TAG, mAvatar, remoteProfile);

		mUserName.setText(name);
		mUserInviateMsg.setText(msg);

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_add_friend_by_phoneno);
		
		// The launching intent must carry a "Profile" extra; the next two lines read its key and
		// pid at once.
		userInvitationReceivedProfile = (UserInvitationReceivedProfile) getIntent().getParcelableExtra("Profile");
		key = userInvitationReceivedProfile.getUserInvitationReceivedSetting().getKey();
		remotePid = userInvitationReceivedProfile.getPid();
		
		titleBar = (RelativeLayout) findViewById(R.id.toggle_bar);
		titleBar.setBackgroundColor(ThemeUtils.getColorByIndex());

		mAvatar = (ImageView) findViewById(R.id.iv_avatar);
		mUserName = (TextView) findViewById(R.id.prof_detail_name);
		mUserInviateMsg = (TextView) findViewById(R.id.msg_text);
		requestListView = (ListView) findViewById(R.id.profilelistview);
		requestListView.setOnItemClickListener(this);
		requestListView.setOnItemLongClickListener(this);
		requestListView.setOnTouchListener(this);
		
		profileLayoutview = (LinearLayout) findViewById(R.id.layout_profileview);
		
		friendList = new ArrayList<FriendProfile>();
		myProfileList = new ArrayList<MyProfile>();
		
		// The adapter below receives this same list object, so its rows show the manager's local
		// profiles.
		myProfileList = NIMProfileManager.getInstance().getAllLocalProfiles();
		friendAddByProfileListAdapter = new FriendAddByProfileListAdapter(this, myProfileList, false);
		
		requestListView.setAdapter(friendAddByProfileListAdapter);		

		// Both must exist before onResume, whose initViewData call reads the manager and refills
		// this list.
		invitationManager = InvitationManager.getInstance();
		userInvitationRequestList = new ArrayList<UserInvitationReceivedProfile>();

		confirmBtn = (Button) findViewById(R.id.ButtonConfirm);
		rejectBtn = (Button) findViewById(R.id.ButtonReject);
		
		// set back function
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
		// Registers this activity on the three topics; onPause removes them, so updates are only
		// taken while the screen is in front.
		UiEventCenter.subscribe("NIM_FRIEND_TOPIC", this);
		UiEventCenter.subscribe("NIM_INVITATION_TOPIC", this);
		UiEventCenter.subscribe("NIM_AVATAR_TOPIC", this);
		ImageAsyncLoader.registerListener(this);

		// Runs on each resume, so the shown invitation reflects the manager's current data after
		// returning from another screen.
		initViewData();

		confirmBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The first local profile is the one accepting, whatever row is selected in the
				// list.
				List<MyProfile> profile_List = NIMProfileManager.getInstance().getAllLocalProfiles();
				MyProfile _profile = profile_List.get(0);
				String own_pid = _profile.getPid();
				InvitationManager.getInstance().requestUserInvitationAccept(own_pid, remotePid, key);
			}
		});

		rejectBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// ignore the invitation for 14 days
				long d = System.currentTimeMillis()
						+ 1209600000L;
				// 1209600000 ms is 14 × 24 × 60 × 60 × 1000, added to the current time to give the
				// ignore expiration.
				long expTimeStamp = d;
				InvitationManager invitationManager = InvitationManager
						.getInstance();
				remoteProfile.getUserInvitationReceivedSetting()
						.setIgnoreExpiration(expTimeStamp);
				// Clears the checked flag before the updated invitation is stored back in the
				// manager.
				remoteProfile.getUserInvitationReceivedSetting().setIsChecked(
						0);
				invitationManager
						.addUserInvitationReceivedProfile(remoteProfile);
				Intent intent=new Intent();
				// The caller receives RESULT_OK with profileVal -1 for an ignored invitation.
				intent.putExtra("profileVal", -1);
				setResult(Activity.RESULT_OK,intent);
				finish();
			}
		});
	}

	@Override
	protected void onPause() {
		super.onPause();
		UiEventCenter.unSubscribe("NIM_FRIEND_TOPIC", this);
		UiEventCenter.unSubscribe("NIM_INVITATION_TOPIC", this);
		UiEventCenter.unSubscribe("NIM_AVATAR_TOPIC", this);
		ImageAsyncLoader.unregisterListener(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		UiEventCenter.unSubscribe("NIM_FRIEND_TOPIC", this);
		UiEventCenter.unSubscribe("NIM_INVITATION_TOPIC", this);
	}

	private void refreshRequstListView() {
		this.friendAddByProfileListAdapter.notifyDataSetInvalidated();
		this.friendAddByProfileListAdapter.notifyDataSetChanged();
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {

	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {

	}

	@Override
	public void afterTextChanged(Editable s) {
		// Update results immediately if there is network connection.
		if (HttpUtil.isInternetAvailable()) {

			// Starts the name, nickname and id searches with the typed text; when offline the
			// no-network state is shown instead.
			runSearchTask(s.toString());

		} else {

			handleNoNetworkState();
		}
	}

	@Override
	public void onLoadImageComplete(ImageResult imgResult) {

		// Failed or empty loads are ignored.
		if (imgResult == null || imgResult.getBitmap() == null) {
			return;
		}

		// Only loads of this request type redraw the list, so rows reload their avatars through
		// getView.
		if (imgResult.type == ImageRequest.TYPE_REQ_IMAGE_BY_FREEPPID) {
			if (friendAddByProfileListAdapter != null) {
				friendAddByProfileListAdapter.notifyDataSetChanged();
			}
		}
	}


	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view,
			int position, long id) {
		// Returning true consumes the long press, so the list does nothing further with it.
		return true;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		this.mInviationIdx = position;
	}

	public void runSearchTask(String keyword) {
        // Issues the three searches with the same keyword and the same two numeric arguments; no
        // result handling happens here.
        NIMProfileManager.getInstance().requestSearchProfileName(20, 0, keyword);
        NIMProfileManager.getInstance().requestSearchProfileNickname(20, 0, keyword);
        NIMProfileManager.getInstance().requestSearchProfileId(20, 0, keyword);
	}

	private void finishThisActivity() {
		FriendAddByProfileActivity.this.finish();
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// hide the soft keyboard when the list is touched
		try {
			// getCurrentFocus can be null when nothing has focus; the catch swallows that and any
			// other failure so the touch still goes through.
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),
					InputMethodManager.HIDE_NOT_ALWAYS);
		} catch (Exception e) {
		}

		if (myProfileList.isEmpty()) {
			return false;
		}
		// Returns false so the list still scrolls and handles clicks after the keyboard is hidden.
		return false;
	}

	@Override
	public boolean handleMessage(Message msg) {
		Bundle bs = msg.getData();

		switch (msg.what) {		

		case InvitationUiMessage.MSG_USER_ACCEPT_INVITATION_WHAT:
			// When offline at delivery time the no-network state is shown and the result code is
			// not read.
			if (HttpUtil.isInternetAvailable()) {

				String resultCode = bs.getString("key.request.code");

				// Any code other than the success string is logged and shown as a toast, and the
				// screen stays open.
				if (resultCode.equals("UserInvitationAccept.Success")) {
					finish();

				} else {

					Print.e(TAG, "handleMessage: 好友添加错误");
					Print.toastForHttpCallback(resultCode, "UserInvitationAccept");
				}
			} else {
				handleNoNetworkState();
			}

			break;

		case InvitationUiMessage.MSG_USER_REJECT_INVITATION_WHAT:
			if (HttpUtil.isInternetAvailable()) {

				String resultCode = bs.getString("key.request.code");

				// A failed reject leaves the screen open with no message.
				if (resultCode.equals("UserInvitationReject.Success")) {

					finish();

				}
			} else {
				handleNoNetworkState();
			}

			break;

		case FilePushMessage.MSG_DOWNLOAD_AVATAR_WHAT:

			// Pid of the profile whose avatar finished downloading.
			final String pid = msg.getData().getString("key.id");
			// An index outside the list leaves profile null, so the shown avatar is not reloaded.
			UserInvitationReceivedProfile profile = (remoteProfileIdx >= 0 && remoteProfileIdx < userInvitationRequestList.size())
					? userInvitationRequestList.get(remoteProfileIdx) : null;
			final BaseProfile baseProfile = NIMProfileManager.getInstance().getProfileByPid(pid, "");
			// After a 300 ms delay the header avatar is reloaded, but only when the download is
			// for the shown sender's pid.
			if (profile != null && pid.equals(profile.getPid())) {
				mAvatar.postDelayed(new Runnable() {
					public void run() {
						ImageUtil.imageLoaderAvatar(TAG, mAvatar, baseProfile);
					}
				}, 300);
			}
			// Redraws the list when the avatar belongs to one of the user's own profiles.
			if(NIMProfileManager.getInstance().getCurrentLocalProfiles().containsKey(pid)){
				requestListView.postDelayed(new Runnable() {
					public void run() {
						friendAddByProfileListAdapter.notifyDataSetChanged();
					}
				}, 300);
			}
			break;

		default:
			break;
		}

		// Returning false lets the Handler's own handleMessage run as well.
		return false;
	}
	
	/**
	 * Returns the pid of the invitation at remoteProfileIdx, or "" when the index is outside the
	 * list; when initViewData fell back to the first entry because the sender was missing, this is
	 * "" even though an invitation is shown. The adapter uses it to check friend settings.
	 */
	public String getRemotePid() {
		String pid = "";
		if (remoteProfileIdx >= 0 && remoteProfileIdx < userInvitationRequestList.size()) {
			pid = userInvitationRequestList.get(remoteProfileIdx).getPid();
		}
		return pid;
	}
	
	

}
