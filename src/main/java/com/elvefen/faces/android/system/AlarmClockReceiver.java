/*
 * Schedules, cancels and re-arms wake-up alarms for device schedules through AlarmManager, with
 * this receiver as the broadcast target. Each alarm is keyed by a string id that serves as the
 * intent category and, parsed as an integer, as the PendingIntent request code, so setAlarm and
 * stopAlarm build matching PendingIntents for the same id. One-time schedules use the schedule
 * number as id, and weekly schedules get one id per weekday entry from ScheduleManager. Repeats
 * are not registered with AlarmManager; onReceive re-arms the next occurrence itself when the
 * interval is positive.
 */
package com.elvefen.faces.android.system;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.elvefen.faces.android.entity.nim.DeviceSchedule;
import com.elvefen.faces.android.manager.nim.ScheduleManager;
import com.elvefen.faces.android.utility.DateUtil;
import com.elvefen.faces.android.utility.FileLog;
import com.elvefen.faces.android.utility.Print;

public class AlarmClockReceiver extends BroadcastReceiver {
    private static final String TAG = AlarmClockReceiver.class.getSimpleName();

    public static final String ACTION_ALARM_CLOCK = "action.alarm.clock";

    public static final String KEY_TRIGGER_TIME = "key.trigger.time";
    public static final String KEY_INTERVAL     = "key.interval";
    public static final String KEY_ID           = "key.id";

    /**
     * Shared by all calls and fetched once in the static block from Freepp.context, so that
     * context has to be set before this class is first loaded.
     */
    private static AlarmManager mAlarmManager;

    static {
        mAlarmManager = (AlarmManager) Freepp.context.getSystemService(Context.ALARM_SERVICE);
    }

    public static void setAlarm(long triggerTime, long interval, String id) {
        // Moves a past trigger forward by whole intervals. For example, a trigger 3 days ago with
        // a 7-day interval moves once, to 4 days from now. With interval 0 the time is kept as
        // given, even if it is already past.
        if (interval > 0) {
            while (triggerTime < System.currentTimeMillis()) {
                triggerTime += interval;
            }
        }

        String triggerTimeString = DateUtil.convertTimestampToTime(triggerTime);
        Print.d(TAG, "setAlarm. triggerTime: " + triggerTime + " " + triggerTimeString + ", interval: " + interval + ", id: " + id);

        Intent i = new Intent(Freepp.context, AlarmClockReceiver.class);
        i.setAction(ACTION_ALARM_CLOCK);
        i.putExtra(KEY_TRIGGER_TIME, triggerTime);
        i.putExtra(KEY_INTERVAL, interval);
        i.putExtra(KEY_ID, id);
        // The category makes intents with different ids unequal under Intent.filterEquals. The
        // request code comes from Integer.valueOf(id), so id must be a decimal integer string or a
        // NumberFormatException is thrown.
        i.addCategory(id);
        PendingIntent pi = PendingIntent.getBroadcast(Freepp.context, Integer.valueOf(id), i, PendingIntent.FLAG_UPDATE_CURRENT);

        // From API 19, set() may deliver alarms inexactly, so setExact is used there to fire at
        // the computed time.
        if (Build.VERSION.SDK_INT >= 19) {
            mAlarmManager.setExact(AlarmManager.RTC_WAKEUP, triggerTime, pi);
        } else {
            mAlarmManager.set(AlarmManager.RTC_WAKEUP, triggerTime, pi);
        }
    }

    public static void setAlarm(DeviceSchedule deviceSchedule) {
        // Only one-time and weekly schedules get alarms; any other period type is skipped.
        if (deviceSchedule.isOnce()) {
            setAlarm(deviceSchedule.getDateTime(), 0, String.valueOf(deviceSchedule.getNo()));
        } else {
            // 128: weekly schedule
            if (deviceSchedule.getPeriodType() == DeviceSchedule.SCHEDULE_PERIOD_TYPE_WEEK) {
                // Each listed weekday gets its own id, its own first trigger time and a 7-day
                // interval.
                for (int i : deviceSchedule.getPeriodWeeklyData()) {
                    String id = ScheduleManager.getInstance().buildBroadcastRequestCode(deviceSchedule.getNo(), i);
                    setAlarm(ScheduleManager.getInstance().buildTriggerTimeForWeek(deviceSchedule.getDateTime(), i),
                             AlarmManager.INTERVAL_DAY * 7,
                             id);
                }
            }
        }
    }

    public static void stopAlarm(String id) {
        Print.d(TAG, "setAlarm. ID:" + id);

        // Rebuilds an intent equal to the one from setAlarm, with the same component, action,
        // category and request code, so cancel finds it. Extras are not part of that match, so
        // they are left out.
        Intent i = new Intent(Freepp.context, AlarmClockReceiver.class);
        i.setAction(ACTION_ALARM_CLOCK);
        i.addCategory(id);
        PendingIntent pi = PendingIntent.getBroadcast(Freepp.context, Integer.valueOf(id), i, PendingIntent.FLAG_UPDATE_CURRENT);

        mAlarmManager.cancel(pi);
    }

    public static void stopAlarm(DeviceSchedule deviceSchedule) {
        // Derives ids exactly as setAlarm(DeviceSchedule) does, so every alarm it armed is
        // cancelled.
        if (deviceSchedule.isOnce()) {
            stopAlarm(String.valueOf(deviceSchedule.getNo()));
        } else {
            // 128: weekly schedule
            if (deviceSchedule.getPeriodType() == DeviceSchedule.SCHEDULE_PERIOD_TYPE_WEEK) {
                for (int i : deviceSchedule.getPeriodWeeklyData()) {
                    String id = ScheduleManager.getInstance().buildBroadcastRequestCode(deviceSchedule.getNo(), i);
                    stopAlarm(id);
                }
            }
        }
    }

    public static void resetAlarm() {
        Print.d(TAG, "resetAlarm.");
        // Re-arms every schedule ScheduleManager returns. A PendingIntent equal to an existing one
        // replaces that alarm rather than adding a second one.
        for (DeviceSchedule deviceSchedule : ScheduleManager.getInstance().getAllSchedules()) {
            setAlarm(deviceSchedule);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        Print.d(TAG, action);

        switch (action) {
            case ACTION_ALARM_CLOCK: {
                long triggerTime = intent.getLongExtra(KEY_TRIGGER_TIME, 0);
                long interval = intent.getLongExtra(KEY_INTERVAL, 0);
                String id = intent.getStringExtra(KEY_ID);
                String triggerTimeStr = DateUtil.convertTimestampToTime(triggerTime);
                Print.toastForDebug("DO ALARM. triggerTime:" + triggerTime + " " + triggerTimeStr + ", interval:" + interval + ", id:" + id);
                FileLog.log(TAG, "DO ALARM. triggerTime:" + triggerTime + " " + triggerTimeStr + ", interval:" + interval + ", id:" + id);

                // A one-time alarm (interval 0) ends here. A weekly one is re-armed, and setAlarm
                // advances the fired trigger time by whole intervals until it lies in the future.
                if (interval > 0) {
                    setAlarm(triggerTime, interval, id);
                }
                break;
            }
            default: {
                break;
            }
        }
    }
}
