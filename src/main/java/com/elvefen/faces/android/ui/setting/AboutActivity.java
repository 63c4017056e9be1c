/*
 * Builds the About screen, which shows the app version prefixed with "V" and an underlined,
 * theme-colored link text. Tapping the link opens an in-app web view. The version comes from
 * SystemInfo and the link color from the current theme index.
 */
package com.elvefen.faces.android.ui.setting;

import android.content.Intent;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.elvefen.faces.android.R;
import com.elvefen.faces.android.system.SystemInfo;
import com.elvefen.faces.android.ui.base.BaseActivity;
import com.elvefen.faces.android.ui.mms.MsgRuleWebViewActivity;
import com.elvefen.faces.android.utility.ThemeUtils;

public class AboutActivity extends BaseActivity
{

    private static final String ABOUT_URL = "www.vendor.example";

    private static final String TAG = AboutActivity.class.getSimpleName();

    private ImageView mIvWelLogo;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
        initViews();

    }

    private void initViews()
    {
        TextView tvVersion = (TextView) findViewById(R.id.tv_version);
        TextView tvUrl = (TextView) findViewById(R.id.tv_url);
        mIvWelLogo = (ImageView) findViewById(R.id.iv_wel_logo);

        tvVersion.setText("V" + SystemInfo.getVersionName());
        SpannableString spa = new SpannableString(ABOUT_URL);
        tvUrl.getPaint().setUnderlineText(true);
        // The color span covers the whole string, from index 0 to its length. The underline is set
        // on the TextView's paint, so it applies to whatever text the view shows.
        spa.setSpan(new ForegroundColorSpan(ThemeUtils.getColorByIndex()), 0, spa.length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        tvUrl.setText(spa);
        tvUrl.setOnClickListener(new View.OnClickListener()
        {

            @Override
            public void onClick(View arg0)
            {
                Intent ruleIntent2 = new Intent(AboutActivity.this, MsgRuleWebViewActivity.class);
                // MsgRuleWebViewActivity reads the address under the "key.web.url" extra; the
                // scheme is added here because the constant holds only a host.
                ruleIntent2.putExtra("key.web.url", "http://" + ABOUT_URL);
                startActivity(ruleIntent2);
            }
        });
        mIvWelLogo.setOnClickListener(new View.OnClickListener()
        {

            @Override
            public void onClick(View view)
            {
            }
        });
    }
}
