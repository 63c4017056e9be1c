/*
 * Lets the user pick a local country through CCodeActivity and saves the choice. onCreate loads
 * the country list (cleared in onDestroy) and initData prefills the saved country when the action
 * is ACTION_LOCAL_RESET. onActivityResult stores the picked entry, and bindUiData refreshes the
 * field and button on each onResume, which Android runs after the result arrives. Continue saves
 * on a background executor, then on the UI thread opens LocalWelcomeActivity and finishes.
 */
package com.quarovex.freeppmobile.android.ui.reg;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.quarovex.freeppmobile.android.R;
import com.quarovex.freeppmobile.android.entity.CountryCode;
import com.quarovex.freeppmobile.android.manager.impl.AccountManager;
import com.quarovex.freeppmobile.android.system.Freepp;
import com.quarovex.freeppmobile.android.utility.CCodeUtil;
import com.quarovex.freeppmobile.android.utility.ExecutorUtil;

public class LocalSetActivity extends Activity implements View.OnClickListener{

    public static final String TAG = LocalSetActivity.class.getSimpleName();
    private EditText mEditorCCode;
    private Button mBtnContinue;
    private ProgressDialog mProDlg;
    /**
     * An empty name means no country chosen yet; bindUiData enables Continue only once it is set.
     */
    private String mCName = "";
    private String mCCode = "";
    /**
     * 0 is read as "no saved country" in initData.
     */
    private int mCIndex = 0;
    public static final String ACTION_LOCAL_SET = "aciton_local_set";
    public static final String ACTION_LOCAL_RESET = "aciton_local_reset";
    public static final int REQ_CODE_SELECT_CCODE = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.ccode_local_set);
        // Loaded before initData, which looks entries up with CCodeUtil.getCCode.
        CCodeUtil.getCountryCodeList(1);
        initViews();
        initData();
    }

    @Override
    protected void onResume() {
        // Runs on every return to the screen, including after the picker finishes, so a new choice
        // shows up at once.
        bindUiData();
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        CCodeUtil.clearData();
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Back never leaves this screen; it only shows a note.
        showCheckDlg(getString(R.string.STR_COUNTRY_CODESET_UNCOMPETED_PLEASE_CONTINUE));
    }

    @Override
    public void onClick(View v) {
        switch(v.getId()){
        case R.id.editor_ccode_local:{
            openCCodePage();
            break;
        }
        case R.id.btn_continue:{
            showProDlg(getString(R.string.STR_CALL_PROGRESS_TEXT));
            // saveLocal runs off the UI thread while the progress dialog blocks input; the screen
            // change is posted back with runOnUiThread.
            ExecutorUtil.getLocalExecurot().execute(new Runnable(){
                @Override
                public void run() {
                    saveLocal();
                    runOnUiThread(new Runnable(){
                        public void run() {
                            openNextPage();
                            hideProDlg();
                            finish();
                        }
                    });
                }
            });
            break;
        }
        default:
            break;
        }
    }

    public void initViews(){
        TextView txtTips = (TextView)this.findViewById(R.id.txt_tips);
        StringBuilder sb = new StringBuilder();
        // Wraps the activated word in a colored font tag, puts it into the tip string's
        // placeholder and renders the result with Html.fromHtml.
        sb.append("<font color='#7ba800'>").append(getString(R.string.STR_ACTIVATED)).append("</font>");
        String tip = getString(R.string.STR_ZHDX_THAILAND_TRAVEL_EDITION, sb.toString());
        txtTips.setText(Html.fromHtml(tip));

        mEditorCCode = (EditText)this.findViewById(R.id.editor_ccode_local);
        // With no input type the field brings up no keyboard and acts as a button that opens the
        // picker through onClick.
        mEditorCCode.setInputType(EditorInfo.TYPE_NULL);

        mBtnContinue = (Button)this.findViewById(R.id.btn_continue);
        mEditorCCode.setOnClickListener(this);
        mBtnContinue.setOnClickListener(this);
    }

    public void initData(){
        Intent i = this.getIntent();
        String action = i.getAction();
        if(action.equals(ACTION_LOCAL_RESET)){
            mCIndex =  Freepp.getConfig().getInt("key.local.country.index", 0);
            // With no saved index the fields stay empty, so Continue stays disabled until a
            // country is picked.
            if(mCIndex != 0){
                CountryCode cc = CCodeUtil.getCCode(mCIndex);
                mCName = cc.getCountryName();
                mCCode = cc.getCountryCode();
            }
        }
    }

    public void bindUiData(){
        if(TextUtils.isEmpty(mCName)){
            mBtnContinue.setEnabled(false);
        }else{
            mBtnContinue.setEnabled(true);
            // Code "66" and name "Thailand" show as "(+66)Thailand".
            String c = "(+"+mCCode+")"+mCName;
            mEditorCCode.setText(c);
        }
    }

    public void setCountryData(Intent data){
        if(data != null){
            // Missing extras give index 0 and null strings; a null name leaves Continue disabled,
            // since TextUtils.isEmpty treats null as empty.
            mCIndex = data.getIntExtra(CCodeActivity.KEY_COUNTRY_INDEX, 0);
            mCName = data.getStringExtra(CCodeActivity.KEY_COUNTRY_NAME);
            mCCode = data.getStringExtra(CCodeActivity.KEY_CCODE);
        }
    }

    public void saveLocal(){
        // Same key that initData reads, so a later reset starts from this choice.
        Freepp.getConfig().put("key.local.country.index", mCIndex);
        AccountManager.getInstance().changeLocalCountryCode(mCCode);
    }

    public void saveRegStep(){
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A canceled pick keeps the previous selection.
        if(resultCode != RESULT_CANCELED){
            switch(requestCode){
            case REQ_CODE_SELECT_CCODE:{
                setCountryData(data);
                break;
            }

            default:
                break;
            }
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    public void showProDlg(String msg){
        mProDlg = new ProgressDialog(this);
        mProDlg.setMessage(msg);
        mProDlg.setCancelable(false);
        mProDlg.setCanceledOnTouchOutside(false);
        mProDlg.show();
    }

    public void hideProDlg(){
        if(mProDlg != null){
            mProDlg.dismiss();
        }
    }

    public void showCheckDlg(String msg){
        new AlertDialog.Builder(this)
        .setTitle(R.string.STR_DIALOG_NOTE)
        .setMessage(msg)
        .setNegativeButton(R.string.STR_VALIDATE_OK, null).create().show();
    }

    public void openNextPage(){
        openLocalWelcomePage();
    }

    public void openCCodePage(){
        Intent i = new Intent(this, CCodeActivity.class);
        startActivityForResult(i, REQ_CODE_SELECT_CCODE);
    }

    private void openLocalWelcomePage(){
        Intent i = new Intent(this, LocalWelcomeActivity.class);
        startActivity(i);
    }

}
