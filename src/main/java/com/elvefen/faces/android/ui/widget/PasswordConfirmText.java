/*
 * Decides the confirmation result from the current text of both fields and reports it to the
 * EditorListener. Its own edits trigger the check through afterTextChanged, and the paired
 * PasswordEditText calls checkPwdEqual on its edits, so the pair must be linked with
 * setConfirmEditText first.
 */
package com.elvefen.faces.android.ui.widget;

import android.content.Context;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.widget.EditText;

import com.elvefen.faces.android.ui.reg.EditorListener;

/**
 * The confirm-password field: valid when it is not empty and equals the paired
 * {@link PasswordEditText}. The editor listener hears the result on every change of either field
 * once the confirmation holds text.
 */
public class PasswordConfirmText extends EditText implements TextWatcher {

	private PasswordEditText mPasswordEditText;

	private EditorListener mEditorListener;

	public PasswordConfirmText(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public PasswordConfirmText(Context context) {
		super(context);
	}

	/**
	 * Hides the typed characters and starts checking the content as it changes.
	 */
	public void initPasswordEditText() {
		setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		// Removing the watcher first keeps repeated calls from adding it twice, which would report
		// every change twice.
		removeTextChangedListener(this);
		addTextChangedListener(this);
	}

	void setPasswordEditText(PasswordEditText passwordEditText) {
		mPasswordEditText = passwordEditText;
	}

	public void setEditorListener(EditorListener listener) {
		mEditorListener = listener;
	}

	public boolean isPwdEqual() {
		String confirm = getText().toString();
		// "abc" against "abc" gives true; an empty confirmation or a missing password field always
		// gives false, even when both fields are empty.
		return !TextUtils.isEmpty(confirm) && mPasswordEditText != null
				&& confirm.equals(mPasswordEditText.getText().toString());
	}

	void checkPwdEqual() {
		// An empty confirmation reports nothing, so the listener keeps the last result it heard.
		if (mEditorListener != null && !TextUtils.isEmpty(getText())) {
			mEditorListener.isContentValid(this, isPwdEqual());
		}
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}

	@Override
	public void afterTextChanged(Editable s) {
		checkPwdEqual();
	}
}
