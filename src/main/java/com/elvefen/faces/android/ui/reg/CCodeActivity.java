/*
 * Country-code picker that loads the full list from CCodeUtil and shows it through CCodeAdapter.
 * Typing in the search box rebuilds the adapter over a filtered subset, and the alphabet bar jumps
 * to a letter's first row. Tapping a row returns the country's index, name, dialling code and
 * two-letter code with RESULT_OK, then finishes. Because each filter replaces mAdapter, item
 * clicks and letter jumps always resolve positions against the list currently shown.
 */
package com.elvefen.faces.android.ui.reg;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.elvefen.faces.android.R;
import com.elvefen.faces.android.entity.CountryCode;
import com.elvefen.faces.android.ui.base.BaseActivity;
import com.elvefen.faces.android.ui.contact.AlphaBarView;
import com.elvefen.faces.android.utility.CCodeUtil;
import com.elvefen.faces.android.utility.DeviceUtil;

import java.util.ArrayList;
import java.util.List;

public class CCodeActivity extends BaseActivity implements AlphaBarView.OnTouchingAlphaBarChangedListener {

	public static final String TAG = "CCodeActivity";
	/**
	 * Extra keys under which returnCCodeData puts the chosen country's fields; the calling screen
	 * reads its result with these keys.
	 */
	public static final String KEY_CCODE = "key_ccode";
	public static final String KEY_CCODE_TWO_LETTER = "key_two_letter_ccode";
	public static final String KEY_COUNTRY_NAME = "key_country_name";
	public static final String KEY_COUNTRY_INFO = "key.country.info";
	public static final String KEY_COUNTRY_INDEX = "key_country_index";

	/**
	 * The full, unfiltered list; every filter pass starts from it, so narrowing and widening the
	 * query both work.
	 */
	private ArrayList<CountryCode> mCCodeList;
	private CCodeAdapter mAdapter;

	private ListView mListView;
	private SwipeRefreshLayout swipeListLayout;
	private AlphaBarView m_alphaBarView;
	private ImageView mIvBack;

	private EditText mEditorSearch;

	private class TextChangedListener implements TextWatcher {
		@Override
		public void afterTextChanged(Editable s) {

			if (s.length() > 0) {
				String str = s.toString();
				// A leading "+" is stripped before trimming, so "+86" becomes "86" and is matched
				// as a dialling code.
				if (str.startsWith("+")) {
					str = str.substring(1);
				}
				str = str.trim();

				// Digits only means a dialling-code prefix search (e.g. "86" keeps codes starting
				// with "86"); anything else is matched against country names.
				if (str.matches("\\d+")) {
					List<CountryCode> newCList = new ArrayList<CountryCode>();
					for (CountryCode c : mCCodeList) {
						if (c.getCountryCode().startsWith(str)) {
							newCList.add(c);
						}
					}
					mAdapter = new CCodeAdapter(newCList);
					// The new adapter is attached through post, which runs on the list's UI thread
					// after this text callback returns.
					mListView.post(new Runnable() {

						@Override
						public void run() {
							mListView.setAdapter(mAdapter);
						}
					});

				} else {
					List<CountryCode> newCList = new ArrayList<CountryCode>();
					String newStr = "";
					String newStr2 = "";
					for (CountryCode c : mCCodeList) {

						// Name matching is a case-sensitive prefix test, so the query is also
						// tried with its first letter capitalised, e.g. "chi" becomes "Chi".
						if (str.length() > 1) {
							newStr = str.substring(0, 1).toUpperCase()
									+ str.substring(1, str.length());
						} else {
							newStr2 = str.toUpperCase();
						}
						// For a one-character query newStr is never set, so this branch is skipped
						// and the upper-cased newStr2 is tried instead, e.g. "c" becomes "C".
						if (!TextUtils.isEmpty(newStr)) {
							if (c.getCountryName().startsWith(str)
									|| c.getCountryName().startsWith(newStr)) {
								newCList.add(c);
							}
						} else {
							if (c.getCountryName().startsWith(str)
									|| c.getCountryName().startsWith(newStr2)) {
								newCList.add(c);
							}
						}

					}
					mAdapter = new CCodeAdapter(newCList);
					mListView.post(new Runnable() {

						@Override
						public void run() {
							mListView.setAdapter(mAdapter);
						}
					});

				}

			} else {
				// Empty text restores the full list, attached directly rather than posted.
				mAdapter = new CCodeAdapter(mCCodeList);
				mListView.setAdapter(mAdapter);
			}
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
		}
	}

    private View m_mainView;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        m_mainView = getLayoutInflater().inflate(R.layout.ccode_list, null);
        setContentView(m_mainView);
        initViews();
    }


	private void initViews() {

		// -1 means no colour was passed, so the title keeps its layout background; a caller
		// passing -1 (opaque white) is treated the same way.
		int color = -1;
		if (getIntent() != null) {
			color = getIntent().getIntExtra("color", -1);
		}

		if (color != -1) {
			findViewById(R.id.title).setBackgroundColor(color);
		}

		mEditorSearch = (EditText) findViewById(R.id.editor_search);
		mEditorSearch.addTextChangedListener(new TextChangedListener());

		swipeListLayout = (SwipeRefreshLayout) findViewById(R.id.contact_swipe_view);
		swipeListLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

			@Override
			public void onRefresh() {
				// Pulling to refresh only stops the spinner; the list is not reloaded.
				swipeListLayout.setRefreshing(false);
			}
		});

		mListView = (ListView) findViewById(R.id.listView_CCode);
		mCCodeList = CCodeUtil.getCountryCodeList(1);
		mAdapter = new CCodeAdapter(mCCodeList);
		mListView.setAdapter(mAdapter);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				DeviceUtil.hideSoftInput(view.getWindowToken());
				// mAdapter is the adapter currently shown, so the position maps into the filtered
				// subset rather than the full list.
				CountryCode cCode = mAdapter.getItem(position);
				returnCCodeData(cCode);
				finish();
			}
		});

		mIvBack = (ImageView) findViewById(R.id.iv_back);
		mIvBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				onBackPressed();
			}
		});

		m_alphaBarView = (AlphaBarView) m_mainView.findViewById(R.id.fast_scroller);
		// The alphabet bar shows the letter being touched in the fast_position text view.
		m_alphaBarView.setTextView((TextView) m_mainView.findViewById(R.id.fast_position));
		m_alphaBarView.setOnTouchingAlphaBarChangedListener(this);
	}

	/**
	 * A null country still returns RESULT_OK, but with an intent that carries no extras.
	 */
	public void returnCCodeData(CountryCode cCode) {
		Intent countryCodeData = new Intent();
		if (cCode != null) {
			countryCodeData.putExtra(KEY_COUNTRY_INDEX, cCode.getIndex());
			countryCodeData.putExtra(KEY_COUNTRY_NAME, cCode.getCountryName());
			countryCodeData.putExtra(KEY_CCODE, cCode.getCountryCode());
			countryCodeData.putExtra(KEY_CCODE_TWO_LETTER,
					cCode.getTwoLetterCountryCode());
		}
		setResult(RESULT_OK, countryCodeData);
		finish();
	}

	@Override
	public void onTouchingLetterChanged(String s) {
		// Only the first character of the touched label is used; -1 means no row starts with that
		// letter, so the list stays where it is.
		int position = mAdapter.getPositionForSection(s.charAt(0));
		if (position != -1) {
			// Header views sit before the data rows, so their count is added to turn the adapter
			// index into a ListView position.
			mListView.setSelection(position + mListView.getHeaderViewsCount());
		}
	}

}
