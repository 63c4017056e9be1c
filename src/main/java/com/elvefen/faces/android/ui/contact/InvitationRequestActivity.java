/*
 * Shows received contact invitations of two kinds, merged from InvitationManager's caches and
 * sorted newest first, and opens a matching screen when a row is tapped. On each resume it
 * subscribes to the UI event topics and calls checkInvitationAvail. That either asks the server
 * for fresh lists or rebuilds the rows from cache and marks every entry checked in storage. Server
 * replies come back through handleMessage. It chains the user-invitation request into the
 * profile-invitation request, then calls checkInvitationAvail again to repaint. A static flag is
 * raised on resume and on each invitation list reply, and is exposed through static accessors.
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

import com.elvefen.faces.android.R;
import com.elvefen.faces.android.entity.nim.BaseProfile;
import com.elvefen.faces.android.entity.nim.FriendProfile;
import com.elvefen.faces.android.entity.nim.InvitationReceivedProfile;
import com.elvefen.faces.android.entity.nim.InvitationReceivedSetting;
import com.elvefen.faces.android.entity.nim.UserInvitationReceivedProfile;
import com.elvefen.faces.android.entity.nim.UserInvitationReceivedSetting;
import com.elvefen.faces.android.freeppdialog.FreeppAlertDialog;
import com.elvefen.faces.android.http.HttpUtil;
import com.elvefen.faces.android.manager.impl.UiEventCenter;
import com.elvefen.faces.android.manager.message.nim.FilePushMessage;
import com.elvefen.faces.android.manager.message.nim.InvitationUiMessage;
import com.elvefen.faces.android.manager.message.nim.NIMFriendUiMessage;
import com.elvefen.faces.android.manager.nim.AvatarManager;
import com.elvefen.faces.android.manager.nim.InvitationManager;
import com.elvefen.faces.android.manager.nim.NIMFriendManager;
import com.elvefen.faces.android.manager.nim.NIMProfileManager;
import com.elvefen.faces.android.ui.base.BaseActivity;
import com.elvefen.faces.android.utility.ImageAsyncLoader;
import com.elvefen.faces.android.utility.ImageRequest;
import com.elvefen.faces.android.utility.ImageResult;
import com.elvefen.faces.android.utility.JscUtil;
import com.elvefen.faces.android.utility.Print;
import com.elvefen.faces.android.utility.ThemeUtils;
import com.elvefen.faces.android.utility.Util;
import com.elvefen.faces.android.utility.nim.ConvMsgUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import swipemenulistview.SwipeMenu;
import swipemenulistview.SwipeMenuCreator;
import swipemenulistview.SwipeMenuItem;

public class InvitationRequestActivity extends BaseActivity implements TextWatcher, Handler.Callback,
		AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener, ImageAsyncLoader.ImageLoadedComplete,
		View.OnTouchListener {
	private static final String TAG = InvitationRequestActivity.class.getSimpleName();

	private static final int FROM_USER_INVITATION = 1;
	private static final int FROM_PROFILE_INVITATION = 2;

	/**
	 * Static, so the value is shared by every instance of this screen and can be read or set
	 * without one.
	 */
	private static boolean lockOpenOfAcceptAndReject = false;

	/**
	 * Pids of the rows in invitationRequestList, rebuilt by checkInvitationAvail; the avatar
	 * handler uses it to decide whether a downloaded avatar belongs to a visible row.
	 */
	private List<String> invitationRequestPidList;
	private List<FriendProfile> friendList;
	private List<BaseProfile> invitationRequestList;
	private InvitationListAdapter invitationListAdapter;
	private InvitationManager invitationManager;
	private NIMFriendManager friendManager;

	/**
	 * Orders rows by descending receive time, taken from whichever setting object the profile type
	 * carries; a FriendProfile on the left gets time 1 and any other type 0. Example: lhs received
	 * at 100, rhs at 200, gives 1, so rhs sorts before lhs.
	 */
	private static Comparator<BaseProfile> invitatoinListComparator = new Comparator<BaseProfile>() {
		public int compare(BaseProfile lhs, BaseProfile rhs) {
			long lhsTime = 0;
			long rhsTime = 0;
			if (lhs instanceof InvitationReceivedProfile) {
				lhsTime = ((InvitationReceivedProfile) lhs).getInvitationReceivedSetting().getReceiveTime();
			} else if (lhs instanceof UserInvitationReceivedProfile) {
				lhsTime = ((UserInvitationReceivedProfile) lhs).getUserInvitationReceivedSetting().getReceiveTime();
			} else if (lhs instanceof FriendProfile) {
				lhsTime = 1;
			}
			// The right-hand time is derived the same way from the profile's own setting type.
			if (rhs instanceof InvitationReceivedProfile) {
				rhsTime = ((InvitationReceivedProfile) rhs).getInvitationReceivedSetting().getReceiveTime();
			} else if (rhs instanceof UserInvitationReceivedProfile) {
				rhsTime = ((UserInvitationReceivedProfile) rhs).getUserInvitationReceivedSetting().getReceiveTime();
			} else if (lhs instanceof FriendProfile) {
				rhsTime = 1;
			}
			// newest first
			return rhsTime > lhsTime ? 1 : (rhsTime < lhsTime ? -1 : 0);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_invitation_requst);
		((RelativeLayout) findViewById(R.id.toggle_bar)).setBackgroundColor(ThemeUtils.getColorByIndex());
		ListView list = (ListView) findViewById(R.id.invite_req_listview);
		list.setOnItemClickListener(this);
		list.setOnItemLongClickListener(this);
		list.setOnTouchListener(this);
		((RelativeLayout) findViewById(R.id.layout_invitereqview)).setOnTouchListener(this);
		invitationManager = InvitationManager.getInstance();
		friendManager = NIMFriendManager.getInstance();

		friendList = new ArrayList<FriendProfile>();
		invitationRequestList = new ArrayList<BaseProfile>();
		// The adapter is given the same list object, so later clear and addAll calls on
		// invitationRequestList change what it shows.
		invitationListAdapter = new InvitationListAdapter(this, invitationRequestList, false);
		invitationRequestPidList = new ArrayList<String>();
		list.setAdapter(invitationListAdapter);
		// Swipe menu builder that adds one delete-style item only for view type 0, sized through
		// dp2px.
		final SwipeMenuCreator creator = new SwipeMenuCreator() {

			@Override
			public void create(SwipeMenu menu) {
				int type = menu.getViewType();
				if (type == 0) {
					createMenu1(menu);
				}
			}

			private void createMenu1(SwipeMenu menu) {
				SwipeMenuItem item = new SwipeMenuItem(getApplicationContext());
				item.setWidth(dp2px(54));
				item.setHeight(dp2px(78));
				item.setIcon(R.drawable.btn_delete_contact_selector);
				menu.addMenuItem(item);
			}
		};
		ImageButton btnBack = (ImageButton) findViewById(R.id.btn_title_back);
		btnBack.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
	}

	/**
	 * When the server reports a changed list, this only starts a request and shows nothing new;
	 * handleMessage answers MSG_USER_GET_INVITATION_WHAT by requesting the profile list, and
	 * MSG_GET_INVITATION_WHAT by calling this method again. Otherwise the rows are rebuilt from
	 * the two caches and persisted as checked.
	 */
	private void checkInvitationAvail() {
		if (invitationManager.isServerInvitationReceivedListChange()) {
			invitationManager.requestUserInvitationList();
		} else {
			// The adapter is told its data is invalid before the shared list is cleared and
			// refilled under it.
			invitationListAdapter.notifyDataSetInvalidated();
			invitationRequestList.clear();
			// User invitations are added before profile invitations, but the sort below decides
			// the final order.
			invitationRequestList.addAll(invitationManager.getCurrentUserInvitationReceivedProfiles().values());
			invitationRequestList.addAll(invitationManager.getCurrentInvitationReceivedProfiles().values());
			Collections.sort(invitationRequestList, invitatoinListComparator);
			// The pid list is emptied here and refilled in the loop below, so it always mirrors
			// the freshly sorted rows.
			invitationRequestPidList.clear();
			refreshRequstListView();
			for (BaseProfile profile : invitationRequestList) {
				invitationRequestPidList.add(profile.getPid());
				if (profile instanceof UserInvitationReceivedProfile) {
					UserInvitationReceivedSetting setting =
							((UserInvitationReceivedProfile) profile).getUserInvitationReceivedSetting();
					// Each shown invitation is flagged as checked in memory and written through
					// its DAO, so opening this screen counts as having seen every listed
					// invitation.
					setting.setIsChecked(1);
					invitationManager.getUserInvitationReceivedDao().updateUserInvitationIsChecked(setting);
				} else if (profile instanceof InvitationReceivedProfile) {
					InvitationReceivedSetting setting =
							((InvitationReceivedProfile) profile).getInvitationReceivedSetting();
					setting.setIsChecked(1);
					invitationManager.getInvitationReceivedDao().updateInvitationIsChecked(setting);
				}
			}

		}
	}

	/**
	 * Online, the friend list is refetched only when the server says it changed; the reply is
	 * handled under MSG_GET_FRIENDLIST_WHAT. Otherwise the list is reloaded from local storage.
	 */
	private void checkIsFriendListExpired() {
		if (HttpUtil.isInternetAvailable()) {
			if (friendManager.isServerFriendListChange(Util.getCurrentProfileId())) {
				friendManager.requestGetFriendList(Util.getCurrentProfileId());
			} else {
				friendList.clear();
				friendList.addAll(NIMFriendManager.getInstance().queryAllFriendsProfile(Util.getCurrentProfileId()));
			}
		} else {
			handleNoNetworkState();
		}
	}

	/**
	 * applyDimension multiplies by the display density and the cast truncates; e.g. 54 dp at
	 * density 2.0 gives 108 px, and at 1.5 gives 81 px.
	 */
	private int dp2px(int dp) {
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics());
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The flag is raised on every resume, before the list is checked.
		lockOpenOfAcceptAndReject = true;
		// These subscriptions are paired with the unsubscribes in onPause, so each resume
		// registers this screen once per topic.
		UiEventCenter.subscribe("NIM_FRIEND_TOPIC", this);
		UiEventCenter.subscribe("NIM_INVITATION_TOPIC", this);
		UiEventCenter.subscribe("NIM_AVATAR_TOPIC", this);
		UiEventCenter.subscribe("NIM_MESSAGE_TOPIC", this);
		ImageAsyncLoader.registerListener(this);

		checkInvitationAvail();
	}

	@Override
	protected void onPause() {
		super.onPause();
		UiEventCenter.unSubscribe("NIM_MESSAGE_TOPIC", this);
		UiEventCenter.unSubscribe("NIM_FRIEND_TOPIC", this);
		UiEventCenter.unSubscribe("NIM_INVITATION_TOPIC", this);
		UiEventCenter.unSubscribe("NIM_AVATAR_TOPIC", this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		UiEventCenter.unSubscribe("NIM_FRIEND_TOPIC", this);
		UiEventCenter.unSubscribe("NIM_INVITATION_TOPIC", this);
	}

	/**
	 * Invalidated and then changed, so the list view redraws every visible row, not just rows
	 * whose position moved.
	 */
	private void refreshRequstListView() {
		invitationListAdapter.notifyDataSetInvalidated();
		invitationListAdapter.notifyDataSetChanged();
	}

	/**
	 * Searches profiles by name, nickname and id with the edited text when online; offline it
	 * falls back to handleNoNetworkState.
	 */
	@Override
	public void afterTextChanged(Editable s) {
		if (HttpUtil.isInternetAvailable()) {
			runSearchTask(s.toString());
		} else {
			handleNoNetworkState();
		}
	}

	@Override
	public void onLoadImageComplete(ImageResult result) {
		// A missing result or bitmap is ignored; only avatar thumbnails trigger a redraw, so rows
		// pick up newly loaded images.
		if (result == null || result.getBitmap() == null) return;

		switch (result.type) {
			case ImageRequest.TYPE_REQ_IMAGE_BY_FREEPPID: // avatar thumbnail
				if (invitationListAdapter != null) invitationListAdapter.notifyDataSetChanged();
				break;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The row type is tested on the list entry at position, while the object put into the
		// intent comes from the adapter looked up by id cast to int.
		BaseProfile profile = invitationRequestList.get(position);
		if (profile instanceof UserInvitationReceivedProfile) {
			Intent intentA = new Intent(this, FriendAddByProfileActivity.class);
			UserInvitationReceivedProfile prof = (UserInvitationReceivedProfile) invitationListAdapter.getItem((int) id);
			intentA.putExtra("Profile", prof);
			intentA.putExtra("profileIdx", position);
			startActivity(intentA);
		} else if (profile instanceof InvitationReceivedProfile) {
			Intent intentB = new Intent(this, FriendGetInvitationDetailActivity.class);
			InvitationReceivedProfile prof = (InvitationReceivedProfile) invitationListAdapter.getItem((int) id);
			// Only the item id is passed for a profile invitation, unlike the user invitation
			// branch, which passes the whole profile plus its position.
			intentB.putExtra("Profile", prof.getItemId());
			startActivity(intentB);
		} else if (profile instanceof FriendProfile) {
			// Robot contacts open a bot chat directly instead of the friend info screen.
			if (JscUtil.isRobot(profile.getPid())) {
				ConvMsgUtil.startBotChat(this, profile.getPid(), "", false);
				return;
			}
			Intent intentC = new Intent(this, FriendInfoActivity.class);
			intentC.putExtra("Profile", profile);
			startActivity(intentC);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Three separate search requests are sent with the same arguments; their replies arrive as
	 * separate messages.
	 */
	public void runSearchTask(String words) {
		NIMProfileManager.getInstance().requestSearchProfileName(20, 0, words);
		NIMProfileManager.getInstance().requestSearchProfileNickname(20, 0, words);
		NIMProfileManager.getInstance().requestSearchProfileId(20, 0, words);
	}

	private void finishThisActivity() {
		finish();
	}

	/**
	 * Any failure while hiding the keyboard, such as having no focused view, is caught and logged.
	 * Returning false leaves the touch to the list so scrolling and clicks still work.
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		try {
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		} catch (Exception e) {
			e.printStackTrace();
		}

		invitationRequestList.isEmpty();
		return false;
	}

	/**
	 * Always returns false. Replies that change the invitation lists lead back to
	 * checkInvitationAvail, directly or through a further server request.
	 */
	@Override
	public boolean handleMessage(Message msg) {
		Bundle data = msg.getData();
		switch (msg.what) {
			case NIMFriendUiMessage.MSG_GET_FRIENDLIST_WHAT: // friend list changed
				friendList.clear();
				friendList.addAll(NIMFriendManager.getInstance().queryAllFriendsProfile(Util.getCurrentProfileId()));
				break;
			case FilePushMessage.MSG_DOWNLOAD_AVATAR_WHAT: // avatar changed
				// Avatar downloads are keyed by the pid under "key.id"; the redraw runs only when
				// that pid is on screen, and is posted 300 ms later on the list view.
				String pid = msg.getData().getString("key.id");
				File avatar_f = new File(AvatarManager.getAvatarThumbPath(pid));
				if (invitationRequestPidList.contains(pid)) {
					findViewById(R.id.invite_req_listview).postDelayed(new Runnable() {

						@Override
						public void run() {
							refreshRequstListView();
						}
					}, 300);
				}
				break;
			case InvitationUiMessage.MSG_GET_INVITATION_WHAT:
				// The list reply raises the shared flag before the rows are rebuilt.
				setLockOpenOfAcceptAndReject(true);
				checkInvitationAvail();
				break;
			case InvitationUiMessage.MSG_USER_GET_INVITATION_WHAT:
				// After the user-invitation list arrives, the profile-invitation list is
				// requested; its reply is handled under MSG_GET_INVITATION_WHAT.
				invitationManager.requestInvitationList(Util.getCurrentProfileId());
				break;
			case InvitationUiMessage.MSG_USER_ACCEPT_INVITATION_WHAT:
				// The request code names the outcome; either not-found code shows a toast and
				// invalidates the list view before the network check.
				String userInviteAcceptErrorCode = data.getString("key.request.code");
				if ("UserInvitationAccept.ProfileNotFound".equals(userInviteAcceptErrorCode)) {
					// User profile not found.
					Print.toast(getString(R.string.STRID_050_069));
					invitationListAdapter.notifyDataSetInvalidated();
				} else if ("UserInvitationAccept.InvitationNotFound".equals(userInviteAcceptErrorCode)) {
					// Invitation not found.
					Print.toast(getString(R.string.STRID_050_134));
					invitationListAdapter.notifyDataSetInvalidated();
				}
				if (HttpUtil.isInternetAvailable()) {
					// On success the server list is marked changed, so the next
					// checkInvitationAvail refetches instead of using cache; any other code
					// refetches the user list at once.
					if ("UserInvitationAccept.Success".equals(userInviteAcceptErrorCode)) {
						Print.toast(getResources().getString(R.string.STRID_079_003));
						InvitationManager.getInstance().setIsServerInvitationReceivedListChange(true);
					} else {
						invitationManager.requestUserInvitationList();
					}
				} else {
					handleNoNetworkState();
				}
				break;
			case InvitationUiMessage.MSG_USER_REJECT_INVITATION_WHAT:
				if (HttpUtil.isInternetAvailable()) {
					invitationManager.requestUserInvitationList();
				} else {
					handleNoNetworkState();
				}
				break;
			case InvitationUiMessage.MSG_ACCEPT_INVITATION_WHAT:
			// Accept and reject replies for profile invitations share this branch and are matched
			// against the same InvitationAccept codes.
			case InvitationUiMessage.MSG_REJECT_INVITATION_WHAT:
				String errorCode = data.getString("key.request.code");
				if ("InvitationAccept.ProfileNotFound".equals(errorCode)) {
					Print.toast(getString(R.string.STRID_050_069));
					invitationListAdapter.notifyDataSetInvalidated();
				} else if ("InvitationAccept.InvitationNotFound".equals(errorCode)) {
					Print.toast(getString(R.string.STRID_050_134));
					invitationListAdapter.notifyDataSetInvalidated();
				}
				if (HttpUtil.isInternetAvailable()) {
					// Online, the rows are rebuilt and the screen is finished, then the adapter's
					// setStart is called.
					checkInvitationAvail();
					finish();
					invitationListAdapter.setStart();
				} else {
					handleNoNetworkState();
				}
				break;
		}
		return false;
	}

	public static boolean islockOpenOfAcceptAndReject() {
		return lockOpenOfAcceptAndReject;
	}

	public static void setLockOpenOfAcceptAndReject(boolean aLockOpenOfAcceptAndReject) {
		lockOpenOfAcceptAndReject = aLockOpenOfAcceptAndReject;
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
		return true;
	}

	private void startDetailActivity(String pid, String mail) {
	}

	/**
	 * Looks up the row as a FriendProfile and builds a list of one-entry maps holding three
	 * localized titles under "title", in the order part1, part2, part3.
	 */
	private void createListItemDialog(long id) {
		FriendProfile profile = (FriendProfile) invitationListAdapter.getItem((int) id);
		String part1 = getResources().getString(R.string.STRID_055_013);
		String part2 = getResources().getString(R.string.STRID_055_012);
		String part3 = getResources().getString(R.string.STRID_055_011);
		final String[] items = { part1, part2, part3 };
		FreeppAlertDialog.Builder builder = new FreeppAlertDialog.Builder(this);
		builder.setCancelable(true);
		builder.setTitle(profile.getName());
		List<HashMap<String, String>> itemList = new ArrayList<HashMap<String, String>>(items.length);
		for (String it : items) {
			HashMap<String, String> map = new HashMap<String, String>();
			map.put("title", it);
			itemList.add(map);
		}
	}

}
