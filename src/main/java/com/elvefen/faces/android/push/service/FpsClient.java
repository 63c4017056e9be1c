/*
 * Keeps one MQTT subscription open to a push broker and rebuilds it when it drops. The constructor
 * fixes the broker URI, the topic and the connect options. connect() and reconnect() resolve the
 * host, replace any existing client, then connect and subscribe. On failure they schedule a 10 s
 * alarm that fires an "action.fps.reconnect" broadcast for a receiver outside this class. ping()
 * checks the live link and falls back to reconnect(), and incoming payloads reach the listener as
 * strings. mMqttClient is the shared state, and a new client is built on every connect attempt.
 */
package com.elvefen.faces.android.push.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.SystemClock;
import android.text.TextUtils;

import com.elvefen.faces.android.system.DNSConfig;
import com.elvefen.faces.android.utility.FileLog;
import com.elvefen.faces.android.utility.Print;
import com.elvefen.faces.android.utility.Util;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttClientPersistence;
import org.eclipse.paho.client.mqttv3.MqttMessage;

public class FpsClient implements MqttCallback {

	public static final String TAG = "FpsClient";

	/**
	 * Delay in milliseconds (10 s) from now until the reconnect alarm fires; startHeartbeat adds
	 * it to elapsedRealtime.
	 */
	private static final long RECONNECT_TIME = 10000;

	private static final String TOPIC_SUFFIX = "/ipphone";

	/**
	 * The subscription uses QoS 2, so under MQTT rules the broker delivers each message exactly
	 * once.
	 */
	private static final int FPS_QOS = 2;

	// Max retry count, if reconnect failed
	private static final int MAX_RETRY_TIMES = 2;

	/**
	 * 20 * 60 = 1200 seconds, the keep-alive interval handed to the connect options.
	 */
	private static final int KEEP_ALIVE = 20 * 60;

	/**
	 * In seconds; it is the connect timeout, and times 1000 it is the 15000 ms wait for a ping
	 * answer.
	 */
	private static final int CONN_TIMEOUT = 15;

	/**
	 * Static, so every FpsClient instance shares the count; reconnect() raises it on each failure
	 * and resets it to 0 only when the limit stops retries.
	 */
	private static int mRetryCount = 0;

	/**
	 * Null until a connect attempt builds one; closeClient() sets it back to null.
	 */
	private PingableMqttClient mMqttClient = null;

	private MqttConnectOptions mConnOpts = null;

	/**
	 * Broker URI built from the host name, not a resolved IP; it is the fallback when no IP is
	 * known, and isConnectInfroChanged compares against it.
	 */
	private String mHost = null;

	private String mClientId = null;

	private String mTopic = null;

	private FpsMessageReceivedListener mListener = null;

	private AlarmManager mAlarmManager;

	private ConnectivityManager cm;

	/**
	 * The same PendingIntent object is used for set and cancel, so cancel matches the alarm set
	 * earlier.
	 */
	private PendingIntent mReconnectPendingIntent;
	
	private String m_hostName;
	private String m_port;

	public FpsClient(Context context, String serverAddress, String port,
			String clientId, FpsMessageReceivedListener listener) {
		mClientId = clientId;
		mListener = listener;
		m_hostName = serverAddress;
		m_port = port;

		StringBuffer sb = new StringBuffer();
		sb.append("tcp://");
		sb.append(m_hostName).append(":").append(m_port);
		mHost = sb.toString();

		// Client id "abc" subscribes to "abc/ipphone".
		mTopic = mClientId + TOPIC_SUFFIX;
		mConnOpts = new MqttConnectOptions();
		mConnOpts.setKeepAliveInterval(KEEP_ALIVE);
		mConnOpts.setConnectionTimeout(CONN_TIMEOUT);
		// With a clean session the broker drops the subscription on disconnect, which is why every
		// connect is followed by subscribe.
		mConnOpts.setCleanSession(true);

		mAlarmManager = (AlarmManager) context
				.getSystemService(Context.ALARM_SERVICE);
		cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// setPackage limits the broadcast to this app; the context is used only here and for the
		// system services, and is not kept.
		mReconnectPendingIntent = PendingIntent.getBroadcast(
				context,
				0,
				new Intent("action.fps.reconnect")
						.setPackage(context.getPackageName()), 0);
		FileLog.log(TAG, serverAddress+":"+port+"----"+clientId);
	}

