/*
 * Full-screen incoming call prompt that can appear over the lock screen. It reads the call id,
 * type and both parties' profiles from CurrentCall and fills the caller and own name and avatar
 * views. Accept needs the record-audio and then the camera permission before it posts an accept
 * event to CallManager. Reject hangs up by call id; both actions close the screen. While open, the
 * activity's handler is registered with CallManager so cancel, end, already-answered and code 16
 * messages close it, and a ringer-mode broadcast restarts the ring.
 */
package com.elvefen.faces.android.ui.call;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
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
import com.elvefen.faces.android.ui.base.BaseActivity;
import com.elvefen.faces.android.utility.FileLog;
import com.elvefen.faces.android.utility.ImageUtil;
import com.elvefen.faces.android.utility.PermissionUtil;
import com.elvefen.faces.android.utility.Print;
import com.elvefen.faces.android.utility.Util;

import java.util.Map;

public class IncomingCallActivity extends BaseActivity implements View.OnClickListener {

    private final static String TAG = IncomingCallActivity.class.getSimpleName();
    /**
     * Message.what codes this screen receives; ALREADY_ANSWERED also shows a toast before closing.
     */
    public static final int ALREADY_ANSWERED = 1;

    // messages that close this activity
    public static final int CALL_CANCEL = 2;
    public static final int CALL_END = 3;

    private String mCallId;
    private int mCallType;
    private BaseProfile callerProfile;
    private BaseProfile calleeProfile;
    private TextView mCallStatusTV;
    private TextView mCalleeNameTV;
    private ImageView mCalleeAvatarIV;
    private TextView mCallerNameTV;
    private ImageView mCallerAvatarIV;

    private int isConference = 0;

