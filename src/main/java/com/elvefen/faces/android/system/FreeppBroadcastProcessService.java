package com.elvefen.faces.android.system;

import android.app.IntentService;
import android.content.Intent;

import com.elvefen.faces.android.firebase.MyFirebaseMessagingService;
import com.elvefen.faces.android.http.ProcessGetMessageResults;
import com.elvefen.faces.android.manager.nim.NIMAccountManager;
import com.elvefen.faces.android.manager.nim.SyncMessageManager;
import com.elvefen.faces.android.push.service.WebSocketService;
import com.elvefen.faces.android.utility.DateUtil;
import com.elvefen.faces.android.utility.Print;
import com.elvefen.faces.android.utility.Util;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles broadcast-triggered work off the main thread; intents are processed one at a time on the
 * worker thread.
 */
public class FreeppBroadcastProcessService extends IntentService {
	private String TAG = getClass().getSimpleName();

	public FreeppBroadcastProcessService() {
		super("FreeppBroadcastProcessService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String action = intent.getAction();
		Print.d(TAG, "action = " + action);
		if (WebSocketService.ACTION_WEBSOCK_RECV_MSG.equals(action)
				|| MyFirebaseMessagingService.ACTION_FIREBASE_RECV_MSG.equals(action)) {
			// A frame pushed over the web socket (or the VoIP data of an FCM push) is parsed and
			// handed to the managers registered with ProcessGetMessageResults, like fetched
			// messages; frames that are no message (pongs, acks of other kinds) build nothing.
			String msg = intent.getStringExtra("receive.message.content");
			try {
				ProcessGetMessageResults.getInstance().parseMsgResults(
						new JSONArray().put(new JSONObject(msg)), Util.getCurrentProfileId());
			} catch (JSONException e) {
				Print.w(TAG, "pushed text is no JSON object: " + msg);
			}
		} else if ("action.fps.message".equals(action)) {
			String msg = intent.getStringExtra("key.message.content");
			Print.i("FreeppBroadcastProcessService", intent.getAction() + ":" + msg);
			// An MQTT push only says that messages wait on the server: they are fetched when an
			// account is signed in; otherwise the push is logged and dropped.
			if (null != NIMAccountManager.getInstance().getCurrentAccount()) {
				SyncMessageManager.getInstance().syncMsg();
			}
		} else if (DaemonService.ACTION_WEBSOCKET_GET_EVENTS.equals(action)) {
			// The web socket reconnected: what arrived while it was down is fetched.
			SyncMessageManager.getInstance().reconnectionStart(DateUtil.getCurrentTime(), false);
		} else if (DaemonService.ACTION_DAEMONPROCESS_START.equals(action)) {
			UiSharePreferencesConfigMonitor.synAllKey();
		}
	}

}
