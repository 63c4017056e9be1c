/*
 * Uses the same wallet page layout as the other wallet pages and changes only the title, to the
 * life-services string. It tints the title bar from ThemeUtils in onCreate, and the back arrow
 * closes the page with finish().
 */
package com.elvefen.faces.android.ui.wallet;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elvefen.faces.android.R;
import com.elvefen.faces.android.utility.ThemeUtils;

/**
 * Shows the life services offered beside the wallet: a page under a title bar in the theme colour, closed with the back arrow.
 */
public class LifeServicesActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wallet_page);
        RelativeLayout rl = findViewById(R.id.rl);
        // The tint is read once, so changing the theme while this page is open leaves its bar in
        // the old colour.
        rl.setBackgroundColor(ThemeUtils.getColorByIndex());
        ((TextView) findViewById(R.id.tv_title)).setText(R.string.wallet_life_services);
        findViewById(R.id.ivBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
