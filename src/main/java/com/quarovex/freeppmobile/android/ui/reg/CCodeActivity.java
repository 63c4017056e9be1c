/*
 * Shows a searchable list of country calling codes and hands the chosen entry back to the caller
 * as an activity result. initViews loads the full list once from CCodeUtil into mCCodeList and
 * binds it through a CCodeAdapter. Each search edit builds a new adapter over a filtered subset of
 * that list and replaces mAdapter. A list click reads the entry back through mAdapter, puts its
 * fields into the result Intent and finishes.
 */
package com.quarovex.freeppmobile.android.ui.reg;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.quarovex.freeppmobile.android.R;
import com.quarovex.freeppmobile.android.entity.CountryCode;
import com.quarovex.freeppmobile.android.utility.CCodeUtil;
import com.quarovex.freeppmobile.android.utility.DeviceUtil;

import java.util.ArrayList;
import java.util.List;

public class CCodeActivity extends Activity {

    public static final String TAG = CCodeActivity.class.getSimpleName();
    private ListView mListView;
    private ListAdapter mAdapter;
    /**
     * Full, unfiltered list; every search filters from it into a fresh list, so clearing the
     * search box restores all entries.
     */
    private ArrayList<CountryCode> mCCodeList;
    /**
     * Extras keys for the result Intent; LocalSetActivity reads the index, name and code back with
     * these same constants.
     */
    public static final String KEY_CCODE = "key_ccode";
    public static final String KEY_COUNTRY_NAME = "key_country_name";
    public static final String KEY_CCODE_TWO_LETTER = "key_two_letter_ccode";
    public static final String KEY_COUNTRY_INFO = "key.country.info";
    public static final String KEY_COUNTRY_INDEX = "key_country_index";
    private EditText mEditorSearch;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.ccode_list);
        initViews();
    }

    private void initViews(){
        mEditorSearch = (EditText)findViewById(R.id.editor_search);

        mEditorSearch.addTextChangedListener(new TextChangedListener());

        mListView = (ListView)this.findViewById(R.id.listView_CCode);
        // Loaded once per screen; searching never reloads it.
        mCCodeList = CCodeUtil.getCountryCodeList(1);
        mAdapter = new CCodeAdapter(mCCodeList);
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view,
                    int position, long id) {
                DeviceUtil.hideSoftInput(view.getWindowToken());
                // Looked up through mAdapter rather than mCCodeList because the position is
                // relative to the filtered list on screen, e.g. after typing "44" position 0 is
                // the first code starting with 44, not the first country overall.
                CountryCode ccode = (CountryCode)mAdapter.getItem(position);
                returnCCodeData(ccode);
                finish();
            }
        });
    }

    public void returnCCodeData(CountryCode ccode){
        Intent data = new Intent(this, RegisterActivity.class);
        // With a null entry the result is still RESULT_OK but carries no extras, so the caller
        // reads index 0 and null strings.
        if(ccode != null){
            data.putExtra(KEY_COUNTRY_INDEX, ccode.getIndex());
            data.putExtra(KEY_COUNTRY_NAME, ccode.getCountryName());
            data.putExtra(KEY_CCODE, ccode.getCountryCode());
            data.putExtra(KEY_CCODE_TWO_LETTER, ccode.getTwoLetterCountryCode());
        }
        setResult(RESULT_OK, data);
    }

    public void bindUiData(){
    }

    private class TextChangedListener implements TextWatcher{

        @Override
        public void afterTextChanged(Editable s) {            
            // Empty text falls through to the else branch, which shows the full list again.
            if(s.length() > 0){
                String input = s.toString();
                // The "+" is stripped only when it is the first character, before trimming, so
                // "+44" and "44" search alike but " +44" keeps its "+" and goes to the name
                // search.
                if(input.startsWith("+")){
                    input = input.substring(1);
                }
                input = input.trim();
                String regex = "\\d+";
                // Digits only: prefix match on the dialing code, e.g. "4" keeps both "44" and
                // "49".
                if(input.matches(regex)){
                    List<CountryCode> list = new ArrayList<CountryCode>();
                    for(CountryCode ccode : mCCodeList){
                        if(ccode.getCountryCode().startsWith(input)){
                            list.add(ccode);
                        }
                    }
                    mAdapter = new CCodeAdapter(list);
                    // The new adapter is set through a posted Runnable, so the list changes only
                    // after this callback returns.
                    mListView.post(new Runnable() {
                        public void run() {
                            mListView.setAdapter(mAdapter);
                        }
                    });
                }else{
                    // match the country name as typed or with its first letter capitalized
                    String tempInput = "";
                    String firstCapInput = "";
                    List<CountryCode> list = new ArrayList<CountryCode>();
                    for(CountryCode ccode : mCCodeList){
                        // Input longer than one character gets only its first letter uppercased
                        // ("th" becomes "Th"); a single character is fully uppercased ("t" becomes
                        // "T"). The startsWith tests are case-sensitive, so "TH" does not match
                        // "Thailand". If trimming left nothing, e.g. "+" alone, tempInput is empty
                        // and every name matches.
                        if(input.length()>1){
                            firstCapInput = input.substring(0, 1).toUpperCase()+input.substring(1, input.length());
                        }else{
                            tempInput = input.toUpperCase();
                        }
                        if(!TextUtils.isEmpty(firstCapInput)){
                            if(ccode.getCountryName().startsWith(input) || ccode.getCountryName().startsWith(firstCapInput)){
                                list.add(ccode);
                            }
                        }else{
                            if(ccode.getCountryName().startsWith(input) || ccode.getCountryName().startsWith(tempInput)){
                                list.add(ccode);
                            }
                        }
                    }
                    mAdapter = new CCodeAdapter(list);
                    mListView.post(new Runnable() {
                        public void run() {
                            mListView.setAdapter(mAdapter);
                        }
                    });
                }  
            }else{
                // Set directly, not posted like the filtered branches.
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
}
