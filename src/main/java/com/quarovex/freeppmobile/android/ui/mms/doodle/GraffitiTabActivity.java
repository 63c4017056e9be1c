/*
 * Hosts two tabs, "write" (HandWriteActivity) and "draw" (GraffitiActivity), and both receive the
 * extras of the launching intent. A RadioGroup acts as the tab switcher. The tag_name extra picks
 * the first tab, defaulting to draw. Before the tabs are built, a scale derived from the screen
 * height is stored in the app config.
 */
package com.quarovex.freeppmobile.android.ui.mms.doodle;

import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.widget.RadioGroup;
import android.widget.TabHost;

import com.quarovex.freeppmobile.android.R;
import com.quarovex.freeppmobile.android.system.Freepp;
import com.quarovex.freeppmobile.android.ui.BaseTabActivity;

public class GraffitiTabActivity extends BaseTabActivity implements
        RadioGroup.OnCheckedChangeListener {
    public static final String TAG_NAME = "tag_name";
    public static final String TAG_WRITE = "write";
    public static final String TAG_DRAW = "draw";

    private RadioGroup mRadioGroup;
    private TabHost mTabHost;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Finishes immediately and returns, so no layout is inflated when Freepp.context is null.
        if (Freepp.context == null) {
            finish();
            return;
        }
        setContentView(R.layout.graffiti_tab);
        getDensity();
        initTabs();
    }

    /**
     * Only closes the activity; no result is set here.
     */
    public void setGraffitiResult() {
        finish();
    }

    private void getDensity() {
        DisplayMetrics mDisplayMetric = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(mDisplayMetric);

        int height = mDisplayMetric.heightPixels;
        // The scale is the screen height in pixels divided by 800. For example, 1600 px gives 2.0
        // and 480 px gives 0.6.
        float scale = (float) height / 800;

        Freepp.getConfig().put("key.handwrite.paint.scale", scale);
    }

    private void initTabs() {
        mTabHost = getTabHost();

        Bundle mBundle = getIntent().getExtras();
        Intent drawIntent = new Intent(this, GraffitiActivity.class);
        drawIntent.putExtras(mBundle);
        Intent writeIntent = new Intent(this, HandWriteActivity.class);
        writeIntent.putExtras(mBundle);

        mTabHost.addTab(mTabHost.newTabSpec(TAG_WRITE)
                .setIndicator("write").setContent(writeIntent));
        mTabHost.addTab(mTabHost.newTabSpec(TAG_DRAW)
                .setIndicator("draw").setContent(drawIntent));

        Intent intent = getIntent();
        // The extra is removed only from this activity's intent; both tab intents were filled
        // beforehand and still carry it.
        String showTab = getIntent().getStringExtra(TAG_NAME);
        intent.removeExtra(TAG_NAME);
        mRadioGroup = (RadioGroup) findViewById(R.id.radioGroup);
        // Any value other than "write", including a missing extra, opens the draw tab.
        if (TAG_WRITE.equals(showTab)) {
            mTabHost.setCurrentTabByTag(TAG_WRITE);
            mRadioGroup.check(R.id.radioBtn_write);
        } else {
            mTabHost.setCurrentTabByTag(TAG_DRAW);
            mRadioGroup.check(R.id.radioBtn_draw);
        }

        // Registered after the initial check, so the programmatic selection above does not trigger
        // onCheckedChanged.
        mRadioGroup.setOnCheckedChangeListener(this);
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        // Ids other than the two radio buttons are ignored.
        switch (checkedId) {
        case R.id.radioBtn_write:
            mTabHost.setCurrentTabByTag(TAG_WRITE);
            break;
        case R.id.radioBtn_draw:
            mTabHost.setCurrentTabByTag(TAG_DRAW);
            break;
        }
    }
}
