/*
 * Shows the incoming text at once in a bare TextView. When TranslateUtil answers on the main
 * thread, it replaces that text with the original, a blank line and the translation.
 */
package com.elvefen.faces.android.ui.test;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import com.elvefen.faces.android.ui.test.bean.TranslateCallback;
import com.elvefen.faces.android.ui.test.bean.TranslateUtil;

import java.util.Locale;

/**
 * Debug screen opened from a chat text row: shows the text of the "translate" extra and, below
 * it, its translation into the device language.
 */
public class TranslateActivity extends Activity {

	private TextView mTextView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final String text = getIntent().getStringExtra("translate");
		mTextView = new TextView(this);
		mTextView.setText(text);
		setContentView(mTextView);
		// The source is "auto" and the target is the default locale's language code, such as "fr"
		// on a French device. An empty result leaves the original followed by two newlines.
		new TranslateUtil().translate(this, "auto", Locale.getDefault().getLanguage(), text,
				new TranslateCallback() {
					@Override
					public void onTranslateDone(String translate_string) {
						mTextView.setText(text + "\n\n" + translate_string);
					}
				});
	}
}
