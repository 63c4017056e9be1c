/*
 * Formats times for display: formatDuration turns a second count into a zero-padded
 * minutes:seconds string, and formatDate shows a millisecond timestamp as a localized "today" or
 * "yesterday" label when it falls on the current or previous calendar day, or as month/day
 * otherwise. Both methods are static and independent; formatDate reads its strings through
 * Freepp.context, so that context must be set before it is called.
 */
package com.elvefen.faces.android.utility;

import com.elvefen.faces.android.R;
import com.elvefen.faces.android.system.Freepp;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class MyDateUtils
{
	/**
	 * 将秒数格式化为 mm:ss，例如：formatDuration(256)，返回值为04:16
	 * 
	 * @param duration
	 *            单位：秒
	 * @return mm:ss 格式的字符串
	 */
	public static String formatDuration(long duration)
	{
		long min = 0;
		long sec = 0;

		// Splits whole minutes from the remainder, e.g. 256 gives min 4 and sec 256 - 240 = 16, so
		// the result is "04:16"; minutes are not capped, so 6000 gives "100:00".
		if (duration >= 60) {
			min = duration / 60;
			sec = duration - min * 60;
		} else {
			sec = duration;
		}

		String min_s, sec_s;
		if (min < 10) {
			min_s = "0" + String.valueOf(min);
		} else {
			min_s = String.valueOf(min);
		}

		if (sec < 10) {
			sec_s = "0" + String.valueOf(sec);
		} else {
			sec_s = String.valueOf(sec);
		}
		return min_s + ":" + sec_s;
	}

    public static String formatDate(long time) {
        Calendar chatTime = Calendar.getInstance();
        Calendar currentTime = Calendar.getInstance();
        
        chatTime.setTimeInMillis(time);
        
        SimpleDateFormat sdf = new SimpleDateFormat("MM/dd");
        currentTime.setTimeInMillis(System.currentTimeMillis());

        int beginDayOfMonth = 1;
        int chatDay = chatTime.get(Calendar.DATE);
        int currentDay = currentTime.get(Calendar.DATE);
        boolean sameYear = chatTime.get(Calendar.YEAR) == currentTime.get(Calendar.YEAR);

        int lastMonth = chatTime.get(Calendar.MONTH) + 1;
        // Setting the day to 1 and then rolling it back by one wraps within the same month to its
        // last day, e.g. any date in February 2024 gives 29, without changing month or year.
        chatTime.set(Calendar.DATE, 1);
        chatTime.roll(Calendar.DATE, -1);
        int MaxDate = chatTime.get(Calendar.DATE);
        
        // Same year and month: equal day numbers mean today, and a difference of one means
        // yesterday.
        if (sameYear && currentTime.get(Calendar.MONTH) + 1 == lastMonth) {
            if (chatDay == currentDay) {
                return Freepp.context.getApplicationContext().getString(R.string.STR_TODAY);
            } else if (currentDay - chatDay == 1) {
            	return Freepp.context.getApplicationContext().getString(R.string.STR_YESTERDAY);
            }
        } else if (sameYear && currentTime.get(Calendar.MONTH) + 1 - lastMonth == 1) {
            if (currentDay == beginDayOfMonth && chatDay == MaxDate) {
            	return Freepp.context.getApplicationContext().getString(R.string.STR_YESTERDAY);
            }
        }
        return sdf.format(time);
    }

}