	public boolean isNetworkAvaliable() {
		// Needs an active network that is both available and connected; with no active network the
		// result is false.
		NetworkInfo networkInfo = cm.getActiveNetworkInfo();
		return networkInfo != null && networkInfo.isAvailable()
				&& networkInfo.isConnected();
	}

	public boolean isConnectInfroChanged(String serverAddress, String port,
			String clientID) {
		StringBuffer sb = new StringBuffer();
		sb.append("tcp://");
		sb.append(serverAddress).append(":").append(port);
		// Compares against the host-name URI, so a change in the resolved IP alone reports no
		// change; a null clientID reports a change.
		if (!mHost.equals(sb.toString()) || !mClientId.equals(clientID)) {
			return true;
		}
		return false;
	}

	public boolean connect() {

		FileLog.log(TAG, "host = " + mHost + ", mTopic = " + mTopic);

		FileLog.log(TAG, "connect");

		try {
			if (isNetworkAvaliable()) {
				// Resolution order is the DNS lookup, then the cached IP; with neither, the client
				// connects to the host-name URI.
				String serverIP = Util.getServerIPByDNSServer(m_hostName); // dns
				if (TextUtils.isEmpty(serverIP)) {
					//get IP from local cache
					serverIP = DNSConfig.getInstance().getString(m_hostName, null);
				}
				// The previous client is disconnected (waiting up to 1 s) and closed before a new
				// one connects with the same client id.
				closeClient();
				if (TextUtils.isEmpty(serverIP)) {
					mMqttClient = new PingableMqttClient(mHost, mClientId, null);
				}else {
					StringBuffer sb = new StringBuffer();
					sb.append("tcp://");
					sb.append(serverIP).append(":").append(m_port);
					mMqttClient = new PingableMqttClient(sb.toString(), mClientId, null);
				}
				mMqttClient.setCallback(this);
				FileLog.log(TAG, "start connect 1");
				// connect and subscribe both block; an MqttException from either goes to the catch
				// below, and the cache is left unchanged.
				mMqttClient.connect(mConnOpts);
				FileLog.log(TAG, "start subscibe 2");
				mMqttClient.subscribe(mTopic, FPS_QOS);
				FileLog.log(TAG, "connect success ！！");
				// The IP is cached only after connect and subscribe both succeed.
				if (!TextUtils.isEmpty(serverIP)) {
					//put this IP to local cache
					DNSConfig.getInstance().put(m_hostName, serverIP);
				}
				return true;
			} else {
				// network is unavakiable,select pendingReconnect
				pendingReconnect();
				FileLog.log(TAG,
						"NetWork is unavailable,so connect do nothing just pendingReconnect.");
			}
		} catch (MqttException e) {
			Print.w(TAG, "Connect failed", e);
			if (e != null && e.getCause() != null) {
				FileLog.log(TAG, "connect failed, mqtt exception" + e.getCause().toString());
			} else {
				FileLog.log(TAG, "connect failed, mqtt exception");
			}
			// connect failed,select pendingReconnect
			disconnect();
			Print.i(TAG, "connect failed, pendingReconnect.");
			// Must come after disconnect(), which cancels the alarm; unlike reconnect(), connect()
			// schedules a retry on every failure, with no count.
			pendingReconnect();
		}
		return false;
	}

