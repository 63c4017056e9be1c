/*
 * Lays out a PullRefrashListView of three items at 400x800 and drives it with synthetic touch
 * events. Listener counters record pull-down refreshes and bottom loads. The tests check the
 * states a drag leaves, that no second bottom load is requested while one is pending, and that
 * loading stops once no more data is reported.
 */
package com.elvefen.faces.android.ui.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ArrayAdapter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PullRefrashListViewTest {

    private PullRefrashListView list;
    /**
     * Counted by the listeners set in setUp; JUnit makes a new instance for each test, so both
     * counters start at zero.
     */
    private int refreshes;
    private int bottomLoads;

    @Before
    public void setUp() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        list = new PullRefrashListView(activity);
        list.setonRefreshListener(new PullRefrashListView.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refreshes++;
            }
        });
        list.setonRefreshBottomListener(new PullRefrashListView.OnRefreshBottomListener() {
            @Override
            public void onRefreshBottom() {
                bottomLoads++;
            }
        });
        list.setAdapter(new ArrayAdapter<>(activity, android.R.layout.simple_list_item_1,
                new String[] {"a", "b", "c"}));
        activity.setContentView(list);
        // Measured and laid out at exactly 400x800; after this layout the bottom listener has
        // already run once, as the last test checks.
        list.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 400, 800);
    }

    private void drag(float toY) {
        // One drag is a down at y 10, a single move to toY and an up there, so the pull distance
        // is toY - 10.
        list.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        list.onTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 10, toY, 0));
        list.onTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, 10, toY, 0));
    }

    @Test
    public void pullingTheFeedDownRefreshesIt() {
        // Pulls 300 pixels, enough to reach REFRESHING and call the listener once.
        drag(10 + 3 * 100);
        assertEquals(1, refreshes);
        assertEquals(PullRefrashListView.REFRESHING, list.getState());

        list.onRefreshComplete();
        assertEquals(PullRefrashListView.DONE, list.getState());
    }

    @Test
    public void aShortPullOrAHiddenHeaderDoesNotRefresh() {
        // A 60 pixel pull falls short and refreshes nothing; after hideListHeader, even the 300
        // pixel pull does not refresh.
        drag(10 + 3 * 20);
        list.hideListHeader();
        drag(10 + 3 * 100);
        assertEquals(0, refreshes);
        assertEquals(PullRefrashListView.DONE, list.getState());
    }

    @Test
    public void theBottomLoadsOnceUntilItsAnswerComesAndStopsWhenNothingIsLeft() {
        // The setup layout already asked for a bottom load; another layout while that load is
        // pending asks for no more.
        assertEquals(1, bottomLoads);
        list.layout(0, 0, 400, 800);
        assertEquals(1, bottomLoads);

        // BOTTOM_NO_MORE ends the pending load and marks the list as having no more data, so a
        // fresh layout does not load again.
        list.onRefreshBottomComplete(PullRefrashListView.BOTTOM_NO_MORE);
        list.requestLayout();
        list.layout(0, 0, 400, 800);
        assertFalse(list.hasMoreData());
        assertEquals(1, bottomLoads);
    }
}
