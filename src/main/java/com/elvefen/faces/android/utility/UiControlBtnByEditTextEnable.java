/*
 * Keeps a set of views enabled only while an EditText holds text. control() stores the views,
 * registers this watcher and applies the initial state, and afterTextChanged reapplies it after
 * each edit. One instance holds one set of views, so a second control() call replaces them.
 */
package com.elvefen.faces.android.utility;

import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;

public class UiControlBtnByEditTextEnable implements TextWatcher {
	
	private View[] contrloViews;

	@Override
	public void afterTextChanged(Editable s) {
		final String input = getText(s);
		if (TextUtils.isEmpty(input)) {
			disableViews();
		} else {
			enableViews();
		}
	}
	
	private void enableViews(){
		// A null views argument leaves nothing to toggle; a varargs call with no views gives an
		// empty array.
		if (contrloViews == null) {
			return;
		}
		for (View view : contrloViews) {
			view.setEnabled(true);
		}
	}
	
	private void disableViews(){
		if (contrloViews == null) {
			return;
		}
		for (View view : contrloViews) {
			view.setEnabled(false);
		}
	}
	
	public void control(EditText controlEdit, View... view){
		contrloViews = view;
		controlEdit.addTextChangedListener(this);
		if (TextUtils.isEmpty(getText(controlEdit))) {
			disableViews();
		} else {
			enableViews();
		}
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
		// do nothing
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		// do nothing
	}
	
	/**
	 * A null EditText or null text counts as empty, because TextUtils.isEmpty treats null as
	 * empty.
	 */
	private String getText(EditText editText){
		return editText == null ? null : (editText.getText() == null ? null : editText.getText().toString());
	}
	
	private String getText(Editable editable){
		return editable == null ? null : editable.toString();
	}

}