	public boolean reconnect() {

		boolean result = false;

		FileLog.log(TAG, "reconnect");
		FileLog.log(TAG, "host = " + mHost + ", mTopic = " + mTopic);

		try {
			if (isNetworkAvaliable()) {
				String serverIP = Util.getServerIPByDNSServer(m_hostName);
				if (TextUtils.isEmpty(serverIP)) {
					serverIP = DNSConfig.getInstance().getString(m_hostName, null);
				}
				closeClient();
				if (TextUtils.isEmpty(serverIP)) {
					mMqttClient = new PingableMqttClient(mHost, mClientId, null);
				}else{
					StringBuffer sb = new StringBuffer();
					sb.append("tcp://");
					sb.append(serverIP).append(":").append(m_port);
					mMqttClient = new PingableMqttClient(sb.toString(), mClientId, null);
				} 
				mMqttClient.setCallback(this);
				FileLog.log(TAG, "----1. reconnect, connect");
				mMqttClient.connect(mConnOpts);
				FileLog.log(TAG, "----2. reconnect, subscribe");
				mMqttClient.subscribe(mTopic, FPS_QOS);
				FileLog.log(TAG, "----3. reconnect, success");
				if (!TextUtils.isEmpty(serverIP)) {
					DNSConfig.getInstance().put(m_hostName, serverIP);
				}
				result = true;
			} else {
				FileLog.log(TAG,
						"NetWork is unavailable,so reconnect do nothing just pendingReconnect.");
				// With the network down, counts 0 and 1 schedule an alarm and become 1 and 2; at
				// count 2 the count resets to 0 and no alarm is set.
				if (mRetryCount < MAX_RETRY_TIMES) {
					mRetryCount++;
					FileLog.log(TAG, "reconnect failed,try reconnect count = "
							+ mRetryCount);
					pendingReconnect();
				} else {
					FileLog.log(TAG,
							"reconnect failed,not try reconnect because trycount = "
									+ mRetryCount);
					mRetryCount = 0;
				}
			}

		} catch (MqttException e) {
			Print.w(TAG, "Reconnect failed", e);
			if (e != null && e.getCause() != null) {
				FileLog.log(TAG, "reconnect failed, mqtt exception " + e.getCause().toString());
			} else {
				FileLog.log(TAG, "reconnect failed, mqtt exception");
			}
			// The same retry budget as the network-down branch applies here, and both branches
			// share the one counter.
			disconnect();
			// reconnect failed,pending reconnect,if needed
			if (mRetryCount < MAX_RETRY_TIMES) {
				mRetryCount++;
				FileLog.log(TAG, "reconnect failed,try reconnect count = "
						+ mRetryCount);
				pendingReconnect();
			} else {
				FileLog.log(TAG,
						"reconnect failed,not try reconnect because trycount = "
								+ mRetryCount);
				mRetryCount = 0;
			}
		}

		return result;
	}

	public boolean isConnect() {
		if (mMqttClient != null)
			return mMqttClient.isConnected();
		return false;
	}

	private void closeClient() {
		if (mMqttClient == null) {
			return;
		}
		try {
			// Only a connected client is disconnected first, with up to 1000 ms for in-flight
			// work; close() runs either way.
			if (mMqttClient.isConnected()) {
				mMqttClient.disconnect(1000);
			}
			mMqttClient.close();
		} catch (MqttException e) {
			Print.i(TAG, "Close failed", e);
			FileLog.log(TAG, "close failed, mqtt exception");
		}
		// Cleared even when close failed, so the next connect always starts from a new client.
		mMqttClient = null;
	}

