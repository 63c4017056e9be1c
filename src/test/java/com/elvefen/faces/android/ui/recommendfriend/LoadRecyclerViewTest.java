/*
 * Checks that LoadRecyclerView calls its OnLoadListener once when scrolled to the end, and again
 * only after setLoading(false). A 20-row adapter of 100 px rows sits in a 400 × 500 view, giving
 * 2000 px of content and 1500 px of scroll range. The loads field counts the listener's calls.
 */
package com.elvefen.faces.android.ui.recommendfriend;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.elvefen.faces.android.ui.recommendfriend.recyclerview.RecyclerViewScrollListener;
import com.elvefen.faces.android.ui.recommendfriend.view.LoadRecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LoadRecyclerViewTest {

    /**
     * A field because the anonymous listener cannot change a local variable.
     */
    private int loads;

    @Test
    public void scrollingToTheEndLoadsTheNextPageOnce() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        LoadRecyclerView list = new LoadRecyclerView(activity);
        list.setLayoutManager(new LinearLayoutManager(activity));
        list.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                TextView row = new TextView(parent.getContext());
                // A fixed 100 px height makes the scroll range exact: 20 × 100 − 500 = 1500.
                row.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 100));
                return new RecyclerView.ViewHolder(row) { };
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            }

            @Override
            public int getItemCount() {
                return 20;
            }
        });
        list.setOnLoadListener(new RecyclerViewScrollListener.OnLoadListener() {
            @Override
            public void onLoad() {
                loads++;
            }
        });
        activity.setContentView(list);
        list.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(500, View.MeasureSpec.EXACTLY));
        // Measured and laid out by hand so rows exist before scrolling.
        list.layout(0, 0, 400, 500);

        list.scrollBy(0, 300);
        // After 300 px, 1200 px remain to the end, so nothing loads.
        assertEquals(0, loads);

        // The 5000 scroll stops at the 1500 end; the following back and forth still gives just one
        // load, so the end scrolls while loading do not call again.
        list.scrollBy(0, 5000);
        list.scrollBy(0, -100);
        list.scrollBy(0, 100);
        assertEquals(1, loads);

        // Clearing the loading flag, as a finished page would, lets the next scroll to the end
        // load once more.
        list.setLoading(false);
        list.scrollBy(0, -100);
        list.scrollBy(0, 100);
        assertEquals(2, loads);
    }
}
