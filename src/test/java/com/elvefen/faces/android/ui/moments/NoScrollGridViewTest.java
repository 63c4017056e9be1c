/*
 * Measures a NoScrollGridView holding nine fixed-size cells to check that it grows to hold every
 * row instead of scrolling. The test needs no activity or window, only one measure pass.
 */
package com.elvefen.faces.android.ui.moments;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NoScrollGridViewTest {

    @Test
    public void aMomentsNinePicturesAllShowWithoutScrolling() {
        NoScrollGridView grid = new NoScrollGridView(RuntimeEnvironment.getApplication());
        grid.setNumColumns(3);
        grid.setAdapter(new ArrayAdapter<String>(RuntimeEnvironment.getApplication(), 0,
                new String[] {"1", "2", "3", "4", "5", "6", "7", "8", "9"}) {
            @Override
            public View getView(int position, View convertView, android.view.ViewGroup parent) {
                TextView cell = new TextView(getContext());
                // Every cell is 100 by 100, so three columns of nine cells make three rows needing
                // 3 × 100 = 300 px.
                cell.setLayoutParams(new AbsListView.LayoutParams(100, 100));
                return cell;
            }
        });
        // The feed row gives the grid no height limit; it takes all three rows.
        grid.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        // 300 is all three rows; a plain GridView given an UNSPECIFIED height measures only one
        // row, 100.
        assertEquals(300, grid.getMeasuredHeight());
    }
}
