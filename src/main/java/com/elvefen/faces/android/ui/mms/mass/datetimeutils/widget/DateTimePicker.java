/*
 * Builds five NumberPicker wheels in one horizontal row of an AlertDialog and seeds them from the
 * clamped date. A listener on the year and month wheels keeps the day wheel's upper bound equal to
 * the length of the month they show. The wheels are fields replaced on each show call, so
 * getSelectedDate reads the last opened dialog and must not run before show. The range is applied
 * twice, on the way in and again on OK, because the wheels alone allow moments before the start or
 * after the end within the boundary years.
 */
package com.elvefen.faces.android.ui.mms.mass.datetimeutils.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.NumberPicker;

import java.util.Calendar;
import java.util.Date;

/**
 * A dialog that picks a day and a time of day (year, month, day, hour, minute) between a first
 * and a last moment. MassActivity uses it for the time of a scheduled mass message: show(date)
 * opens it at that date, OK hands the chosen moment, held to the range, to the ResultHandler.
 */
public class DateTimePicker {

    /** Hears the moment the user confirmed. */
    public interface ResultHandler {
        void handle(Date date);
    }

    /** The picker's options. */
    public static class Builder {
        private final Context mContext;
        private boolean mLoopScroll;

        public Builder(Context context) {
            mContext = context;
        }

        /** Whether each wheel runs on from its last value to its first and back. */
        public Builder setLoopScroll(boolean loopScroll) {
            mLoopScroll = loopScroll;
            return this;
        }
    }

    private final Context mContext;
    private final ResultHandler mHandler;
    /**
     * The range bounds, copied from the constructor's dates into calendars of the default time
     * zone; clamp and the year wheel's limits both read them.
     */
    private final Calendar mStart = Calendar.getInstance();
    private final Calendar mEnd = Calendar.getInstance();
    private final boolean mLoopScroll;

    private NumberPicker mYear;
    private NumberPicker mMonth;
    private NumberPicker mDay;
    private NumberPicker mHour;
    private NumberPicker mMinute;

    public DateTimePicker(Context context, ResultHandler handler, Date startDate, Date endDate, Builder builder) {
        mContext = context;
        mHandler = handler;
        mStart.setTime(startDate);
        mEnd.setTime(endDate);
        // A null builder means the wheels do not loop.
        mLoopScroll = builder != null && builder.mLoopScroll;
    }

    /** Opens the dialog with the wheels at the given moment (held to the range). */
    public void show(Date date) {
        Calendar selected = Calendar.getInstance();
        // Clamping first keeps every wheel value inside its limits, e.g. a date a year past the
        // end opens at the end itself.
        selected.setTime(clamp(date));

        LinearLayout wheels = new LinearLayout(mContext);
        wheels.setOrientation(LinearLayout.HORIZONTAL);
        wheels.setGravity(Gravity.CENTER);
        mYear = addWheel(wheels, mStart.get(Calendar.YEAR), mEnd.get(Calendar.YEAR), selected.get(Calendar.YEAR));
        // Calendar months run 0 to 11, so the wheel shows 1 to 12 and getSelectedDate subtracts
        // one again.
        mMonth = addWheel(wheels, 1, 12, selected.get(Calendar.MONTH) + 1);
        // The day wheel starts sized to the month of the selected moment; the listener below
        // resizes it later.
        mDay = addWheel(wheels, 1, selected.getActualMaximum(Calendar.DAY_OF_MONTH), selected.get(Calendar.DAY_OF_MONTH));
        mHour = addWheel(wheels, 0, 23, selected.get(Calendar.HOUR_OF_DAY));
        mMinute = addWheel(wheels, 0, 59, selected.get(Calendar.MINUTE));
        NumberPicker.OnValueChangeListener monthLength = new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                // Built on the first of the shown month so getActualMaximum gives that month's
                // length, e.g. month 2 gives 29 in a leap year and 28 otherwise.
                Calendar c = Calendar.getInstance();
                c.clear();
                c.set(mYear.getValue(), mMonth.getValue() - 1, 1);
                mDay.setMaxValue(c.getActualMaximum(Calendar.DAY_OF_MONTH));
                // setMaxValue recomputes the wheel's wrapping and lowers a day value above the new
                // maximum, so the loop setting is applied again afterwards.
                mDay.setWrapSelectorWheel(mLoopScroll);
            }
        };
        // Only year and month change a month's length, so hour and minute get no listener.
        mYear.setOnValueChangedListener(monthLength);
        mMonth.setOnValueChangedListener(monthLength);

        new AlertDialog.Builder(mContext)
                .setView(wheels)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // With no handler, OK just closes the dialog.
                        if (mHandler != null) {
                            mHandler.handle(getSelectedDate());
                        }
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    /** The moment the wheels show, held to the range. */
    Date getSelectedDate() {
        Calendar c = Calendar.getInstance();
        c.clear();
        // clear zeroes seconds and milliseconds, and day 1 is used first so getActualMaximum below
        // measures the chosen month.
        c.set(mYear.getValue(), mMonth.getValue() - 1, 1, mHour.getValue(), mMinute.getValue());
        // Caps the day at the month's length, e.g. day 31 in a 30-day month becomes 30.
        c.set(Calendar.DAY_OF_MONTH, Math.min(mDay.getValue(), c.getActualMaximum(Calendar.DAY_OF_MONTH)));
        return clamp(c.getTime());
    }

    /**
     * A null or too early date gives the start and a too late one gives the end; dates inside the
     * range are returned as passed.
     */
    private Date clamp(Date date) {
        if (date == null || date.before(mStart.getTime())) {
            return mStart.getTime();
        }
        if (date.after(mEnd.getTime())) {
            return mEnd.getTime();
        }
        return date;
    }

    private NumberPicker addWheel(LinearLayout parent, int min, int max, int value) {
        NumberPicker wheel = new NumberPicker(mContext);
        wheel.setMinValue(min);
        wheel.setMaxValue(max);
        wheel.setValue(value);
        wheel.setWrapSelectorWheel(mLoopScroll);
        // Blocking descendant focus keeps the wheel's inner text field from taking focus, so
        // values change by scrolling rather than typing.
        wheel.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        // Zero width with weight 1 gives all five wheels an equal share of the row.
        parent.addView(wheel, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        return wheel;
    }
}
