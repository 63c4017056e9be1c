/*
 * Static helpers that tie the current call's state to audio, notifications and the call engine.
 * The audio methods forward to the CallAudioHelper singleton. The remote-party getters read the
 * static fields of CurrentCall and choose a number, id or name from them. The notification methods
 * build broadcast intents for NotificationReceiver and call getRemoteName, so CurrentCall must be
 * filled in before a notification is shown. setCallParam gathers local profiles and the relay list
 * from NIMProfileManager, turns them into two JSON arrays, and passes them to
 * CallManager.setUserProfile.
 */
package com.elvefen.faces.android.call;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.Gravity;
import android.widget.TextView;

import com.elvefen.faces.android.entity.nim.BaseProfile;
import com.elvefen.faces.android.entity.nim.MyProfile;
import com.elvefen.faces.android.http.HttpUtil;
import com.elvefen.faces.android.manager.CallManager;
import com.elvefen.faces.android.manager.nim.NIMProfileManager;
import com.elvefen.faces.android.system.Freepp;
import com.elvefen.faces.android.ui.notification.NotificationReceiver;
import com.elvefen.faces.android.utility.FileLog;
import com.elvefen.faces.android.utility.Print;
import com.elvefen.faces.android.utility.Util;
import com.elvefen.faces.android.utility.e164.E164Util;

import java.io.UnsupportedEncodingException;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * @Description Call relation utility class
 */
public class CallUtil {
    private static final String TAG = CallUtil.class.getSimpleName();

    private static final String CORE_SERVER = "core-server.example";
    private static final String CORE_PORT = String.valueOf(443);
    /**
     * Fallback relay host and port, used by setCallParam only when NIMProfileManager returns an
     * empty relay list.
     */
    private static final String DEF_RS_SERVER = "203.0.113.10";
    private static final String DEF_RS_PORT = "4569";

    /**
     * JSON field names written into the profile items and relay items that
     * CallManager.setUserProfile receives; renaming one changes what that call is given.
     */
    private static final String KEY_TOKEN = "token";        // user token
    private static final String KEY_CID = "cid";            // client id
    private static final String KEY_CORE_SERVER = "core_server";
    private static final String KEY_CORE_PORT = "core_port";
    private static final String KEY_PID = "pid";            // Profile id
    private static final String KEY_INDEX = "index";        // Token index
    private static final String KEY_SERVER_TOKEN = "server_token";
    private static final String KEY_RS_SERVER = "rs_server";
    private static final String KEY_RS_PORT = "rs_port";
    private static final String KEY_AUTO_SEND = "auto_send";
    private static final String KEY_CAMERA_MODE = "camera_mode";
    private static final String KEY_UID = "uid";

    /**
     * The ring, ringback, DTMF and vibrate helpers forward to the CallAudioHelper singleton;
     * stopRing and playHoldingMusic(false) both end in the same stopAudioPlayer call.
     */
    public static void startRing() {
        CallAudioHelper.getInstance().startRingTone();
    }

    public static void stopRing() {
        CallAudioHelper.getInstance().stopAudioPlayer();
    }

    public static void startRingback() {
        CallAudioHelper.getInstance().startRingback();
    }

    public static void stopRingback() {
        CallAudioHelper.getInstance().stopRingBack();
    }

    public static void playDtmfTone() {
        CallAudioHelper.getInstance().playDtmfTone();
    }

    public static void startInCallVibrate() {
        CallAudioHelper.getInstance().startInCallVibrate();
    }

