/*
 * Holds one device schedule entry (robot id, device name, action, start time, a one-byte repeat
 * period and group ids) and converts it to and from a JSONObject. The JSON constructor and toJson
 * use the same keys, so an entry written by toJson reads back unchanged. The period byte packs a
 * type bit (0x80 weekly, 0 hourly) with seven data bits, which for weekly entries form a day mask
 * with Monday as bit 0 and Sunday as bit 6. The no-argument constructor takes its number from a
 * static counter shared by all instances.
 */
package com.elvefen.faces.android.entity.nim;

import android.text.TextUtils;

import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DeviceSchedule {

    /**
     * The high bit of the period byte selects its type and the low seven bits carry its data; for
     * example 0x85 splits into type 0x80 (weekly) and data 0x05 (Monday and Wednesday).
     */
    public static final int SCHEDULE_PERIOD_TYPE_MASK = 0x80;
    public static final int SCHEDULE_PERIOD_DATA_MASK = 0x7F;

    public static final int SCHEDULE_PERIOD_TYPE_WEEK = 0x80;
    public static final int SCHEDULE_PERIOD_TYPE_HOUR = 0x0;

    public static final int SCHEDULE_WEEK_MON = 0x01;
    public static final int SCHEDULE_WEEK_TUE = 0x02;
    public static final int SCHEDULE_WEEK_WED = 0x04;
    public static final int SCHEDULE_WEEK_THU = 0x08;
    public static final int SCHEDULE_WEEK_FRI = 0x10;
    public static final int SCHEDULE_WEEK_SAT = 0x20;
    public static final int SCHEDULE_WEEK_SUN = 0x40;

    /**
     * isOnce compares the whole byte with this value, so an hourly type with data 0 also counts as
     * once.
     */
    public static final int SCHEDULE_PERIOD_ONCE = 0x00;

    //week mon = bit0, sun = bit6; the array starts from Sunday
    public static final int[] SCHEDULE_DAY_OF_WEEKS = new int[] {
            SCHEDULE_WEEK_SUN, SCHEDULE_WEEK_MON, SCHEDULE_WEEK_TUE, SCHEDULE_WEEK_WED,
            SCHEDULE_WEEK_THU, SCHEDULE_WEEK_FRI, SCHEDULE_WEEK_SAT
    };

    private int mNo;
    private String mRobotId;
    private String mDeviceName;
    private String mAction;
    private long mDateTime;
    private int mPeriod;
    private List<String> mGroupIdList;

    /**
     * Math.random() is below 1, so the starting tag is at most 1000.
     */
    private static int genTagNum = (int) (Math.ceil(Math.random() * 1000));

    public DeviceSchedule()
    {
        mNo = generateNextTag();
    }

    /**
     * The opt getters never throw on a missing key: absent strings become empty and absent numbers
     * 0, and the number comes from the no key rather than from the tag counter.
     */
    public DeviceSchedule(JSONObject jsonObject)
    {
        new DeviceSchedule();
        String rid = jsonObject.optString("rid");
        String deviceName = jsonObject.optString("deviceName");
        String action = jsonObject.optString("action");
        long date = jsonObject.optLong("date");
        int period = jsonObject.optInt("period");
        // optJSONArray returns null when "gids" is absent or not an array, and the loop below
        // then adds no group ids.
        JSONArray gids = jsonObject.optJSONArray("gids");
        int no = jsonObject.optInt("no");
        setRobotId(rid);
        setDeviceName(deviceName);
        setAction(action);
        setDateTime(date);
        // Goes through the private setter, so a period read from JSON is not range-checked the way
        // setPeriod(int, int) checks it.
        setPeriod(period);
        setNo(no);

        List<String> groupIdList = new ArrayList<String>();
        for(int i = 0; gids != null && i < gids.length(); i++)
        {
            String groupId = gids.optString(i);
            if (!TextUtils.isEmpty(groupId))
                groupIdList.add(groupId);
        }
        setGroupIdList(groupIdList);
    }

    public int getNo() {
        return mNo;
    }

    public void setNo(int no) {
        mNo = no;
    }

    public String getDeviceName() {
        return mDeviceName;
    }

    public void setDeviceName(String deviceName) {
        mDeviceName = deviceName;
    }

    public String getRobotId() {
        return mRobotId;
    }

    public void setRobotId(String robotId) {
        mRobotId = robotId;
    }

    public String getAction() {
        return mAction;
    }

    public void setAction(String action) {
        mAction = action;
    }

    public long getDateTime() {
        return mDateTime;
    }

    public void setDateTime(long dateTime) {
        mDateTime = dateTime;
    }

    public int getPeriod() {
        return mPeriod;
    }

    public int getPeriodType() {
        return mPeriod & SCHEDULE_PERIOD_TYPE_MASK;
    }

    public int getPeriodData() {
        return mPeriod & SCHEDULE_PERIOD_DATA_MASK;
    }

    /**
     * Collects the set day bits in array order, Sunday first; for data 0x41 the result is [0x40,
     * 0x01], Sunday then Monday.
     */
    public List<Integer> getPeriodWeeklyData()
    {
        int period = getPeriodData();
        List<Integer> weekList = new ArrayList<Integer>();
        for (int i = 0; i < SCHEDULE_DAY_OF_WEEKS.length; i++)
        {
            int dayOfWeek = SCHEDULE_DAY_OF_WEEKS[i];
            if ((period & dayOfWeek) == dayOfWeek)
            {
                weekList.add(dayOfWeek);
            }
        }
        return weekList;
    }

    public String getPeriodWeeklyDataString()
    {
        // [1, "Sun", "Sunday"], [2, "Mon", "Monday"]
        String[] weekDayNames = new DateFormatSymbols(Locale.getDefault()).getShortWeekdays();

        StringBuilder sb = new StringBuilder();
        int period = getPeriodData();
        for (int i = 0; i < SCHEDULE_DAY_OF_WEEKS.length; i++)
        {
            int dayOfWeek = SCHEDULE_DAY_OF_WEEKS[i];
            if ((period & dayOfWeek) == dayOfWeek)
            {
                // getShortWeekdays is indexed by Calendar day constants with Sunday at 1, so i + 1
                // lines up with the Sunday-first SCHEDULE_DAY_OF_WEEKS array.
                sb.append(weekDayNames[i + 1]).append(" ");
            }
        }
        // The trailing space is trimmed and the rest become commas, so "Sun Mon " becomes "Sun,
        // Mon"; no days gives an empty string.
        return sb.toString().trim().replace(" ", ", ");
    }

    public boolean isOnce()
    {
        return mPeriod == SCHEDULE_PERIOD_ONCE;
    }

    private void setPeriod(int period) {
        mPeriod = period;
    }

    /**
     * Throws RuntimeException for weekly data above 0x80 or hourly data above 24, then ORs type
     * and data together: (0x80, 0x05) stores 0x85 and (0, 12) stores 12.
     */
    public void setPeriod(int periodType, int periodData)
    {
        if (periodType == SCHEDULE_PERIOD_TYPE_WEEK && periodData > SCHEDULE_PERIOD_TYPE_WEEK)
        {
            throw new RuntimeException("Period type = week, period date must less than "
                    + SCHEDULE_PERIOD_TYPE_WEEK);
        }
        if (periodType == SCHEDULE_PERIOD_TYPE_HOUR && periodData > 24)
        {
            throw new RuntimeException("Period type = hour, period date must less than " + 24);
        }
        mPeriod = periodType | periodData;
    }

    public List<String> getGroupIdList() {
        return mGroupIdList;
    }

    public void setGroupIdList(List<String> groupIdList) {
        mGroupIdList = groupIdList;
    }

    @Override
    public String toString() {
        return "rid=" + getRobotId()
                + "---dateTime=" + new SimpleDateFormat("yyyyMMdd,HH:mm").format(new Date(getDateTime()))
                + "---periodType=" + getPeriodType()
                + "---periodData=" + String.format(Locale.getDefault(), "%8s", Integer.toBinaryString(getPeriodData())).replace(' ', '0')
                + "groupIds=" + getGroupIdList().toString();
    }

    private final int generateNextTag() {
        // The % 1000 binds to the random step, which is already 1 to 11, so the shared counter
        // grows by that step on each call.
        genTagNum = (int) (genTagNum + Math.ceil(Math.random() * 10 + 1) % 1000);
        return genTagNum;
    }

    /**
     * If put throws JSONException the trace is printed and the object comes back with only the
     * keys added before the failure.
     */
    public static JSONObject toJson(DeviceSchedule schedule) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("no", schedule.getNo());
            jsonObject.put("rid", schedule.getRobotId());
            jsonObject.put("period", schedule.getPeriod());
            jsonObject.put("deviceName", schedule.getDeviceName());
            jsonObject.put("action", schedule.getAction());
            jsonObject.put("date", schedule.getDateTime());
            jsonObject.put("gids", new JSONArray(schedule.getGroupIdList()));
        } catch (JSONException je) {
            je.printStackTrace();
        }
        return jsonObject;
    }
}
