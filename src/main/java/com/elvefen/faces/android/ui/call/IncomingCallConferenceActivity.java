/*
 * Shows an incoming conference call over the lock screen and lets the user accept or reject it.
 * onCreate reads the ringing call from CurrentCall, resolves caller and callee profiles, clears
 * the caller's friend add time, and fills a four-column grid with participant ids parsed from
 * config. It then hands m_handler to CallManager, and every message code it handles closes the
 * screen. onDestroy undoes the handler and ringer receiver set up in onCreate, so those
 * registrations must stay paired.
 */
package com.elvefen.faces.android.ui.call;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.elvefen.faces.android.R;
import com.elvefen.faces.android.call.CallEvent;
import com.elvefen.faces.android.call.CallUtil;
import com.elvefen.faces.android.call.CurrentCall;
import com.elvefen.faces.android.entity.nim.BaseProfile;
import com.elvefen.faces.android.entity.nim.FriendSetting;
import com.elvefen.faces.android.manager.CallManager;
import com.elvefen.faces.android.manager.nim.AvatarManager;
import com.elvefen.faces.android.manager.nim.NIMFriendManager;
import com.elvefen.faces.android.manager.nim.NIMProfileManager;
import com.elvefen.faces.android.system.Freepp;
import com.elvefen.faces.android.ui.base.BaseActivity;
import com.elvefen.faces.android.utility.FileLog;
import com.elvefen.faces.android.utility.ImageUtil;
import com.elvefen.faces.android.utility.PermissionUtil;
import com.elvefen.faces.android.utility.Print;
import com.elvefen.faces.android.utility.Util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Accept and reject both route through the single onClick, which dispatches on view id.
 */
public class IncomingCallConferenceActivity extends BaseActivity implements View.OnClickListener {

	private int isConference = 0;

	private static final String TAG = IncomingCallActivity.class.getSimpleName();

	/**
	 * These codes, plus 16, are the only message codes m_handler acts on; any other code is
	 * ignored.
	 */
	public static final int CALL_CANCEL = 2;

	public static final int ALREADY_ANSWERED = 1;

	public static final int CALL_END = 3;

	private TextView mCallStatusTV;
	private TextView mCallerNameTV;
	private ImageView mCallerAvatarIV;
	private TextView mCalleeNameTV;
	private ImageView mCalleeAvatarIV;
	private GridView mGridViewInfo;

	private BaseProfile callerProfile;
	private BaseProfile calleeProfile;

	private int mCallType;
	private String mCallId;
	private List<String> list;
	/**
	 * Top of the window's visible display frame, measured in onCreate before the layout is set; it
	 * is only logged.
	 */
	private int statusHeight = 0;

	/**
	 * Created while the activity is constructed, so it runs on the main thread. It is passed to
	 * CallManager in onCreate and to removeUiHandler in onDestroy.
	 */
	Handler m_handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case ALREADY_ANSWERED:
					finish();
					break;
				case CALL_CANCEL:
					finish();
					break;
				case CALL_END:
					finish();
					// finish() only schedules teardown, so this log still runs and records arg1 as
					// the hangup reason.
					FileLog.log(TAG, "Hangup reason" + msg.arg1);
					break;
				// user is in a GSM call
				case 16:
					finish();
					Toast.makeText(IncomingCallConferenceActivity.this, "User in GSM Call (TBD)", Toast.LENGTH_SHORT).show();
					break;

			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Print.d(TAG, "onCreate");
		getStatusHeight();

		// These flags let the screen appear over the keyguard, wake the display and keep it on
		// while this window is shown.
		getWindow().addFlags(
				WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.activity_incoming_call_conference);

		// Every ringer mode change calls CallUtil.startRing. The matching unregisterReceiver is in
		// onDestroy, and removing either one alone leaks or fails.
		registerReceiver(receiver, new IntentFilter(AudioManager.RINGER_MODE_CHANGED_ACTION));

		// Order matters. getBundle fills the profiles and mCallType, and initViews binds the
		// views. showContactInfo and setCallStatus need both.
		getBundle();
		initViews();
		showContactInfo();
		setCallStatus();

