/*
 * Stores per-robot device schedules as JSON strings in SharedPreferences and computes alarm
 * request codes and weekly trigger times. Each robot id gets its own preferences file,
 * "device_schedule_" plus the id, in which a schedule's number is the key and its JSON the value.
 * getAllSchedules walks every device and robot from DeviceManager and merges their schedule lists.
 */
package com.elvefen.faces.android.manager.nim;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.elvefen.faces.android.entity.nim.BaseDevice;
import com.elvefen.faces.android.entity.nim.BaseRobot;
import com.elvefen.faces.android.entity.nim.DeviceSchedule;
import com.elvefen.faces.android.system.Freepp;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class ScheduleManager {

    private static final String TAG = ScheduleManager.class.getSimpleName();

    /**
     * One day in milliseconds, 86,400,000.
     */
    public static final long DAY_INTERVAL = 24 * 60 * 60 * 1000;
    public static final long WEEK_INTERVAL = 7 * DAY_INTERVAL;

    public static final String CONFIG_FILE = "device_schedule";

    protected static ScheduleManager _instance;

    public static ScheduleManager getInstance() {
        if (_instance == null)
            _instance = new ScheduleManager();
        return _instance;
    }

    protected ScheduleManager() {
    }

    private String getConfigFileName(String did) {
        return CONFIG_FILE + "_" + did;
    }

    public int insertSchedule(DeviceSchedule schedule) {
        SharedPreferences sp = Freepp.context.getSharedPreferences(getConfigFileName(schedule.getRobotId()), Context.MODE_PRIVATE);
        JSONObject json = DeviceSchedule.toJson(schedule);
        // commit writes synchronously, and a schedule with the same number overwrites the previous
        // entry; the method returns 0 whatever the outcome.
        sp.edit().putString(String.valueOf(schedule.getNo()), json.toString()).commit();
        return 0;
    }

    public int deleteSchedule(String rid, int scheId) {
        SharedPreferences sp = Freepp.context.getSharedPreferences(getConfigFileName(rid), Context.MODE_PRIVATE);
        // Removing an absent key is harmless, and the method returns 1 whatever the outcome.
        sp.edit().remove(String.valueOf(scheId)).commit();
        return 1;
    }

    public List<DeviceSchedule> getSchedules(String rid) {
        SharedPreferences sp = Freepp.context.getSharedPreferences(getConfigFileName(rid), Context.MODE_PRIVATE);
        String json = null;
        List<DeviceSchedule> res = new ArrayList<>();
        ArrayList<String> tmp = new ArrayList<>(sp.getAll().keySet());
        // Order follows the preferences key set, which has no defined order. Entries whose JSON
        // fails to parse are skipped rather than failing the whole list.
        for (String s : tmp) {
            json = sp.getAll().get(s).toString();
            try {
                res.add(new DeviceSchedule(new JSONObject(json)));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return res;
    }

    public DeviceSchedule getSchedule(String rid, int scheId) {
        SharedPreferences sp = Freepp.context.getSharedPreferences(getConfigFileName(rid), Context.MODE_PRIVATE);
        String schedule = sp.getString(String.valueOf(scheId), null);
        // Returns null when the key is missing or empty, and also returns null when the stored
        // JSON cannot be parsed.
        if (TextUtils.isEmpty(schedule)) {
            return null;
        }
        DeviceSchedule res = null;
        try {
            res = new DeviceSchedule(new JSONObject(schedule));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return res;
    }

    public List<DeviceSchedule> getAllSchedules() {
        List<DeviceSchedule> res = new ArrayList<>();
        List<BaseDevice> devList = DeviceManager.getInstance().getDeviceListWithRobot();
        for (BaseDevice dev : devList) {
            List<BaseRobot> robotList = dev.getRobotList();
            for (BaseRobot robot : robotList) {
                res.addAll(getSchedules(robot.getRid()));
            }
        }
        return res;
    }

    public String buildBroadcastRequestCode(int robotId, int scheduleId) {
        // Robot digits, schedule digits, then the schedule's digit count, for example robot 12 and
        // schedule 3 give "1231".
        return String.format(Locale.getDefault(), "%d%d%d", robotId, scheduleId, String.valueOf(scheduleId).length());
    }

    /**
     * Moves startTime by the day difference within the same week while keeping its time of day.
     * The difference can be negative; for example a Wednesday start (4) with a Monday target (2)
     * moves two days earlier.
     */
    public long buildTriggerTimeForWeek(long startTime, int scheduleOfWeek) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(startTime);
        int dayOfWeek = c.get(Calendar.DAY_OF_WEEK);
        int targetDayOfWeek = convertScheduleOfWeekToDayOfWeek(scheduleOfWeek);
        long tmp = targetDayOfWeek - dayOfWeek;
        return startTime + (tmp * DAY_INTERVAL);
    }

    // scheduleOfWeek is a single-bit day flag; its bit index is mapped to a Calendar day of week
    private int convertScheduleOfWeekToDayOfWeek(int scheduleOfWeek) {
        return ((int) (Math.log(scheduleOfWeek) / Math.log(2)) + 2) % 8 == 0 ? 1 : ((int) (Math.log(scheduleOfWeek) / Math.log(2)) + 2) % 8;
    }
}
