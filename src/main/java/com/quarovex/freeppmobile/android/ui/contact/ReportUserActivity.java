/*
 * Screen where the user enters a number and report text and sends a report. Both fields share one
 * TextWatcher, so any edit re-runs the blank checks, and submit is enabled only while both fields
 * hold visible text. Submitting converts the number to E.164 with the current account's country
 * code, passes it with the text to http_kit.report and closes the screen; cancel only closes it.
 */
package com.quarovex.freeppmobile.android.ui.contact;

import android.app.Activity;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.quarovex.freeppmobile.android.R;
import com.quarovex.freeppmobile.android.entity.Account;
import com.quarovex.freeppmobile.android.manager.impl.AccountManager;
import com.quarovex.freeppmobile.android.system.Freepp;
import com.quarovex.freeppmobile.android.utility.Print;
import com.quarovex.freeppmobile.android.utility.e164.E164Util;

public class ReportUserActivity extends Activity implements TextWatcher {
	
	private EditText m_number;
	private EditText m_reportContent;
	private Button m_sendReport;
	
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without the app context the screen closes before any layout or listeners are set up.
		if (Freepp.context == null) {
			finish();
			return;
		}
		setContentView(R.layout.report_contact);
		m_number = (EditText) findViewById(R.id.report_number);
		m_reportContent = (EditText) findViewById(R.id.report_content);
		m_reportContent.addTextChangedListener(this);
		m_number.addTextChangedListener(this);
		m_sendReport = (Button) findViewById(R.id.report_submit);
		
		m_sendReport.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The number is checked again on click; when it is blank nothing happens and the
				// screen stays open.
				if (checkNumber()) {
					String number = m_number.getText().toString();
					String reportContent = m_reportContent.getText().toString();
					if (!TextUtils.isEmpty(number) && !TextUtils.isEmpty(reportContent)) {
						Account account = AccountManager.getInstance().getCurrentAccount();
						// Without an account there is no country code for the conversion, so the
						// click returns without sending and the screen stays open.
						if (account == null) {
							Print.w("ReportUser", "account is null");
							return;
						}
						String reportNumber = E164Util.getInstance().convertToE164(number, account.countryCode);
						Freepp.http_kit.report(reportNumber, reportContent);
					}
					// Also reached when a field is empty, which closes the screen without sending.
					finish();
				}
			}
		});
		findViewById(R.id.report_cancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
	}
	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}
	@Override
	public void afterTextChanged(Editable s) {
		changeReportEnable();
	}
	/**
	 * Runs after each edit in either field; the button is enabled only while both checks pass.
	 */
	private void changeReportEnable(){
	    if(checkNumber() && checkReportContent()){
	    	m_sendReport.setEnabled(true);
		}else{
		    m_sendReport.setEnabled(false);
		}
	}
	
	private boolean checkNumber(){
		boolean ret = false;
	    Editable edt = m_number.getText();
	    // Whitespace-only input counts as empty: "  " has length 2 but trims to length 0, so the
	    // result is false.
	    if(edt != null && edt.length() != 0 && edt.toString().trim().length()!=0){
	    	ret = true;
	    }
		return ret;
	}
	
	 private boolean checkReportContent(){
		boolean ret = false;
	     Editable edt = m_reportContent.getText();
	     if(edt!= null && edt.length() != 0 && edt.toString().trim().length()!=0){
	     	ret = true;
	     }
		return ret;
	}
	
}
