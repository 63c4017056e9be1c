/*
 * Masks its input and, as its own text watcher, calls the linked confirm field's checkPwdEqual
 * after every edit. setConfirmEditText links the fields both ways, so it is the only call needed
 * to pair them.
 */
package com.elvefen.faces.android.ui.widget;

import android.content.Context;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.widget.EditText;

/**
 * The new-password field. The paired confirm field is re-checked whenever this text changes, so
 * the match mark follows edits made after the confirmation was typed.
 */
public class PasswordEditText extends EditText implements TextWatcher {

	private PasswordConfirmText mConfirmEditText;

	public PasswordEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public PasswordEditText(Context context) {
		super(context);
		init();
	}

	private void init() {
		setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		addTextChangedListener(this);
	}

	public void setConfirmEditText(PasswordConfirmText confirmEditText) {
		mConfirmEditText = confirmEditText;
		// Gives the confirm field this field to compare against in isPwdEqual.
		mConfirmEditText.setPasswordEditText(this);
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}

	@Override
	public void afterTextChanged(Editable s) {
		// Until a confirm field is linked, edits trigger no check.
		if (mConfirmEditText != null) {
			mConfirmEditText.checkPwdEqual();
		}
	}
}