	/**
	 * 开启心跳定时器
	 */
	private void startHeartbeat() {
		FileLog.log(TAG, "Start reconnect alarm, timeout = " + RECONNECT_TIME);
		// ELAPSED_REALTIME_WAKEUP counts time spent in deep sleep and wakes the device once the 10
		// s have passed.
		long triggerAtTime = SystemClock.elapsedRealtime() + RECONNECT_TIME;
		mAlarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, triggerAtTime,
				mReconnectPendingIntent);
	}

	/**
	 * 取消心跳定时器
	 */
	private void stopHeartbeat() {
		mAlarmManager.cancel(mReconnectPendingIntent);
	}

	/**
	 * Restarts the reconnect alarm.
	 */
	public void pendingReconnect() {
		// Cancelling first leaves at most one pending reconnect alarm, now 10 s away.
		stopHeartbeat();
		startHeartbeat();
	}

	public void disconnect() {
		FileLog.log(TAG, "disconnect");
		// The client is only disconnected, not closed; the alarm is cancelled whether or not a
		// connection existed.
		if (isConnect()) {
			try {
				mMqttClient.disconnect(1000);
			} catch (MqttException e) {
				Print.i(TAG, "Disconnect failed", e);
				FileLog.log(TAG, "disconnect failed, mqtt exception");
			}
		}
		stopHeartbeat();
	}

	public boolean ping() {
		FileLog.log(TAG, "ping");

		boolean result = false;

		// With no network, ping returns false and schedules nothing.
		if (!isNetworkAvaliable()) {
			FileLog.log(TAG,
					"NetWork is unavailable, so ping do nothing return.");
		} else {
			if (isConnect()) {
				try {
					mMqttClient.ping();
					FileLog.log(TAG, "ping success!!");
					result = true;
				} catch (MqttException e) {
					Print.w(TAG, "Ping failed", e);
					if (e != null && e.getCause() != null) {
						FileLog.log(TAG, "ping failed, mqtt exception " + e.getCause().toString());
					} else {
						FileLog.log(TAG, "ping failed, mqtt exception");
					}

					// A failed ping drops the link and leaves recovery to the alarm.
					disconnect();
					pendingReconnect();
				}
			} else {
				FileLog.log(TAG,
						"ping failed, mqtt client was not connected, so reconnect.");
				// This path returns false even when reconnect() succeeds.
				reconnect();
			}
		}
		return result;
	}

	@Override
	public void connectionLost(Throwable cause) {
		FileLog.log(TAG, "Connection lost:" + cause.getMessage());
		
		// Only schedules the alarm; the dead client stays in mMqttClient until the next connect
		// replaces it.
		pendingReconnect();
	}

	@Override
	public void deliveryComplete(IMqttDeliveryToken token) {
	}

	@Override
	public void messageArrived(String topic, MqttMessage message)
			throws Exception {
		if (mListener != null) {
			// The payload is decoded with the platform default charset; with a null listener the
			// message is not delivered, but retained clearing still runs.
			String msg = new String(message.getPayload());
			FileLog.log(TAG, "msg arrived " + msg
					+ "--isRetained = " + message.isRetained());
			mListener.onReceivedMessage(msg, message.isRetained());
		}
		if (message.isRetained()) {
			// clear the retained message on the broker
			MqttMessage mqttMessage = new MqttMessage(new byte[] {});
			// The clearing publish goes out at QoS 0 with the retained flag set.
			mqttMessage.setQos(0);
			mqttMessage.setRetained(true);
			mMqttClient.publish(topic, mqttMessage);
		}
	}

	/**
	 * Paho 1.x's blocking client sends its keep-alive pings by itself and has no ping call; this
	 * one sends a PINGREQ through its asynchronous client and waits for the broker's answer.
	 */
	private static class PingableMqttClient extends MqttClient {

		PingableMqttClient(String serverURI, String clientId, MqttClientPersistence persistence) throws MqttException {
			super(serverURI, clientId, persistence);
		}

		void ping() throws MqttException {
			// aClient is the asynchronous client held by MqttClient; when checkPing returns null,
			// nothing is awaited.
			IMqttToken token = aClient.checkPing(null, null);
			if (token != null) {
				// Blocks for up to 15000 ms; errors surface as MqttException in FpsClient.ping(),
				// which disconnects and reschedules.
				token.waitForCompletion(CONN_TIMEOUT * 1000L);
			}
		}
	}

}
