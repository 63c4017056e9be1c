/*
 * Lets the user pick a country dialing code from a scrollable list and returns it to the calling
 * activity as a result. initViews loads the full country list once, shows it through a
 * CCodeAdapter and wires the search box, the list click, the back button and the alphabet side
 * bar. Each edit in the search box builds a new adapter over a filtered copy of that list: by
 * dialing-code prefix for digits, by name prefix otherwise. Tapping a row passes the adapter's
 * item to returnCCodeData, which puts its fields into the result intent and finishes.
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

public class CCodeInsideActivity extends BaseActivity implements AlphaBarView.OnTouchingAlphaBarChangedListener {

    /**
     * Keys of the extras that returnCCodeData puts into the result intent, so a caller reads the
     * picked country's index, name, dialing code and two-letter code under these names.
     */
    public static final String KEY_CCODE = "key_ccode";
    public static final String KEY_COUNTRY_INFO = "key.country.info";
    public static final String KEY_COUNTRY_INDEX = "key_country_index";
    public static final String KEY_COUNTRY_NAME = "key_country_name";
    public static final String KEY_CCODE_TWO_LETTER = "key_two_letter_ccode";
    public static final String TAG = "CCodeInsideActivity";
    private SwipeRefreshLayout swipeListLayout;
    private ListView mListView;
    /**
     * Reassigned on every search change, so row clicks and alphabet-bar lookups resolve against
     * whichever filtered list is showing.
     */
    private CCodeAdapter mAdapter;
    /**
     * Loaded once in initViews and never changed; each search filters this full list rather than
     * the current adapter, so widening a query brings rows back.
     */
    private ArrayList<CountryCode> mCCodeList;
    private EditText mEditorSearch;
    private ImageView mIvBack;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        m_mainView = getLayoutInflater().inflate(
                com.elvefen.faces.android.R.layout.ccode_list_inside, null);
        setContentView(m_mainView);
        initViews();
    }

    private void initViews() {

        int titlebarColor;

        // -1 means no "color" extra was given; the title then keeps the background set by the
        // layout.
        if (getIntent() != null)
            titlebarColor = getIntent().getIntExtra("color", -1);
        else
            titlebarColor = -1;

        if (titlebarColor != -1) {
            findViewById(R.id.title).setBackgroundColor(titlebarColor);
        }
        mEditorSearch = (EditText) findViewById(com.elvefen.faces.android.R.id.editor_search);
        mEditorSearch.addTextChangedListener(new TextChangedListener());
        // swipe layout
        swipeListLayout = (SwipeRefreshLayout) this.findViewById(R.id.contact_swipe_view);
        // The refresh is cancelled at once, so a pull-down gesture never leaves a spinner showing
        // and reloads nothing.
        swipeListLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                swipeListLayout.setRefreshing(false);
            }
        });
        mListView = (ListView) findViewById(com.elvefen.faces.android.R.id.listView_CCode);
        mCCodeList = CCodeUtil.getCountryCodeList(1);
        mAdapter = new CCodeAdapter(mCCodeList);
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The keyboard is hidden with the clicked row's window token before the activity
                // closes.
                DeviceUtil.hideSoftInput(view.getWindowToken());
                CountryCode item = mAdapter.getItem(position);
                returnCCodeData(item);
                finish();
            }
        });

        mIvBack = (ImageView) findViewById(com.elvefen.faces.android.R.id.iv_back);
        mIvBack.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        // alphabet fast scroller
        m_alphaBarView = (AlphaBarView) m_mainView.findViewById(R.id.fast_scroller);
        m_alphaBarView.setTextView((TextView) m_mainView.findViewById(R.id.fast_position));
        m_alphaBarView.setOnTouchingAlphaBarChangedListener(this);
    }

    /**
     * Builds the result even for a null country; the intent then carries no extras, yet the result
     * code is still RESULT_OK.
     */
    public void returnCCodeData(CountryCode countryCode) {
        Intent intent = new Intent();
        if (countryCode != null) {
            intent.putExtra(KEY_COUNTRY_INDEX, countryCode.getIndex());
            intent.putExtra(KEY_COUNTRY_NAME, countryCode.getCountryName());
            intent.putExtra(KEY_CCODE, countryCode.getCountryCode());
            intent.putExtra(KEY_CCODE_TWO_LETTER, countryCode.getTwoLetterCountryCode());
        }
        setResult(RESULT_OK, intent);
        finish();
    }

    private View m_mainView;
    private AlphaBarView m_alphaBarView;

    @Override
    public void onTouchingLetterChanged(String alpha) {
        // The touched letter's first character is mapped to the first row of that section; -1
        // means no row matches, and the list is left where it is.
        int position = mAdapter.getPositionForSection(alpha.charAt(0));
        if (position != -1) {
            // The header count is added because ListView positions include header rows while
            // adapter positions do not.
            mListView.setSelection(position + mListView.getHeaderViewsCount());
        }
    }

    private class TextChangedListener implements TextWatcher {

        @Override
        public void afterTextChanged(Editable paramEditable) {
            if (paramEditable.length() > 0) {
                String keywords = paramEditable.toString();
                // A leading "+" is dropped and spaces trimmed, so "+86" and " 86" both filter as
                // "86".
                if (keywords.startsWith("+")) {
                    keywords = keywords.substring(1);
                }
                keywords = keywords.trim();
                // Digits only: keeps countries whose dialing code starts with them, so "8" matches
                // every code that begins with 8.
                if (keywords.matches("\\d+")) {
                    List<CountryCode> list = new ArrayList<CountryCode>();
                    for (CountryCode cc : mCCodeList) {
                        if (cc.getCountryCode().startsWith(keywords)) {
                            list.add(cc);
                        }
                    }
                    mAdapter = new CCodeAdapter(list);
                    // The new adapter is attached on the list's next message-loop pass rather than
                    // inside the text callback.
                    mListView.post(new Runnable() {
                        @Override
                        public void run() {
                            mListView.setAdapter(mAdapter);
                        }
                    });
                } else {
                    List<CountryCode> list = new ArrayList<CountryCode>();
                    String first = "";
                    String whole = "";
                    for (CountryCode cc : mCCodeList) {
                        // For more than one character only the first letter is upper-cased ("ch"
                        // gives "Ch"); a single character is upper-cased whole ("c" gives "C"). A
                        // name matches if it starts with either the typed text or that form. If
                        // trimming left nothing, whole is "" and every country matches.
                        if (keywords.length() > 1) {
                            first = keywords.substring(0, 1).toUpperCase()
                                    + keywords.substring(1, keywords.length());
                        } else {
                            whole = keywords.toUpperCase();
                        }
                        if (!TextUtils.isEmpty(first)) {
                            if (cc.getCountryName().startsWith(keywords)
                                    || cc.getCountryName().startsWith(first)) {
                                list.add(cc);
                            }
                        } else {
                            if (cc.getCountryName().startsWith(keywords)
                                    || cc.getCountryName().startsWith(whole)) {
                                list.add(cc);
                            }
                        }
                    }
                    mAdapter = new CCodeAdapter(list);
                    mListView.post(new Runnable() {
                        @Override
                        public void run() {
                            mListView.setAdapter(mAdapter);
                        }
                    });
                }
            } else {
                // An empty box restores the full list, attached directly rather than posted.
                mAdapter = new CCodeAdapter(mCCodeList);
                mListView.setAdapter(mAdapter);
            }
        }

        @Override
        public void beforeTextChanged(CharSequence _objSeq, int _intStart, int _intCount, int _intAfter) {

        }

        @Override
        public void onTextChanged(CharSequence _objSeq, int _intStart, int _intBefore, int _intCount) {

        }
    }
}