    /**
     * Returns true while the phone's own call state is anything other than idle, so both ringing
     * and off-hook count, and returns false when no TelephonyManager is available.
     */
    public static boolean isInSystemCall() {
        TelephonyManager telephonyManager = (TelephonyManager) Freepp.context
                .getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager == null) {
            return false;
        }
        int state = telephonyManager.getCallState();
        return !(android.telephony.TelephonyManager.CALL_STATE_IDLE == state);
    }

    /**
     * Get raw number to call in the current call
     *
     * @return raw number
     */
    public static String getRemoteRawNumber() {
        // In a reverse call the remote side is the callee when we are the caller, and the caller
        // otherwise; in a normal call it is always the callee. A null raw number falls back to
        // getRemoteE164Number.
        if (CurrentCall.isReverseCall()) {
            if (CurrentCall.isCaller()) {
                if (CurrentCall.getCalleeRawNumber() != null) {
                    return CurrentCall.getCalleeRawNumber();
                } else {
                    return CallUtil.getRemoteE164Number();
                }
            } else {
                if (CurrentCall.getCallerRawNumber() != null) {
                    return CurrentCall.getCallerRawNumber();
                } else {
                    return CallUtil.getRemoteE164Number();
                }
            }
        } else {
            if (CurrentCall.getCalleeRawNumber() != null) {
                return CurrentCall.getCalleeRawNumber();
            } else {
                return CallUtil.getRemoteE164Number();
            }
        }
    }

    /**
     * get E164 number in the current call
     *
     * @return E164 number
     */
    public static String getRemoteE164Number() {
        // A stored E164 number is returned only if it is non-null and does not start with "+889";
        // otherwise the party's FreePP id is returned with a "*" prefix, so id "1234" becomes
        // "*1234".
        if (CurrentCall.isReverseCall()) {
            if (CurrentCall.isCaller()) {
                if (CurrentCall.getCalleeE164Number() != null && !CurrentCall.getCalleeE164Number().startsWith("+889")) {
                    return CurrentCall.getCalleeE164Number();
                } else {
                    return "*" + CurrentCall.getCalleeFreePPId();
                }
            } else {
                if (CurrentCall.getCallerE164Number() != null && !CurrentCall.getCallerE164Number().startsWith("+889")) {
                    return CurrentCall.getCallerE164Number();
                } else {
                    return "*" + CurrentCall.getCallerFreePPId();
                }
            }
        } else {
            // In a normal call a non-empty via returns the callee's E164 number as stored, with no
            // "+889" check and no null fallback; an empty or null via gives "*" plus the callee
            // id.
            if (!TextUtils.isEmpty(CurrentCall.getVia())) {
                return CurrentCall.getCalleeE164Number();
            }else {
                return "*" + CurrentCall.getCalleeFreePPId();
            }

        }
    }

    /**
     * Get caller/calleeName name
     *
     * @return Caller/Callee name
     */
    public static String getRemoteName() {
        // When we are the caller, a non-empty callee name wins over the callee id. On the callee
        // side the caller name or caller id is used in the same way.
        if (CurrentCall.isCaller()) {
            if (!TextUtils.isEmpty(CurrentCall.getCalleeName())) {
                return CurrentCall.getCalleeName();
            } else {
                return CurrentCall.getCalleeFreePPId();
            }
        } else {
            int callType =  CurrentCall.getCallType();
            String callerName = CurrentCall.getCallerName();
            String callerFreePPId = CurrentCall.getCallerFreePPId();
            // A call type of 3 gives an empty name on the callee side, so any notification built
            // from it shows no name.
            if (callType == 3){
                return "";
            }
            if (!TextUtils.isEmpty(CurrentCall.getCallerName())) {
                return CurrentCall.getCallerName();
            } else {
                return CurrentCall.getCallerFreePPId();
            }
        }
    }

    /**
     * Pop/hide dialing notice
     * On Android 8.0 and above the notice is sent after a 2 second delay
     */
    public static void showOutgoingCallNotification(Context context, boolean isShow){
        Intent intent;
        if (isShow) {
            // From API level 26 (Android 8.0) the show broadcast is sent from a new thread after a
            // 2000 ms sleep. The name and the start time are read after that sleep, so they
            // reflect CurrentCall at send time. A hide sent within those 2 seconds is delivered
            // before the delayed show.
            if (Build.VERSION.SDK_INT >= 26){
                new Thread() {
                    public void run() {
                        try {
                            Thread.sleep(2000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        Intent intent = new Intent(Freepp.context, NotificationReceiver.class);
                        intent.setAction("com.quarovex.freeppmobile.android.show.outgoing.call.notification");
                        intent.putExtra("com.elvefen.faces.key.call.name", getRemoteName());
                        intent.putExtra("com.elvefen.faces.key.start.call.time", System.currentTimeMillis());
                        context.sendBroadcast(intent);
                    }
                }.start();
            }else {
                intent = new Intent(Freepp.context, NotificationReceiver.class);
                intent.setAction("com.quarovex.freeppmobile.android.show.outgoing.call.notification");
                intent.putExtra("com.elvefen.faces.key.call.name", getRemoteName());
                intent.putExtra("com.elvefen.faces.key.start.call.time", System.currentTimeMillis());
                context.sendBroadcast(intent);
            }
        } else {
            // Hiding is never delayed, on any API level.
            intent = new Intent(Freepp.context, NotificationReceiver.class);
            intent.setAction("com.quarovex.freeppmobile.android.hide.outgoing.call.notification");
            context.sendBroadcast(intent);
        }
    }

    /**
     * Pop/hide call notice
     */
    public static void showIncomingCallNotification(Context context, boolean isShow){
        Intent intent;
        if (isShow) {
            // The incoming notice is stamped with the current time, not with CurrentCall's start
            // time.
            intent = new Intent(Freepp.context, NotificationReceiver.class);
            intent.setAction("com.quarovex.freeppmobile.android.show.new.call.notification");
            intent.putExtra("com.elvefen.faces.key.call.name", getRemoteName());
            intent.putExtra("com.elvefen.faces.key.start.call.time", System.currentTimeMillis());
        } else {
            intent = new Intent(Freepp.context, NotificationReceiver.class);
            intent.setAction("com.quarovex.freeppmobile.android.hide.new.call.notification");
        }
        context.sendBroadcast(intent);

    }

    /**
     * Pop/hide ongoing talking notice
     * On Android 8.0 and above the notice is sent after a 2 second delay
     */
    public static void showTalkingNotification(Context context, boolean isShow) {
        Intent intent;
        if (isShow) {
            //hide the incoming and outgoing call notices
            showIncomingCallNotification(context,false);
            showOutgoingCallNotification(context,false);

            // The same 2000 ms background delay as the outgoing notice applies from API level 26.
            if (Build.VERSION.SDK_INT >= 26){
                new Thread() {
                     public void run() {
                         try {
                             Thread.sleep(2000);
                         } catch (InterruptedException e) {
                             e.printStackTrace();
                         }
                         Intent intent = new Intent(Freepp.context, NotificationReceiver.class);
                         intent.setAction("com.quarovex.freeppmobile.android.show.call.notification");
                         intent.putExtra("com.elvefen.faces.key.call.name", getRemoteName());
                         // Uses the stored start time rather than now, so the time shown matches
                         // the call's real start even after the delay.
                         intent.putExtra("com.elvefen.faces.key.start.call.time", CurrentCall.getStartCallTime());
                         context.sendBroadcast(intent);
                     }
                }.start();
            }else {
                intent = new Intent(Freepp.context, NotificationReceiver.class);
                intent.setAction("com.quarovex.freeppmobile.android.show.call.notification");
                intent.putExtra("com.elvefen.faces.key.call.name", getRemoteName());
                intent.putExtra("com.elvefen.faces.key.start.call.time", CurrentCall.getStartCallTime());
                context.sendBroadcast(intent);
            }
        } else {
            intent = new Intent(Freepp.context, NotificationReceiver.class);
            intent.setAction("com.quarovex.freeppmobile.android.hide.call.notification");
            context.sendBroadcast(intent);
        }
    }

    /**
     * Like the talking notice but sent at once on every API level; the hide branch only logs
     * before building the hide intent.
     */
    public static void showVideoNotification(Context context, boolean isShow) {
        Intent intent;
        if (isShow) {
            intent = new Intent(Freepp.context, NotificationReceiver.class);
            intent.setAction("com.quarovex.freeppmobile.android.show.video.notification");
            intent.putExtra("com.elvefen.faces.key.call.name", getRemoteName());
            intent.putExtra("com.elvefen.faces.key.start.call.time", CurrentCall.getStartCallTime());
        } else {
            Print.e(TAG, "取消视频通知");
            intent = new Intent(Freepp.context, NotificationReceiver.class);
            intent.setAction("com.quarovex.freeppmobile.android.hide.video.notification");
        }
        context.sendBroadcast(intent);
    }

    /**
     * The missed-call notice carries only the remote name and no time extra.
     */
    public static void showMissedCallNotification(Context context, boolean isShow) {
        Intent intent;
        if (isShow) {
            intent = new Intent(Freepp.context, NotificationReceiver.class);
            intent.setAction("com.quarovex.freeppmobile.android.show.missed.notification");
            intent.putExtra("com.elvefen.faces.key.call.name", getRemoteName());
        } else {
            intent = new Intent(Freepp.context, NotificationReceiver.class);
            intent.setAction("com.quarovex.freeppmobile.android.hide.missed.notification");
        }
        context.sendBroadcast(intent);
    }

    /**
     * Play or stop the hold tone and pass the hold state to the call manager
     *
     * @param isHold whether the call is put on hold
     */
    public static void playHoldingMusic(boolean isHold) {
        // The hold tone and its stop share the audio player with the ring tone, so stopping here
        // also stops any ring that is playing.
        if (isHold) {
            CallAudioHelper.getInstance().playHolding();
        } else {
            CallAudioHelper.getInstance().stopAudioPlayer();
        }
        // The hold state reaches CallManager after the audio change, whichever way isHold goes.
        CallManager.getInstance().setHold(isHold);
    }

    public static void playHangUpMusic() {
        CallAudioHelper.getInstance().playHandup();
    }

    public static boolean isSpeakerphoneOn() {
        boolean isSpeakerphone = CallAudioHelper.getInstance().isSpeakerphoneOn();
        return isSpeakerphone;
    }

    public static void setSpeakerphoneOn(boolean on) {
        CallAudioHelper.getInstance().setSpeakerphoneOn(on);
    }

    public static void adjustStreamVolume(int streamType, int direction, int flags) {
        CallAudioHelper.getInstance().adjustStreamVolume(streamType, direction, flags);
    }

    /**
     * Does nothing for a null profile. A null name or an unsupported encoding leaves the length at
     * 0, so the left-gravity branch is taken.
     */
    public static void showMyName(BaseProfile profile, TextView textView) {
        if (profile != null) {
            int lengthName = 0;
            String name = profile.getName();
            if (name != null) {
                try {
                    // Length is measured in GBK bytes: ASCII counts 1 and each Chinese character
                    // counts 2, so "Anna" is 4 and five Chinese characters are 10.
                    lengthName = name.getBytes("GBK").length;
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }

            Print.d(TAG, " length : " + lengthName);
            // Names of 8 bytes or fewer are left-aligned; longer ones use NO_GRAVITY.
            if (lengthName <= 8) {
                textView.setGravity(Gravity.LEFT);
            } else {
                textView.setGravity(Gravity.NO_GRAVITY);
            }
            textView.setText(name);
        }

    }

    /**
     * Audio-call-set user and relay server information
     */
    public static void setCallParam() {
        // A null profile list stops here and nothing is sent to CallManager; an empty list still
        // goes on and sends an empty items array.
        List<MyProfile> myProfileList = NIMProfileManager.getInstance().getAllLocalProfiles();
        if (myProfileList == null) {
            FileLog.log(TAG, "myProfileList is null, return");
            return;
        }
        JSONObject rsListJson = new JSONObject();
        JSONArray rsListArray = new JSONArray();
        // relay list
        try {
            // Each relay entry is a "host:port" string, so "relay1:5000" becomes rs_server
            // "relay1" and rs_port "5000".
            JSONArray relaylist = NIMProfileManager.getInstance().getRelayList();
            Print.d(TAG, "relaylists = " + relaylist);

            if (relaylist.length() > 0) {
                for (int i = 0; i < relaylist.length(); i++) {
                    JSONObject rsJson = new JSONObject();
                    String relayName=relaylist.get(i).toString();
                    Print.e(TAG,"setCallParam: " +relayName);
                    // The config key is overwritten on each pass, so after the loop it holds the
                    // last relay in the list.
                    Freepp.getConfig().put("video_call_relay",relayName);
                    String[] rs = relayName.split(":");
                    Print.d(TAG, "rs server = " + rs[0] + "    rs port = " + rs[1]);
                    generateRelayListJson(rsJson, rs[1], rs[0]);
                    rsListArray.put(rsJson);
                }
            } else {
                // With no relays, a single default entry is built so the relay array is never
                // empty on this path.
                generateRelayListJson(rsListJson, DEF_RS_PORT, DEF_RS_SERVER);
                rsListArray.put(rsListJson);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        setCallParam(myProfileList, rsListArray);
    }

    /**
     * Builds one JSON item per profile and, if every profile succeeds, sends the items and the
     * relay list to CallManager as JSON strings.
     */
    private static void setCallParam(List<MyProfile> profiles, JSONArray rsList) {
        JSONObject itemJson = null;
        JSONArray itemsArray = new JSONArray();
        MyProfile myProfile;
        // The user token defaults to an empty string when it is not in the config.
        String userToken = Freepp.getConfig().getString("key.token", "");
        String clientId = Util.getClientID(Freepp.context);
        try {
            for (int i = 0; i < profiles.size(); i++) {
                itemJson = new JSONObject();

                myProfile = profiles.get(i);
                itemJson.put(KEY_CID, clientId);

                // Core host and port come from HttpUtil's current values, not from fixed
                // constants.
                itemJson.put(KEY_CORE_PORT, HttpUtil.getCurrentPort());
                itemJson.put(KEY_CORE_SERVER, HttpUtil.getCurrentHttpHost());
                itemJson.put(KEY_PID, myProfile.getPid());


                String serviceToken = myProfile.getServiceToken();
                // A null service token in any profile ends the whole method, so no profile is
                // sent, not even those built earlier.
                if (serviceToken == null) {
                    FileLog.log(TAG, "serviceToken is null");
                    return;
                }

                // The token is split at its last ":", and the part after it is read as hex. For
                // "abc:1f" the token is "abc" and the index is "31". A token with no ":" or a
                // non-hex index throws, the catch below swallows it, and setUserProfile is not
                // called.
                int splitIndex = serviceToken.lastIndexOf(":");
                String originalIndex = serviceToken.substring(splitIndex + 1);
                String originalToken = serviceToken.substring(0, splitIndex);

                String finalIndex = "" + Long.parseLong(originalIndex, 16);
                Print.d(TAG, "SETTING VALUE ==>  indexText: " + finalIndex);
                itemJson.put(KEY_INDEX, finalIndex);
                itemJson.put(KEY_SERVER_TOKEN, originalToken);

                // Every item gets the same caller number, made from the stored mobile and country
                // code through E164Util.
                String mobile = Freepp.getConfig().getString("key.cur.account.mobile", null);
                String ccode = Freepp.getConfig().getString("key.cur.account.ccode", null);
                itemJson.put("caller_number", E164Util.getInstance().convertToE164NoUserCache(mobile, ccode));
                itemJson.put(KEY_TOKEN, userToken);
                itemJson.put(KEY_UID, Freepp.getConfig().getString("key.user.id", ""));
                itemsArray.put(itemJson);
            }
            Print.d(TAG, "list size = " + itemsArray.length());
            Print.d(TAG, "rslist = " + rsList.toString());
            CallManager.getInstance().setUserProfile(itemsArray.toString(), rsList.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Fills the given object in place and returns it. Each relay entry also gets auto_send "0" and
     * camera_mode "1".
     */
    private static JSONObject generateRelayListJson(JSONObject rsJson, String rsPort, String rsServer) {
        try {
            rsJson.put(KEY_RS_PORT, rsPort);
            rsJson.put(KEY_RS_SERVER, rsServer);
            rsJson.put(KEY_AUTO_SEND, "0");
            rsJson.put(KEY_CAMERA_MODE, "1");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return rsJson;
    }
}
