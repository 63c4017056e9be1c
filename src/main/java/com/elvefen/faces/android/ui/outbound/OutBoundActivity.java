/*
 * Shows one entry row that opens OutBoundSettingActivity, a back button and a title bar tinted
 * with the theme color; leaving always returns RESULT_CANCELED to the caller.
 */
package com.elvefen.faces.android.ui.outbound;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.elvefen.faces.android.R;
import com.elvefen.faces.android.utility.ThemeUtils;

public class OutBoundActivity extends Activity{
	
    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_out_bound);
		findViewById(R.id.rl_outbound).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(OutBoundActivity.this, OutBoundSettingActivity.class);
				startActivity(intent);
			}
		});
		findViewById(R.id.btn_title_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		findViewById(R.id.outbound_title).setBackgroundColor(ThemeUtils.getColorByIndex());
	}
    
    @Override
    public void onBackPressed() {
    	// The result is set before super.onBackPressed() because that call finishes the activity,
    	// and a result set after finishing would not reach the caller.
    	setResult(RESULT_CANCELED);
    	super.onBackPressed();
    }
    
}
