/*
 * Turns a call timestamp into a short day label for call-log adapters: today, yesterday, or month
 * and day.
 */
package com.quarovex.freeppmobile.android.ui.calllog;

import android.widget.BaseAdapter;

import com.quarovex.freeppmobile.android.R;
import com.quarovex.freeppmobile.android.system.Freepp;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public abstract class BaseCalllogAdapter extends BaseAdapter {

	protected String getCallogTime(long time) {
		Calendar calendarTemp = Calendar.getInstance();
		Calendar calendar = Calendar.getInstance();
		calendarTemp.setTimeInMillis(time);
		SimpleDateFormat dateFormat = new SimpleDateFormat("MM/dd", Locale.US);
		long nowTime = System.currentTimeMillis();
		calendar.setTimeInMillis(nowTime);
		int date = calendarTemp.get(Calendar.DAY_OF_MONTH);
		int dateNow = calendar.get(Calendar.DAY_OF_MONTH);
		// Day of month and year are read before calendarTemp is changed below; the month survives
		// that change.
		boolean sameYear = calendar.get(Calendar.YEAR) == calendarTemp.get(Calendar.YEAR);
		
		// Last day of the month the call was made in
		calendarTemp.set(Calendar.DAY_OF_MONTH,1);
		// After setting day 1, rolling back one day wraps within the same month to its last day,
		// for example 30 for April.
		calendarTemp.roll(Calendar.DAY_OF_MONTH,-1);
		int MaxDate = calendarTemp.get(Calendar.DAY_OF_MONTH);
		
		if (sameYear && ((calendar.get(Calendar.MONTH)+1) == (calendarTemp.get(Calendar.MONTH)+1))) {
			if (date == dateNow) {
				return Freepp.context.getApplicationContext().getString(R.string.STR_TODAY);
			} else if ((dateNow -date) == 1) {
				return Freepp.context.getApplicationContext().getString(R.string.STR_YESTERDAY);
			}
		}else if (sameYear && ((calendar.get(Calendar.MONTH)+1) - (calendarTemp.get(Calendar.MONTH) +1))  == 1) {
			int mixDate = 1;
			// Catches yesterday across a month boundary; a call on the last day of December seen
			// on the first of January gets month and day, as the years differ.
			if (dateNow == mixDate && date == MaxDate) {
				return Freepp.context.getApplicationContext().getString(R.string.STR_YESTERDAY);
			}
		}
		return dateFormat.format(time);
	}

}
