/*
 * Base for call-log adapters that labels a call time as today, as yesterday, or as month/day text.
 */
package com.elvefen.faces.android.ui.outbound;

import android.widget.BaseAdapter;

import com.elvefen.faces.android.R;
import com.elvefen.faces.android.system.Freepp;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public abstract class BaseCalllogAdapter extends BaseAdapter {
    /**
     * Returns the "today" string for today's date and "yesterday" for the day before it, within
     * the same year only. Otherwise it returns MM/dd.
     */
    protected String getCallogTime(long time) {
        Calendar targetTime = null;
        Calendar currTime = null;
        SimpleDateFormat sdf = null;
        
        targetTime = Calendar.getInstance();
        currTime = Calendar.getInstance();
        
        targetTime.setTimeInMillis(time);
        // Locale.US keeps the month and day digits in a fixed form whatever the device locale.
        // format receives the boxed long and uses the default time zone.
        sdf = new SimpleDateFormat("MM/dd", Locale.US);
        currTime.setTimeInMillis(System.currentTimeMillis());
        
        int SN = targetTime.get(Calendar.DATE);
        int CN = currTime.get(Calendar.DATE);

        // Last day of the target month
        targetTime.set(Calendar.DATE, 1);
        // Rolling back one day from day 1 wraps to the month's last day without changing the
        // month; for February in a leap year, ET becomes 29.
        targetTime.roll(Calendar.DATE, -1);
        
        int ET = targetTime.get(Calendar.DATE);
        
        if ((currTime.get(Calendar.MONTH) + 1) == (targetTime.get(Calendar.MONTH) + 1)
                && currTime.get(Calendar.YEAR) == targetTime.get(Calendar.YEAR)) {
            if (SN == CN) {
                return Freepp.context.getString(R.string.STRID_000_028);
            } else if (CN - SN == 1) {
                return Freepp.context.getString(R.string.STRID_000_029);
            }
        } else if ((currTime.get(Calendar.MONTH) + 1) - (targetTime.get(Calendar.MONTH) + 1) == 1
                && CN == 1 && currTime.get(Calendar.YEAR) == targetTime.get(Calendar.YEAR)) {
            // For example, a call on 31 Jan viewed on 1 Feb returns yesterday. A call on 31 Dec
            // viewed on 1 Jan gets MM/dd, because the years differ.
            if (SN == ET) {
                return Freepp.context.getString(R.string.STRID_000_029);
            }
        }
        
        return sdf.format(time);

    }
}
