/*
 * Searches for profiles by name and offers QR scanning, a phone-number search and invitations by
 * SMS, email or a share intent. Each edit to the search field clears the result list and, when the
 * network is available, sends a name search to the profile manager. The reply arrives later in
 * handleMessage, and it is delivered only while the activity is subscribed, between onResume and
 * onPause. A reply is used only if the field still holds the text that was sent, and its profiles
 * become FriendProfile rows below two header rows. Tapping a result opens the friend's details
 * when the pid is already a friend, or the invitation screen otherwise. An SMS or email invite
 * first checks READ_CONTACTS, then starts a contact picker for a result, then builds the message
 * intent in onActivityResult.
 */
package com.elvefen.faces.android.ui.contact;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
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
import android.widget.TextView;

import com.elvefen.faces.android.R;
import com.elvefen.faces.android.entity.nim.FriendProfile;
import com.elvefen.faces.android.entity.nim.IItem;
import com.elvefen.faces.android.entity.nim.MyProfile;
import com.elvefen.faces.android.http.HttpUtil;
import com.elvefen.faces.android.manager.impl.UiEventCenter;
import com.elvefen.faces.android.manager.message.nim.NIMFriendUiMessage;
import com.elvefen.faces.android.manager.message.nim.NIMProfileUiMessage;
import com.elvefen.faces.android.manager.nim.NIMFriendManager;
import com.elvefen.faces.android.manager.nim.NIMProfileManager;
import com.elvefen.faces.android.ui.base.BaseActivity;
import com.elvefen.faces.android.ui.widget.SearchEditText;
import com.elvefen.faces.android.utility.ImageUtil;
import com.elvefen.faces.android.utility.Print;
import com.elvefen.faces.android.utility.QRCodeUtil;
import com.elvefen.faces.android.utility.SDCardUtil;
import com.elvefen.faces.android.utility.ThemeUtils;
import com.elvefen.faces.android.utility.Util;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import zl.view.activity.CaptureActivity;

/**
 * Acts as its own text watcher, message callback, row click listener and touch listener, so every
 * one of these callbacks works on the same fields.
 */
@Deprecated
public class FriendSearchActivity extends BaseActivity implements TextWatcher, Handler.Callback, AdapterView.OnItemClickListener, View.OnTouchListener {
	static private final String TAG = FriendSearchActivity.class.getSimpleName();

	/**
	 * Request codes for the contact picker started by startSelectContacts. onActivityResult
	 * switches on them to decide whether to send an SMS or an email.
	 */
	public static final int INTENT_RESULT_INVITE_SMS = 40;
	public static final int INTENT_RESULT_INVITE_EMAIL = 41;

	/**
	 * Permission request codes for READ_CONTACTS. onRequestPermissionsResult maps each one back to
	 * the picker mode that was asked for before the prompt.
	 */
	public static final int READ_PERMISSION_GET_CONTACT_PHONE = 50;
	public static final int READ_PERMISSION_GET_CONTACT_EMAIL = 51;


	/**
	 * Camera permission request code. It is used only on Android M or later, before the QR scanner
	 * is opened.
	 */
	private final int READ_PERMISSION_FROM_CAMERA = 555;

	private static final int ITEM_ID_CALL = 0;
	private static final int ITEM_ID_SEND_MSG = 1;
	private static final int ITEM_ID_LOOK = 2;

	/**
	 * Filled once in onCreate with every friend of the current profile. Later changes to the
	 * friend list do not update it.
	 */
	private List<FriendProfile> m_friendList;

	/**
	 * Backing list shared with m_searchResultAdapter. It is cleared on each edit and on the clear
	 * button, and filled by refreshSearchView.
	 */
	private List<IItem> m_friendSearchResult;
	private ListView m_searchListView;
	private RelativeLayout headerQRCode;
	private RelativeLayout headerRecommand;
	private RelativeLayout headerSearchPhoneNo;
	private SearchEditText m_searchEditText;
	private LinearLayout m_layout_searchview;
	private ImageView closeButton;

	private NIMFriendManager m_friendManager;
	private ImageButton btnBack;
	private RelativeLayout titleBar;

