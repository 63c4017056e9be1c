/*
 * Arms one wake-up alarm that sends a ping intent to DaemonService one interval from now, and can
 * cancel it. A static started flag makes repeated startIntervalPing calls schedule only once, and
 * stopIntervalPing clears it before cancelling. Each alarm fires once, so periodic pinging relies
 * on generatePingSchedule being called again after each ping. Scheduling and cancelling build an
 * equal PendingIntent (same target, action and request code 8003), which is what lets cancel find
 * the armed alarm.
 */
package com.elvefen.faces.android.push.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.elvefen.faces.android.system.DaemonService;
import com.elvefen.faces.android.utility.Print;

import java.util.Calendar;

public class PingUtil {
	private static final String TAG = "Ping Service";

	public static final String INTENT_DO_PING = "com.quarovex.freeppmobile.android.pingService.ping";
	public static final String INTENT_PING_LOST = "com.quarovex.freeppmobile.android.ping.lost";
	public static final String INTENT_PONG_RECEIVE = "com.quarovex.freeppmobile.android.pong.receive";

	/**
	 * Delay in milliseconds until the next ping; WebSocketOperator also reads it to judge pong
	 * timeouts.
	 */
	public static int PING_INTERVAL = 55 * 1000; // 55 seconds

	private static boolean started;

	public static void startIntervalPing(Context context) {
		if(started) return;

		Print.d(TAG, "Periodical Ping Start");
		PingUtil.started = true;

		generatePingSchedule(context);
	}

	public static void generatePingSchedule(Context context) {
		Print.d(TAG, "Scheduled Do Ping");

		// Wall-clock target, e.g. now + 55000 ms, to match the RTC_WAKEUP clock used below.
		final long nextAlarm = Calendar.getInstance().getTimeInMillis()
				+ PING_INTERVAL;

		AlarmManager alarmManager = (AlarmManager) context.getSystemService(
				Context.ALARM_SERVICE);
		Intent pingIntent = new Intent(context, DaemonService.class);
		pingIntent.setAction(INTENT_DO_PING);
		pingIntent.putExtra("action", "DoPing");

		PendingIntent myPingIntent = PendingIntent.getService(context,
				WebSocketOperateMessage.MSG_PERIOD_WEBSOCKET_PING, pingIntent,
				PendingIntent.FLAG_UPDATE_CURRENT);

		// API 23+ uses the variant that may fire in Doze idle; API 19-22 needs setExact because
		// plain set may be batched and delivered late there.
		if(Build.VERSION.SDK_INT >= 23) {
			alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, nextAlarm, myPingIntent);
		} else if(Build.VERSION.SDK_INT >= 19) {
			alarmManager.setExact(AlarmManager.RTC_WAKEUP, nextAlarm, myPingIntent);
		} else {
			alarmManager.set(AlarmManager.RTC_WAKEUP, nextAlarm, myPingIntent);
		}
	}

	public static void stopIntervalPing(Context context) {
		if(!started) return;

		Print.d(TAG, "Periodical Ping Stop");
		PingUtil.started = false;
		Intent pingIntent = new Intent(context, DaemonService.class);
		pingIntent.setAction(INTENT_DO_PING);
		pingIntent.putExtra("action", "DoPing");

		PendingIntent myPingIntent = PendingIntent.getService(context,
				WebSocketOperateMessage.MSG_PERIOD_WEBSOCKET_PING, pingIntent,
				PendingIntent.FLAG_UPDATE_CURRENT);
		AlarmManager alarmManager = (AlarmManager) context.getSystemService(
				Context.ALARM_SERVICE);

		alarmManager.cancel(myPingIntent);
	}
}
