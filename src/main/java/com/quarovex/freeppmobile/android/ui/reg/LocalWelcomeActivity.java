/*
 * Shows a welcome screen that names the user's local country, then hands off to the main screen.
 * The country comes from a config index that is resolved through CCodeUtil in onCreate. On every
 * resume the name is put into a localized string with a coloured font tag. Tapping start prepares
 * the notification daemon, opens the main screen and finishes this one. Back reopens the local-set
 * screen with a reset action.
 */
package com.quarovex.freeppmobile.android.ui.reg;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.TextView;

import com.quarovex.freeppmobile.android.R;
import com.quarovex.freeppmobile.android.entity.CountryCode;
import com.quarovex.freeppmobile.android.system.Freepp;
import com.quarovex.freeppmobile.android.system.NotifiProcess;
import com.quarovex.freeppmobile.android.ui.MainActivity;
import com.quarovex.freeppmobile.android.utility.CCodeUtil;

public class LocalWelcomeActivity extends Activity implements View.OnClickListener {
    
    public static final String TAG = LocalWelcomeActivity.class.getSimpleName();

    /**
     * Empty until initData runs. bindUiData reads it on each resume.
     */
    private String mCName = "";

    private TextView mTxtLocal;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	setContentView(R.layout.ccode_local_welcome);
	
	
	initViews();
	// Runs after initViews in onCreate, so mCName is already set when onResume first calls
	// bindUiData.
	initData();
    }
    
    @Override
    protected void onResume() {
	bindUiData();
        super.onResume();
    }

    @Override
    public void onBackPressed() {
	// The local-set screen is started before the default back handling finishes this activity.
	openLastPage();
        super.onBackPressed();
    }
 
    public void initViews() {
	mTxtLocal = (TextView) findViewById(R.id.txt_local);
	TextView txtStart = (TextView) findViewById(R.id.txt_start);
	
	txtStart.setOnClickListener(this);
    }
    
    public void initData() {
	// Index 0 is used when no local country has been saved.
	int localIndex = Freepp.getConfig().getInt("key.local.country.index", 0);
	CountryCode cc = CCodeUtil.getCCode(localIndex);
	mCName = cc.getCountryName();
    }

    public void bindUiData() {
	StringBuilder sb = new StringBuilder();
	// The font tag makes Html.fromHtml colour the country name. The tagged name is the format
	// argument of the string resource.
	sb.append("<font color='#ffea00'>").append(mCName).append("</font>");
	String text = getString(R.string.STR_FROM_FRIENDS, sb.toString());
	mTxtLocal.setText(Html.fromHtml(text));
	
    }

    @Override
    public void onClick(View v) {
	switch (v.getId()) {
	case R.id.txt_start:
	    openNextPage();
	    // Finishing means back from the main screen does not return here.
	    finish();
	    break;
	default:
	    break;
	}
    }
    
    public void openNextPage() {
	openMainPage();
    }
    
    public void openLastPage() {
	openLocalSetPage();
    }
    
    private void openMainPage() {
	NotifiProcess.prepareDaemon();
	Intent intent = new Intent(this, MainActivity.class);
	startActivity(intent);
    }
    
    private void openLocalSetPage() {
	Intent intent = new Intent(this, LocalSetActivity.class);
	intent.setAction("aciton_local_reset");
	startActivity(intent);
    }
}
