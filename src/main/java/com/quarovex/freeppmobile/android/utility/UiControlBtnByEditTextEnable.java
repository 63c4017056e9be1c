/*
 * Keeps a set of views enabled only while an EditText holds text: control stores the views,
 * registers this watcher on the field and applies the starting state, and afterTextChanged
 * reapplies it after each edit. One instance holds one view array, so a second call to control
 * replaces the views that every field this instance watches will toggle.
 */
package com.quarovex.freeppmobile.android.utility;

import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;

public class UiControlBtnByEditTextEnable implements TextWatcher {
	
	/**
	 * Views toggled together; null until control runs, and while null the enable and disable
	 * helpers do nothing.
	 */
	private View[] contrloViews;

	public UiControlBtnByEditTextEnable() {
		super();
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
		if(TextUtils.isEmpty(getText(s))){
			disableViews();
		}else{
			enableViews();
		}
	}
	
	private void enableViews(){
		if(contrloViews!=null){
			for(View view : contrloViews){
				view.setEnabled(true);
			}
		}
	}
	
	private void disableViews(){
		if(contrloViews!=null){
			for(View view : contrloViews){
				view.setEnabled(false);
			}
		}
	}
	
	public void control(EditText editTexts,View ... views){
		contrloViews = views;
		editTexts.addTextChangedListener(this);
		if(TextUtils.isEmpty(getText(editTexts))){
			disableViews();
		}else{
			enableViews();
		}
	}

	private String getText(EditText editText) {
		String content = null;
		
		if (editText != null) {
			Editable editable = editText.getText();
			if (editable != null) {
				content = editable.toString();
			}
		}
		
		return content;
	}

	private String getText(Editable editable) {
		String content = null;
		if (editable != null) {
			content = editable.toString();
		}
		return content;
	}
}
