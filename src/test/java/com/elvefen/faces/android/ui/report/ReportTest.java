package com.elvefen.faces.android.ui.report;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.elvefen.faces.android.R;
import com.elvefen.faces.android.start.AppTestRunner;
import com.elvefen.faces.android.start.StartScreens;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/** Reporting a user: the reason list hands the report on to its detail screen. */
@RunWith(AppTestRunner.class)
public class ReportTest {

    @Test
    public void aReasonOpensTheDetailWhichWantsADescriptionBeforeSending() throws Exception {
        Activity home = StartScreens.open(".ui.report.ReportHomeActivity",
                new Intent().putExtra(ReportHomeActivity.REPORTED_PID, "p9"), Duration.ofMillis(100));
        home.findViewById(R.id.rl_report_harass).performClick();
        Intent detail = shadowOf(home).getNextStartedActivity();
        assertEquals(ReportDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals(ReportHomeActivity.REPORT_REASON_HARASS, detail.getStringExtra("reason"));
        assertEquals("p9", detail.getStringExtra(ReportHomeActivity.REPORTED_PID));

        Activity details = StartScreens.open(ReportDetailActivity.class.getName(), detail, Duration.ofMillis(100));
        details.findViewById(R.id.btn_save).performClick();
        assertEquals(details.getString(R.string.STRID_067_066), ShadowToast.getTextOfLatestToast());
        assertFalse(details.isFinishing());
    }
}
