/*
 * Drives the date-time dialog through its number-picker wheels and checks which `Date` it hands to
 * its `ResultHandler`. The picker allows 2026-01-10 10:00 through 2026-03-01 00:00, with loop
 * scrolling on. Each test shows the dialog, finds the wheels in the dialog's view tree, sets some
 * of them, presses the positive button, and runs the main looper. Only then is the `handed` list
 * read.
 */
package com.elvefen.faces.android.ui.mms.mass.datetimeutils.widget;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.NumberPicker;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class DateTimePickerTest {

    private Activity activity;
    /**
     * Receives every `Date` the picker delivers. Tests assert on both its size and its entries.
     */
    private final List<Date> handed = new ArrayList<>();
    private DateTimePicker picker;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Arguments after the handler are the earliest and latest allowed moments. The builder
        // turns on loop scrolling.
        picker = new DateTimePicker(activity, new DateTimePicker.ResultHandler() {
            @Override
            public void handle(Date date) {
                handed.add(date);
            }
        }, at(2026, Calendar.JANUARY, 10, 10, 0), at(2026, Calendar.MARCH, 1, 0, 0),
                new DateTimePicker.Builder(activity).setLoopScroll(true));
    }

    @Test
    public void schedulingTimeChosenOnTheWheelsIsHandedBack() {
        picker.show(at(2026, Calendar.FEBRUARY, 15, 8, 30));
        List<NumberPicker> wheels = wheels(ShadowAlertDialog.getLatestAlertDialog());
        // Wheel indexes follow the order `collect` meets them in the layout: month is 1, day 2,
        // hour 3, minute 4. Starting from 15 Feb 08:30, setting 21 and 5 should give 15 Feb 21:05.
        wheels.get(3).setValue(21); // hour
        wheels.get(4).setValue(5);  // minute
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs callbacks posted to the main thread, so the handler has been called before the
        // assertions look at `handed`.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, handed.size());
        assertEquals(at(2026, Calendar.FEBRUARY, 15, 21, 5), handed.get(0));
    }

    @Test
    public void timeAfterTheLastAllowedMomentIsHeldToIt() {
        picker.show(at(2026, Calendar.FEBRUARY, 15, 8, 30));
        List<NumberPicker> wheels = wheels(ShadowAlertDialog.getLatestAlertDialog());
        // The month wheel is 1-based, so 3 means March, while `Calendar.MARCH` is 2. March 20 lies
        // after the 1 March 00:00 limit, so the result is expected to be held at that limit.
        wheels.get(1).setValue(3);  // March
        wheels.get(2).setValue(20); // the 20th
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(at(2026, Calendar.MARCH, 1, 0, 0), handed.get(0));
    }

    /**
     * Builds a local-time `Date` from a 0-based `Calendar` month. `clear()` zeroes the seconds and
     * milliseconds, so it equals the picker's minute-precision result.
     */
    private static Date at(int year, int month, int day, int hour, int minute) {
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(year, month, day, hour, minute);
        return c.getTime();
    }

    private static List<NumberPicker> wheels(android.app.Dialog dialog) {
        List<NumberPicker> found = new ArrayList<>();
        collect(dialog.getWindow().getDecorView(), found);
        return found;
    }

    /**
     * Walks the view tree depth first and adds `NumberPicker`s in layout order. It does not
     * descend into a `NumberPicker`, so wheels' own children are never collected.
     */
    private static void collect(View view, List<NumberPicker> found) {
        if (view instanceof NumberPicker) {
            found.add((NumberPicker) view);
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), found);
            }
        }
    }
}
