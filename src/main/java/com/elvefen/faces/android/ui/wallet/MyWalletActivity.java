/*
 * Shows the wallet home screen and turns each tap on it into a move to another screen. onCreate
 * inflates the layout, registers this activity as the one click listener for all seven tappable
 * views, and tints two containers with the current theme color. onClick then maps the tapped
 * view's id to an activity to start, or closes the screen for the back button.
 */
package com.elvefen.faces.android.ui.wallet;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.elvefen.faces.android.R;
import com.elvefen.faces.android.ui.mms.MsgRuleWebViewActivity;
import com.elvefen.faces.android.utility.ThemeUtils;

public class MyWalletActivity extends Activity implements View.OnClickListener {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_wallet);
        findViewById(R.id.iv_top_up).setOnClickListener(this);
        findViewById(R.id.iv_bill).setOnClickListener(this);
        findViewById(R.id.iv_financial).setOnClickListener(this);
        findViewById(R.id.iv_scrip_account).setOnClickListener(this);
        findViewById(R.id.iv_records_of_consumption).setOnClickListener(this);
        findViewById(R.id.ivBack).setOnClickListener(this);
        findViewById(R.id.ll_service).setOnClickListener(this);
        LinearLayout ll = findViewById(R.id.ll);
        RelativeLayout rl = findViewById(R.id.rl);
        // The theme color is read once here at creation, so both containers keep that color until
        // the activity is recreated.
        ll.setBackgroundColor(ThemeUtils.getColorByIndex());
        rl.setBackgroundColor(ThemeUtils.getColorByIndex());
    }

    @Override
    public void onClick(View v) {
        // A view whose id matches no case does nothing; only the views registered in onCreate can
        // reach this method.
        switch (v.getId()) {
            case R.id.ivBack:
                finish();
                break;
            case R.id.iv_top_up:
                startActivity(new Intent(this,WalletTopUpActivity.class));
                break;
            case R.id.iv_bill:
                startActivity(new Intent(this,BillActivity.class));
                break;
            case R.id.iv_financial:
                // The financial entry reuses the web-view activity instead of a wallet screen,
                // passing a fixed page address under the extra key "key.web.url", which the target
                // must read under that same key.
                Intent intent = new Intent(this, MsgRuleWebViewActivity.class);
                intent.putExtra("key.web.url", "https://www.jinse.com/");
                startActivity(intent);
                break;
            case R.id.iv_scrip_account:
                startActivity(new Intent(this,ScripAccountActivity.class));
                break;
            case R.id.iv_records_of_consumption:
                startActivity(new Intent(this,WalletRecordsConsumptionActivity.class));
                break;
            case R.id.ll_service:
                startActivity(new Intent(this,ServiceBenefitsActivity.class));
                break;
        }
    }
}
