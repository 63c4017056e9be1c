/*
 * Builds a page in the theme colour whose single text view holds the dump picked by the
 * "show_type" extra, with the back row leaving through onBackPressed.
 */
package com.elvefen.faces.android.ui.setting;

import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elvefen.faces.android.R;
import com.elvefen.faces.android.manager.impl.OthersManager;
import com.elvefen.faces.android.ui.base.BaseActivity;
import com.elvefen.faces.android.utility.ThemeUtils;

/**
 * Debug rows of the settings list. "show_type" 0 ("View DB") shows every table of the app's
 * database with its rows, 1 ("View SP") every stored setting, as OthersManager dumps them.
 */
public class ShowContentsActivity extends BaseActivity implements View.OnClickListener {

    public static final String TAG = ShowContentsActivity.class.getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_show_contents);
        RelativeLayout rlTitleBar = (RelativeLayout) findViewById(R.id.rl_title_bar);
        rlTitleBar.setBackgroundColor(ThemeUtils.getColorByIndex());
        ((LinearLayout) findViewById(R.id.ll_back)).setOnClickListener(this);

        // A missing extra falls back to 0, the database dump; any value other than 0 picks the
        // settings dump.
        int showType = getIntent().getIntExtra("show_type", 0);
        TextView tvContents = (TextView) findViewById(R.id.tv_contents);
        // The chosen dump is built right here in onCreate, before the screen first draws, and is
        // set once with no later refresh.
        tvContents.setText(showType == 0 ? OthersManager.getInstance().getTableContents()
                : OthersManager.getInstance().getSPContents());
    }

    @Override
    public void onClick(View v) {
        // Only the back row gets this listener, so no other view reaches this method.
        if (v.getId() == R.id.ll_back) {
            onBackPressed();
        }
    }
}