		CallManager.getInstance().setAudioModeByConfig();
		CallManager.getInstance().setUiHandler(m_handler);
	}

	@Override
	protected void onResume() {
		super.onResume();
		Print.d(TAG, "onResume");
	}

	@Override
	protected void onPause() {
		super.onPause();
		Print.d(TAG, "onPause");
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		Print.d(TAG, "onDestroy");
		CallManager.getInstance().removeUiHandler(m_handler);
		unregisterReceiver(receiver);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.layout_accept:
				FileLog.log(TAG, "Action answer:" + mCallId);
				// Audio permission is checked before camera permission. If either is missing, only
				// a toast appears and the screen stays open, so rejecting still works.
				if (!PermissionUtil.isPermissionGranted(this, Manifest.permission.RECORD_AUDIO)) {
					Toast.makeText(this, getResources().getString(R.string.STRID_998_022), Toast.LENGTH_SHORT).show();
				} else if (!PermissionUtil.isPermissionGranted(this, Manifest.permission.CAMERA)) {
					Toast.makeText(this, getResources().getString(R.string.STRID_998_025), Toast.LENGTH_SHORT).show();
				} else {
					acceptCall();
				}

				break;
			case R.id.layout_reject:
				FileLog.log(TAG, "Action reject:" + mCallId);
				// Hangs up mCallId through CallManager, then closes without waiting for a result.
				CallManager.getInstance().hangupCall(mCallId);
				finish();
				break;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Power, home and back are consumed by returning true, so back cannot dismiss the ringing
		// screen. All other keys get default handling.
		switch (keyCode) {
			case KeyEvent.KEYCODE_POWER:
			case KeyEvent.KEYCODE_HOME:
			case KeyEvent.KEYCODE_BACK:
				return true;
			default:
				return super.onKeyDown(keyCode, event);
		}
	}

	public void initViews() {
		mCallStatusTV = (TextView) findViewById(R.id.txt_callStatus);
		// This text is provisional; setCallStatus overwrites it right after in onCreate.
		mCallStatusTV.setText(getString(R.string.STRID_083_002));

		mCallerNameTV = (TextView) findViewById(R.id.txt_name);
		mCallerAvatarIV = (ImageView) findViewById(R.id.img_contactPhoto);

		mCalleeNameTV = (TextView) findViewById(R.id.txt_call_myself);
		mCalleeAvatarIV = (ImageView) findViewById(R.id.img_call_myself);

		ImageView mJoinMeLogoIV = (ImageView) findViewById(R.id.img_joinMe_logo);
		ImageView mNetworkSignalIV = (ImageView) findViewById(R.id.img_networkSignal);
		ImageView mCallCreditsIV = (ImageView) findViewById(R.id.img_freepp_min);
		mNetworkSignalIV.setVisibility(View.INVISIBLE);
		mCallCreditsIV.setVisibility(View.INVISIBLE);

		LinearLayout mAcceptLayout = (LinearLayout) findViewById(R.id.layout_accept);

		mGridViewInfo = (GridView) findViewById(R.id.gv_contactInfo);
		// A transparent selector, so tapped participant cells show no highlight.
		mGridViewInfo.setSelector(new ColorDrawable(0));
		mGridViewInfo.setOnTouchListener(new View.OnTouchListener() {
			@Override public boolean onTouch(View v, MotionEvent event) {
				// Returning true only for ACTION_MOVE swallows drags, so the grid cannot scroll.
				// Taps and other actions pass through.
				return MotionEvent.ACTION_MOVE == event.getAction();
			}
		});

		mAcceptLayout.setOnClickListener(this);

		LinearLayout mRejectLayout = (LinearLayout) findViewById(R.id.layout_reject);
		mRejectLayout.setOnClickListener(this);
	}

	private void getStatusHeight() {
		Rect frame = new Rect();
		this.getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
		statusHeight = frame.top;
		Print.d(TAG, "status height is :" + statusHeight);
	}

	private void getBundle() {
		// CurrentCall is read once here, so later changes to it during this screen's life are not
		// picked up.
		mCallType = CurrentCall.getCallType();
		mCallId = CurrentCall.getCallId();
		getCallerProfile();
		getCalleeProfile();
		checkAndUpdateNewFriendAddTime();

		FileLog.log(TAG, "call id : " + mCallId + " call type : " + mCallType);

	}

	private void showContactInfo() {
		// The caller's display name comes from Util, using the caller pid and the current profile.
		// The avatar loads only when the URL is not blank.
		mCallerNameTV.setText(Util.getNameOrAlias(callerProfile.getPid(), Util.getCurrentProfileId()));
		if (callerProfile != null) {

			if (callerProfile.getAvatarUrl() != null && callerProfile.getAvatarUrl().trim().length() > 0) {
				mCallerAvatarIV.setTag(AvatarManager.getAvatarThumbPath(callerProfile.getPid()));
				// The same thumbnail path is stored both as the default tag and under the img_path
				// key before ImageUtil loads the avatar.
				mCallerAvatarIV.setTag(R.id.img_path, AvatarManager.getAvatarThumbPath(callerProfile.getPid()));
				ImageUtil.showOrDownloadAvatar(TAG, mCallerAvatarIV, callerProfile);
			}
		}

		list = new ArrayList<>();
		// The list is rebuilt on every call, and ConferenceAdapter reads it directly.
		String participants = Freepp.getConfig().getString("participants", null);
		// The stored participants value is expected to be wrapped in one bracket character at each
		// end, and each comma-separated entry wrapped in one quote character; e.g. a stored value
		// of three quoted ids yields three ids with quotes stripped. A null value leaves the list
		// empty; an entry shorter than two characters throws here.
		if (participants != null) {
			String nParticipants = participants.substring(1, participants.length() - 1);
			String[] split = nParticipants.split(",");
			Log.e(TAG, "split:   " + split);
			for (int i = 0; i < split.length; i++) {
				String nSplit = split[i].substring(1, split[i].length() - 1);
				list.add(nSplit);
			}
		}

		Log.e(TAG, "showContactInfo: " + list);

		// A new adapter is set each time. Its row count follows list.size(), so the list must be
		// filled first.
		mGridViewInfo.setAdapter(new ConferenceAdapter());

	}

	private List<String> stringToList(String string) {
		// Splits on commas with no trimming or quote stripping. Arrays.asList returns a fixed-size
		// list backed by the array.
		String[] split = string.split(",");
		return Arrays.asList(split);
	}

	private void setCallStatus() {
		String callStatus = "";
		// Only call type 3 gets status text. Any other type sets the view to an empty string,
		// replacing the text from initViews.
		if (mCallType == 3) {
			callStatus = getString(R.string.STRID_083_002);
		}
		mCallStatusTV.setText(callStatus);

	}

	private void getCallerProfile() {
		CurrentCall.getCallerRawNumber();
		// If no profile is found for the caller's raw number and name, a placeholder built from
		// empty strings is used, so later getters never meet null.
		callerProfile = NIMProfileManager.getInstance().getProfileByPid(CurrentCall.getCallerRawNumber(), CurrentCall.getCallerName());
		if (callerProfile == null) {
			callerProfile = new BaseProfile("", "", "", "", "", "");
		}
		FileLog.log(TAG, "caller name : " + callerProfile.getName() + " caller id : " + callerProfile.getPid() + " url " + callerProfile.getAvatarUrl());
	}

	private void getCalleeProfile() {
		calleeProfile = NIMProfileManager.getInstance().getProfileByPid(CurrentCall.getCalleeRawNumber(), CurrentCall.getCalleeName());
		if (calleeProfile == null) {
			calleeProfile = new BaseProfile("", "", "", "", "", "");
		}
		FileLog.log(TAG, "caller name : " + calleeProfile.getName() + " caller id : " + calleeProfile.getPid() + " url " + calleeProfile.getAvatarUrl());
	}

	private void checkAndUpdateNewFriendAddTime() {

		// The friend setting is first looked up in the current profile's friend map, keyed by the
		// caller number. If that misses, it falls back to the DAO, keyed by callee then caller
		// number. If a setting is found and addTime is nonzero, addTime is reset to 0 using the
		// setting's own profile ids. A stored addTime of 0 causes no write.
		FriendSetting currentFriendSetting = NIMFriendManager.getInstance().getCurrentFriendSettings(Util.getCurrentProfileId())
				.get(CurrentCall.getCallerRawNumber());

		if (null == currentFriendSetting) {
			currentFriendSetting = NIMFriendManager.getInstance().getFriendSettingDao().getFriendSetting(CurrentCall.getCalleeRawNumber(),
					CurrentCall.getCallerRawNumber());
		}
		if (null != currentFriendSetting) {
			if (0 != currentFriendSetting.getAddTime()) {
				String myProfileId = currentFriendSetting.getMyProfileId();
				String friendProfileId = currentFriendSetting.getFriendProfileId();
				NIMFriendManager.getInstance().updateAddTime(myProfileId, friendProfileId, 0);
			}
		}

	}

	private void acceptCall() {
		FileLog.log(TAG, "[dev] >>>>>  acceptCall() start");
		// The answer is handed to CallManager as an event, and the activity closes immediately
		// instead of waiting.
		CallManager.getInstance().processEvent(CallEvent.createEvent(31), "1");
		finish();
	}

	BroadcastReceiver receiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			CallUtil.startRing();
		}
	};

	/**
	 * Cached in each row's tag, so recycled rows skip findViewById.
	 */
	class ViewHolder {
		TextView mTvName;
		ImageView mIvConPhoto;
	}

	class ConferenceAdapter extends BaseAdapter {

		/**
		 * Reassigned on every getView call, so it only ever refers to the row being bound.
		 */
		private ViewHolder viewHolder;

		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public Object getItem(int position) {
			return list.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Every row reports id 0; BaseAdapter does not claim stable ids by default.
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				viewHolder = new ViewHolder();
				convertView = getLayoutInflater().inflate(R.layout.call_incoming_contact_conferen, parent, false);

				viewHolder.mTvName = (TextView) convertView.findViewById(R.id.txt_incoming_name);
				viewHolder.mIvConPhoto = (ImageView) convertView.findViewById(R.id.img_incoming_contactPhoto);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}
			// Set again on every bind. For example, six participants fill two rows of four and
			// two.
			mGridViewInfo.setNumColumns(4);
			String pid = list.get(position);
			String nameOrAlias = Util.getNameOrAlias(pid, Util.getCurrentProfileId());
			viewHolder.mTvName.setText(nameOrAlias);
			// The avatar is fetched by participant pid at size 200, tagged with the adapter's
			// name.
			ImageUtil.imageLoaderAvatar(ConferenceAdapter.class.getSimpleName(), viewHolder.mIvConPhoto, pid, 200);

			return convertView;
		}

	}

}