    private int statusHeight = 0;
    /**
     * Created during construction on the UI thread, so the default Handler constructor binds it to
     * the main looper. Every handled code closes the screen.
     */
    Handler m_handler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case CALL_CANCEL:
                    finish();
                    break;
                // the user is in a telephony call
                case 16:
                    finish();
                    Toast.makeText(IncomingCallActivity.this, "User in GSM Call (TBD)", Toast.LENGTH_SHORT).show();
                    break;
                case CALL_END:
                    finish();
                    FileLog.log(TAG, "Hangup reason" + msg.arg1);
                    break;
                case ALREADY_ANSWERED:
                    Toast.makeText(IncomingCallActivity.this, getResources().getString(R.string.STRID_083_042), Toast.LENGTH_SHORT).show();
                    finish();
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Restarts the ring through CallUtil.startRing each time the ringer mode changes while the
     * prompt is open.
     */
    BroadcastReceiver receiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            CallUtil.startRing();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Print.d(TAG, "onCreate");
        getStatusHeight();
        // Keeps the screen on, turns it on, and shows the prompt over a dismissed keyguard so a
        // locked device still displays the call.
        getWindow().addFlags(
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                        | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        setContentView(R.layout.activity_incoming_call);
        // Paired with unregisterReceiver in onDestroy; unregistering a receiver that was never
        // registered throws IllegalArgumentException.
        registerReceiver(receiver, new IntentFilter("android.media.RINGER_MODE_CHANGED"));
        // getBundle must run before showContactInfo, which reads the profiles it loads.
        getBundle();
        initViews();
        showContactInfo();
        setCallStatus();
        CallManager.getInstance().setAudioModeByConfig();
        // From here on, CallManager state messages reach m_handler until onDestroy removes it.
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
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is consumed, so the prompt cannot be dismissed without answering or rejecting.
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
            case KeyEvent.KEYCODE_HOME:
            case KeyEvent.KEYCODE_POWER:
                return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.layout_accept:
                FileLog.log(TAG, "Action answer：" + mCallId);
                // Record-audio is checked before camera, so only the first missing permission's
                // toast shows. Both are required whatever mCallType is.
                if (!PermissionUtil.isPermissionGranted(this, Manifest.permission.RECORD_AUDIO)) {
                    Toast.makeText(this, getResources().getString(R.string.STRID_998_022), Toast.LENGTH_SHORT).show();
                } else {
                    if(!PermissionUtil.isPermissionGranted(this, Manifest.permission.CAMERA)){
                        Toast.makeText(this, getResources().getString(R.string.STRID_998_025), Toast.LENGTH_SHORT).show();
                    } else {
                        acceptCall();
                    }
                }
                break;
            case R.id.layout_reject:
                FileLog.log(TAG, "Action reject：" + mCallId);
                // Hangs up by the stored call id and closes at once, without waiting for an end
                // message.
                CallManager.getInstance().hangupCall(mCallId);
                finish();
                break;
        }
    }

    private void acceptCall() {
        FileLog.log(TAG, "[robin] >>>>>  acceptCall() start");
        // Posts event 31 with argument "1" to CallManager and closes right after, without waiting
        // for a reply.
        CallManager.getInstance().processEvent(CallEvent.createEvent(31), "1");
        finish();
    }

    public void initViews() {
        mCallStatusTV = (TextView) findViewById(R.id.txt_callStatus);
        // This text is set again by setCallStatus once the call type is known.
        mCallStatusTV.setText(getString(R.string.STRID_083_002));
        mCallerNameTV = (TextView) findViewById(R.id.txt_name);
        mCallerAvatarIV = (ImageView) findViewById(R.id.img_contactPhoto);

        mCalleeNameTV = (TextView) findViewById(R.id.txt_call_myself);
        mCalleeAvatarIV = (ImageView) findViewById(R.id.img_call_myself);
        ImageView logoIV = (ImageView) findViewById(R.id.img_joinMe_logo);
        ImageView signalIV = (ImageView) findViewById(R.id.img_networkSignal);
        ImageView voiceIV = (ImageView) findViewById(R.id.img_freepp_min);
        // The layout's signal and voice icons stay invisible on the incoming screen.
        signalIV.setVisibility(View.INVISIBLE);
        voiceIV.setVisibility(View.INVISIBLE);

        LinearLayout acceptIV = (LinearLayout) findViewById(R.id.layout_accept);
        acceptIV.setOnClickListener(this);
        LinearLayout rejectIV = (LinearLayout) findViewById(R.id.layout_reject);
        rejectIV.setOnClickListener(this);
    }

    /**
     * @fn getStatusHeight
     * @brief get the status bar height
     */
    private void getStatusHeight() {
        // The top of the decor view's visible display frame is taken as the status bar height; it
        // is measured before setContentView runs.
        Rect frame = new Rect();
        getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
        statusHeight = frame.top;
        Print.d(TAG, "status height is :" + statusHeight);
    }

    private void getBundle() {
        // The values come from CurrentCall, not from the launching intent's extras.
        mCallType = CurrentCall.getCallType();
        mCallId = CurrentCall.getCallId();

        getCallerProfile();
        getCalleeProfile();

        checkAndUpdateNewFriendAddTime();

        FileLog.log(TAG, "call id : " + mCallId + " call type : " + mCallType);
    }

    private void showContactInfo() {
        // callerProfile is never null here, because getCallerProfile swaps in a blank profile.
        // Avatars load only when the URL is non-blank. Both view tags hold the thumbnail path
        // before ImageUtil.showOrDownloadAvatar starts the load.
        mCallerNameTV.setText(Util.getNameOrAlias(callerProfile.getPid(), Util.getCurrentProfileId()));

        if (callerProfile != null && callerProfile.getAvatarUrl() != null
                && callerProfile.getAvatarUrl().trim().length() > 0) {
            mCallerAvatarIV.setTag(AvatarManager.getAvatarThumbPath(callerProfile.getPid()));
            mCallerAvatarIV.setTag(R.id.img_path, AvatarManager.getAvatarThumbPath(callerProfile.getPid()));
            ImageUtil.showOrDownloadAvatar(TAG, mCallerAvatarIV, callerProfile);
        }

        CallUtil.showMyName(calleeProfile, mCalleeNameTV);

        if (calleeProfile != null && calleeProfile.getAvatarUrl() != null
                && calleeProfile.getAvatarUrl().trim().length() > 0) {
            mCalleeAvatarIV.setTag(AvatarManager.getAvatarThumbPath(calleeProfile.getPid()));
            mCalleeAvatarIV.setTag(R.id.img_path, AvatarManager.getAvatarThumbPath(calleeProfile.getPid()));
            ImageUtil.showOrDownloadAvatar(TAG, mCalleeAvatarIV, calleeProfile);
        }
    }

    private void setCallStatus() {
        String callStatus = "";
        // Types 1 and 2 show the same text; any other type leaves the status empty.
        switch (mCallType) {
            case 1:
                callStatus = getString(R.string.STRID_083_002);
                break;
            case 2:
                callStatus = getString(R.string.STRID_083_002);
                break;
            default:
                break;
        }
        mCallStatusTV.setText(callStatus);
    }

    private void getCallerProfile() {
        callerProfile = NIMProfileManager.getInstance().getProfileByPid(CurrentCall.getCallerRawNumber(), CurrentCall.getCallerName());
        // A missing profile becomes one built from six empty strings, so later getName, getPid and
        // getAvatarUrl calls do not throw.
        if (callerProfile == null) {
            callerProfile = new BaseProfile("", "", "", "", "", "");
        }
        FileLog.log(TAG, "caller name : " + callerProfile.getName() + " caller id : " + callerProfile.getPid() + " url "
                + callerProfile.getAvatarUrl());
    }

    private void getCalleeProfile() {
        calleeProfile = NIMProfileManager.getInstance().getProfileByPid(CurrentCall.getCalleeRawNumber(), CurrentCall.getCalleeName());
        if (calleeProfile == null) {
            calleeProfile = new BaseProfile("", "", "", "", "", "");
        }
        FileLog.log(TAG, "caller name : " + calleeProfile.getName() + " caller id : " + calleeProfile.getPid() + " url "
                + calleeProfile.getAvatarUrl());
    }

    private void checkAndUpdateNewFriendAddTime() {
        // Looks up the caller first in the current profile's cached settings, then falls back to
        // the DAO by (callee, caller). The cached map must be non-null.
        Map<String, FriendSetting> friendSettings = NIMFriendManager.getInstance().getCurrentFriendSettings(Util.getCurrentProfileId());
        FriendSetting friendSetting = friendSettings.get(CurrentCall.getCallerRawNumber());
        if (friendSetting == null) {
            friendSetting = NIMFriendManager.getInstance().getFriendSettingDao()
                    .getFriendSetting(CurrentCall.getCalleeRawNumber(), CurrentCall.getCallerRawNumber());
        }
        // A found setting with a nonzero add time is reset to 0, using the ids stored on the
        // setting itself.
        if (friendSetting != null && friendSetting.getAddTime() != 0) {
            String myProfileId = friendSetting.getMyProfileId();
            String friendId = friendSetting.getFriendProfileId();
            NIMFriendManager.getInstance().updateAddTime(myProfileId, friendId, 0);
        }
    }

}