	private FriendListAdapter m_searchResultAdapter;
	// The text of the last search sent. A reply is shown only while the field still holds it.
	private String m_searchText;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.friend_searchview);

		titleBar = (RelativeLayout) findViewById(R.id.toggle_bar);
		titleBar.setBackgroundColor(ThemeUtils.getColorByIndex());
		// The three headers come from the same layout, but each inflate makes a separate instance.
		// onItemClick depends on that, because it tells the headers apart by reference.
		headerQRCode = (RelativeLayout) getLayoutInflater().inflate(R.layout.friend_search_header, null);
		headerRecommand = (RelativeLayout) getLayoutInflater().inflate(R.layout.friend_search_header, null);
		headerSearchPhoneNo = (RelativeLayout) getLayoutInflater().inflate(R.layout.friend_search_header, null);

		m_searchEditText = (SearchEditText) findViewById(R.id.searchview_edittext);
		m_searchEditText.addTextChangedListener(this);
		m_searchEditText.setOnClearButtonClickedEvent(new SearchEditText.OnClearButtonClickedEvent() {
			@Override
			public void onClearButtonClicked() {
				// The clear listener is registered before the adapter is created further down, so
				// a click that arrives earlier is ignored.
				if (null == m_searchResultAdapter) {
					return;
				}
				m_friendSearchResult.clear();
				m_searchResultAdapter.notifyFriendDataChanged(m_friendSearchResult);
			}
		});

		m_searchListView = (ListView) findViewById(R.id.searchview_listview);
		m_searchListView.setOnItemClickListener(this);
		m_searchListView.setOnTouchListener(this);
		m_layout_searchview = (LinearLayout) findViewById(R.id.layout_searchview);
		m_layout_searchview.setOnTouchListener(this);
		m_friendList = new ArrayList<FriendProfile>();
		m_friendSearchResult = new ArrayList<IItem>();

		m_searchResultAdapter = new FriendListAdapter(this, m_friendSearchResult, false);

		((TextView) headerRecommand.findViewById(R.id.banner_text)).setText(getResources().getString(R.string.STRID_055_005));
		((ImageView) headerQRCode.findViewById(R.id.banner_icon)).setImageResource(R.drawable.contact_toolbar_ico_scan);
		((TextView) headerQRCode.findViewById(R.id.banner_text)).setText(getResources().getString(R.string.STRID_055_006));
		// Header views are added before setAdapter, which older Android versions require. The QR
		// header comes first, then the phone-number header, so both sit above the search results.
		m_searchListView.addHeaderView(headerQRCode);
		((ImageView) headerSearchPhoneNo.findViewById(R.id.banner_icon)).setImageResource(R.drawable.ico_contacts);
		((TextView) headerSearchPhoneNo.findViewById(R.id.banner_text)).setText(getResources().getString(R.string.STRID_079_001));
		m_searchListView.addHeaderView(headerSearchPhoneNo);
		m_searchListView.setAdapter(m_searchResultAdapter);

		m_friendManager = NIMFriendManager.getInstance();
		// This is a one-time snapshot for the current profile id. It is not refreshed while the
		// screen stays open.
		m_friendList.addAll(m_friendManager.queryAllFriendsProfile(Util.getCurrentProfileId()));

		btnBack = (ImageButton) findViewById(R.id.btn_title_back);
		btnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});

		ImageButton btnAddContact = (ImageButton) findViewById(R.id.btn_title_add_contact);
		btnAddContact.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The position of each choice is the item index the switch below handles: 0 is
				// SMS, 1 is Email, 2 is Others.
				String title = "Invite";
				String[] items = new String[3];
				items[0] = "SMS";
				items[1] = "Email";
				items[2] = "Others";
				showSingleChoiceDialog(title, items, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int item) {
						// The QR bitmap is generated on every choice but written only if the file
						// does not exist yet, then recycled at once. Later steps use only the file
						// at filePath, which may therefore come from an earlier run.
						Bitmap qrBmp = QRCodeUtil.createQRCBitmapByPid(Util.getCurrentProfileId());
						final String filePath = SDCardUtil.IMAGE_PATH + Util.getCurrentProfileId() + "_qrcode.jpg";
						File file = new File(filePath);
						if (!file.exists()) {
							ImageUtil.saveBitmapAndNoRelease(filePath, qrBmp);
						}
						qrBmp.recycle();

						switch (item) {
							case 0:
								// If READ_CONTACTS is missing, the picker is not started here. It
								// is started from onRequestPermissionsResult with the same mode
								// once access is granted.
								if (ActivityCompat.checkSelfPermission(FriendSearchActivity.this, Manifest.permission.READ_CONTACTS) !=
										PackageManager.PERMISSION_GRANTED) {
									String[] permissions = {Manifest.permission.READ_CONTACTS};
									ActivityCompat.requestPermissions(FriendSearchActivity.this, permissions, READ_PERMISSION_GET_CONTACT_PHONE);
								} else {
									startSelectContacts(1);
								}
								break;
							case 1:
								if (ActivityCompat.checkSelfPermission(FriendSearchActivity.this, Manifest.permission.READ_CONTACTS) !=
										PackageManager.PERMISSION_GRANTED) {
									String[] permissions = {Manifest.permission.READ_CONTACTS};
									ActivityCompat.requestPermissions(FriendSearchActivity.this, permissions, READ_PERMISSION_GET_CONTACT_EMAIL);
								} else {
									startSelectContacts(0);
								}
								break;
							// The share intent attaches the saved QR image as both its data and
							// its stream extra.
							case 2:
								Intent intent = new Intent();
								intent.setAction(Intent.ACTION_SEND);
								intent.putExtra("sms_body", "this is sms body!");
								intent.putExtra(Intent.EXTRA_SUBJECT, "subject");
								intent.putExtra(Intent.EXTRA_TEXT, "text? email body?");
								intent.setDataAndType(Uri.fromFile(new File(filePath)), "image/jpg");
								intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(filePath)));
								startActivity(intent);
								break;
						}
					}
				});
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Paired with the unsubscribes in onPause, so search replies reach handleMessage only
		// while the activity is in the foreground.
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
	 * Appends the batch to the backing list but passes only the batch to the adapter. Every edit
	 * clears the list first, so after a single reply the batch and the list hold the same rows.
	 */
	private void refreshSearchView(List<IItem> profiles) {
		m_friendSearchResult.addAll(profiles);
		m_searchResultAdapter.notifyFriendDataChanged(profiles);
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {

	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {

	}

	@Override
	public void afterTextChanged(Editable s) {
		// Results are cleared on every edit, including a deletion down to an empty field. An empty
		// field then returns before any request is sent.
		m_friendSearchResult.clear();
		m_searchResultAdapter.notifyFriendDataChanged(m_friendSearchResult);
		if (TextUtils.isEmpty(s.toString())) {
			return;
		}

		// See if has network.
		if (HttpUtil.isInternetAvailable()) {
			// Do task.
			runSearchTask(s.toString());
		}
		else {
			// Go error state handler.
			handleNoNetworkState();
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

		// Header rows are found by reference equality with the header views inflated in onCreate.
		if (view == headerQRCode) {

			// Runtime permissions exist only from Android M. Older versions hold the camera
			// permission from install, so the scanner opens directly.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				ArrayList<String> permissions = new ArrayList<>();
				if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
					permissions.add(Manifest.permission.CAMERA);
				}

				if (permissions.size() != 0) {
					requestPermissions(permissions.toArray(new String[permissions.size()]), READ_PERMISSION_FROM_CAMERA);
				} else {
					Intent intent = new Intent(FriendSearchActivity.this, CaptureActivity.class);
					startActivity(intent);
				}
			} else {
				Intent intent = new Intent(FriendSearchActivity.this, CaptureActivity.class);
				startActivity(intent);
			}

			return;
		}

		if (view == headerRecommand) {
			return;
		}

		if (view == headerSearchPhoneNo) {
			Intent intent = new Intent(FriendSearchActivity.this, PhoneNoSearchActivity.class);
			startActivity(intent);
			return;
		}

		// Non-header rows come only from handleMessage, which builds FriendProfile objects, so the
		// cast holds for them.
		FriendProfile profile = (FriendProfile) m_searchResultAdapter.getItem((int) id);
		Log.i(TAG, "onItemChecked > id= " + id + "|" + profile.getName());

		// Friendship is checked against the manager's current pid list at click time, not against
		// the m_friendList snapshot. So a friend added after onCreate still opens
		// FriendInfoActivity.
		if (NIMFriendManager.getInstance().getCurrentFriendPidList(Util.getCurrentProfileId()).contains(profile.getPid())) {
			Intent intent = new Intent(FriendSearchActivity.this, FriendInfoActivity.class);
			intent.putExtra("Profile", profile);
			startActivity(intent);
		}
		else {
			// A non-friend goes to the invitation screen with method "search" and the remote
			// profile as a parcelable.
			Intent intent = new Intent(FriendSearchActivity.this, FriendInvitationActivity.class);
			Bundle bundle = new Bundle();
			bundle.putString("method", "search");
			bundle.putParcelable("remoteProfile", profile);
			intent.putExtras(bundle);
			startActivity(intent);
		}
	}

	/**
	 * Records the query before sending it, so handleMessage can discard replies to older text. For
	 * example, typing "ab" sends "a" and then "ab". A late reply for "a" no longer matches the
	 * field's "ab" and is dropped.
	 */
	public void runSearchTask(String queryString) {
		m_searchText = queryString;
		NIMProfileManager.getInstance().requestSearchProfileName(20, 0, queryString);
	}

	private void finishThisActivity() {
		finish();
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {

		// Any touch on the list or the outer layout hides the soft keyboard.
		InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

		m_friendSearchResult.isEmpty();

		// Returning false leaves the touch unconsumed, so the list can still scroll and deliver
		// item clicks.
		return false;
	}

	@Override
	public boolean handleMessage(Message msg) {
		String requestCode = null;
		Bundle data = msg.getData();
		int what = msg.what;

		switch (what) {
			// A successful search reply for the text still in the field becomes FriendProfile
			// rows. Any other reply for this message only dismisses the progress dialog.
			case NIMProfileUiMessage.MSG_SEARCH_PROFILE_WHAT: {
				hideProDlg();
				requestCode = data.getString("key.request.code");
				// Both conditions must hold. The reply must be a success, and the field must still
				// equal m_searchText, otherwise the results would belong to an older query.
				if (requestCode.equals("SearchProfile.Success") && m_searchEditText.getText().toString().equals(m_searchText)) {
					@SuppressWarnings("unchecked")
					ArrayList<MyProfile> buddyProfiles = data.getParcelableArrayList("key.data");
					LinkedList<IItem> friendProfiles = new LinkedList<IItem>();
					// Each MyProfile is copied field by field into a new FriendProfile, and the
					// copies are passed to refreshSearchView in reply order.
					for (int i = 0; i < buddyProfiles.size(); i++) {
						FriendProfile friend = new FriendProfile();
						Print.d(TAG, "pid : " + buddyProfiles.get(i).getPid());
						Print.d(TAG, "name : " + buddyProfiles.get(i).getName());
						Print.d(TAG, "nickname : " + buddyProfiles.get(i).getNickname());
						friend.setPid(buddyProfiles.get(i).getPid());
						friend.setName(buddyProfiles.get(i).getName());
						friend.setNickname(buddyProfiles.get(i).getName());
						friend.setLocale(buddyProfiles.get(i).getLocale());
						friend.setAvatarUrl(buddyProfiles.get(i).getAvatarUrl());
						friend.generateSortKey();
						friendProfiles.add(friend);
					}
					refreshSearchView(friendProfiles);
				}
				break;
			}

			case NIMFriendUiMessage.MSG_ADD_FRIEND_WHAT: {
				requestCode = data.getString("key.request.code");
				if ("AddFriend.InvitationSent".equals(requestCode)) {
				}
				break;
			}
			default: {
				break;
			}
		}

		return false;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case READ_PERMISSION_FROM_CAMERA: {
				// Each request asks for a single permission, so only the first grant result is
				// checked. An empty result array, which comes from an interrupted request, counts
				// as a denial.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					Intent intent = new Intent(FriendSearchActivity.this, CaptureActivity.class);
					startActivity(intent);
				} else {
					// On denial, a dialog is shown with a title and a message string instead of
					// opening the scanner.
					showGoSettingDialog(getString(R.string.STRID_000_050), getString(R.string.STRID_998_025));
				}
			}
			break;
			case READ_PERMISSION_GET_CONTACT_PHONE: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					// Resumes the SMS path with picker mode 1 once READ_CONTACTS is granted.
					startSelectContacts(1);
				} else {
					showGoSettingDialog(getString(R.string.STRID_024_028), getString(R.string.STRID_998_024));
				}
				break;
			}
			case READ_PERMISSION_GET_CONTACT_EMAIL: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					// Resumes the email path with picker mode 0 once READ_CONTACTS is granted.
					startSelectContacts(0);
				} else {
					showGoSettingDialog(getString(R.string.STRID_024_028), getString(R.string.STRID_998_024));
				}
				break;
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled or failed picker result sends nothing.
		if (resultCode != RESULT_OK) return;
		switch (requestCode) {
			case INTENT_RESULT_INVITE_SMS:
				// The picker returns the chosen phone number or email address in the "target"
				// extra.
				String phoneNo = data.getStringExtra("target");
				// SENDTO with an sms URI opens a messaging app already addressed to the chosen
				// number.
				Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("sms", phoneNo, null));
				intent.putExtra("sms_body", "this is sms body!");
				intent.putExtra(Intent.EXTRA_SUBJECT, "subject");
				intent.putExtra(Intent.EXTRA_TEXT, "text? email body?");
				// startActivity is called only when some app can handle the intent, because
				// starting an intent that nothing handles throws ActivityNotFoundException.
				if (intent.resolveActivity(getPackageManager()) != null) {
					startActivity(intent);
				}
				break;
			case INTENT_RESULT_INVITE_EMAIL:
				String email = data.getStringExtra("target");
				// Prepares the QR file the same way the invite dialog does. An existing file is
				// reused, and only the fresh bitmap is discarded.
				Bitmap qrBmp = QRCodeUtil.createQRCBitmapByPid(Util.getCurrentProfileId());
				final String filePath = SDCardUtil.IMAGE_PATH + Util.getCurrentProfileId() + "_qrcode.jpg";
				File file = new File(filePath);
				if (!file.exists()) {
					ImageUtil.saveBitmapAndNoRelease(filePath, qrBmp);
				}
				qrBmp.recycle();

				Intent emailIt = new Intent(Intent.ACTION_SEND);
				emailIt.setData(Uri.parse("mailto:"));
				emailIt.putExtra(Intent.EXTRA_EMAIL, new String[]{email});
				emailIt.putExtra(Intent.EXTRA_SUBJECT, "subject");
				emailIt.putExtra(Intent.EXTRA_TEXT, "text? email body?");
				emailIt.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(filePath)));
				emailIt.setType("image/jpeg");
				// Same guard as the SMS path: nothing starts when no app handles the email intent.
				if (emailIt.resolveActivity(getPackageManager()) != null) {
					startActivity(emailIt);
				}
				break;
		}
	}

	// Mode 1 picks phone numbers for SMS invites, mode 0 picks e-mail addresses.
	private void startSelectContacts(int type) {
		// The "mode" extra tells the picker what to collect. Mode 1 returns phone numbers and mode
		// 0 returns email addresses.
		Intent selectCtIt = new Intent(this, SelectContactsActivity.class);
		selectCtIt.putExtra("mode", type);
		// Each mode gets its own request code, so onActivityResult can route the answer. Any other
		// value starts nothing.
		if (type == 1) {
			startActivityForResult(selectCtIt, INTENT_RESULT_INVITE_SMS);
		} else if (type == 0) {
			startActivityForResult(selectCtIt, INTENT_RESULT_INVITE_EMAIL);
		}
	}

	private void startDetailActivity(String id, String name) {

	}
}
