/*
 * Shows a fixed layout whose only behaviour is the back button, wired in findViews after the
 * content view is set.
 */
package com.elvefen.faces.android.ui.aibot;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.elvefen.faces.android.R;
import com.elvefen.faces.android.ui.base.BaseActivity;
import com.elvefen.faces.android.utility.ThemeUtils;

/**
 * The bot's data page opened from the bot home screen: a static screen like the learn and token
 * pages, with a themed title bar and a back button; it holds no state and makes no requests.
 */
public class AiBotDataActivity extends BaseActivity {
    /**
     * Holds the back button; nothing else reads it.
     */
    private ImageView mIvBack;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_aibot_data);

        // Must follow setContentView, since findViewById returns null before the layout is
        // inflated.
        findViews();
    }

    private void findViews() {
        // The title bar takes the current theme colour each time the screen is created, so a theme
        // change shows on the next open.
        findViewById(R.id.rl_title).setBackgroundColor(ThemeUtils.getColorByIndex());
        mIvBack = (ImageView) findViewById(R.id.btn_back);
        mIvBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Goes through onBackPressed, so it acts the same as the system Back key.
                onBackPressed();
            }
        });
    }
}
