/*
 * Collects an email address, checks it locally and submits it with Freepp.http_kit.update_email.
 * The reply comes back later through HttpCallbackManager: the activity registers in onCreate,
 * unregisters in onDestroy, and callBackUIListener routes one response type to setEmailRes. A
 * result of 0 saves the email through AccountManager and shows a finish dialog; any other code
 * shows a message with the numeric code appended. The launching Intent's action decides whether
 * Back is intercepted and whether leaving the screen opens VcardSetActivity.
 */
package com.quarovex.freeppmobile.android.ui.reg;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.quarovex.freeppmobile.android.R;
import com.quarovex.freeppmobile.android.http.HttpCallbackManager;
import com.quarovex.freeppmobile.android.http.HttpUICallbackListener;
import com.quarovex.freeppmobile.android.http.ReqResponse;
import com.quarovex.freeppmobile.android.manager.impl.AccountManager;
import com.quarovex.freeppmobile.android.system.Freepp;
import com.quarovex.freeppmobile.android.system.NotifiProcess;
import com.quarovex.freeppmobile.android.ui.MainActivity;
import com.quarovex.freeppmobile.android.utility.AnalyticsUtil;
import com.quarovex.freeppmobile.android.utility.DeviceUtil;
import com.quarovex.freeppmobile.android.utility.Print;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class EmailSetActivity extends Activity implements View.OnClickListener, TextWatcher, HttpUICallbackListener{

    public static final String TAG = EmailSetActivity.class.getSimpleName();
    private TextView mTxtPrompting;
    private TextView mTxtIncrease;
    private Button mBtnOK;
    private EditText mEditorEmail;
    private ProgressDialog mProDlg;
    public static final String ACTION_SET_EMAIL = "action.set.email";
    /**
     * Defaults to ACTION_SET_EMAIL, but initViews replaces it with the launching Intent's action.
     */
    private String mActionFlag = ACTION_SET_EMAIL;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.email_set);
        // Registered before the views exist; replies reach the activity only through
        // callBackUIListener.
        HttpCallbackManager.getInstance().registUIListener(this);
        initViews();
    }

    @Override
    protected void onResume() {
        super.onResume();
        AnalyticsUtil.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        AnalyticsUtil.onPause(this);
    }

    @Override
    protected void onDestroy() {
        // Unregistered before super so no reply is delivered to a destroyed activity.
        HttpCallbackManager.getInstance().unReisterUIListener(this);
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // With any other action the press is swallowed, because super.onBackPressed is never
        // called.
        if(mActionFlag.equals(ACTION_SET_EMAIL)){
            String hint = getString(R.string.STR_SKIP_SECURITY_SETTINGS_TIP);
            showSkipDlg(hint);
        }
    }

    public void initViews(){
        mTxtPrompting  = (TextView)findViewById(R.id.txt_prompting);
        mTxtIncrease = (TextView)findViewById(R.id.txt_increase);
        mEditorEmail = (EditText)findViewById(R.id.editor_email);
        mEditorEmail.requestFocus();
        mBtnOK = (Button)findViewById(R.id.btn_OK);
        mBtnOK.setOnClickListener(this);
        ImageButton btnSkip = (ImageButton)findViewById(R.id.btn_skip);
        btnSkip.setOnClickListener(this);
        mEditorEmail.addTextChangedListener(this);
        mEditorEmail.setOnKeyListener(new View.OnKeyListener(){

            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {            
                // Enter is consumed on both key down and key up, so it never reaches the field;
                // the keyboard is hidden only on key up.
                if(keyCode == KeyEvent.KEYCODE_ENTER){
                    if(event.getAction() == KeyEvent.ACTION_UP){
                        DeviceUtil.hideSoftInput(v.getWindowToken());
                    }
                    return true;
                }
                return false;
            }

        });

        // Runs after the watcher was added, so afterTextChanged fires and OK starts disabled.
        mEditorEmail.setText("");

        Intent i = this.getIntent();
        this.mActionFlag = i.getAction();
    }



    @Override
    public void onClick(View v) {
        switch(v.getId()){
        case R.id.btn_OK:{
            AnalyticsUtil.onEvent(this, "UI_EMAIL_SET");
            // On valid input the old message is cleared, a non-cancelable progress dialog is shown
            // and the request is sent. Only setEmailSucc or httpFailed removes the dialog.
            if(checkInput()){
                prompt("");
                showProDlg(getString(R.string.STR_CALL_PROGRESS_TEXT));
                DeviceUtil.hideSoftInput(v.getWindowToken());
                setEmail();
            }
            break;
        }
        case R.id.btn_skip:{
            String hint = getString(R.string.STR_SKIP_SECURITY_SETTINGS_TIP);
            showSkipDlg(hint);
            break;
        }
        default:
            break;
        }
    }

    public boolean checkInput(){
        boolean isLegal = false;
        String alert = "";
        String email = mEditorEmail.getText().toString().trim();
        if(TextUtils.isEmpty(email)){
            alert = getString(R.string.STR_EMAIL_CAN_NOT_BE_EMPTY);
            mEditorEmail.requestFocus();
        }else{
            String regex = "[A-Z0-9a-z._%+-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,}";
            Pattern p = Pattern.compile(regex);
            Matcher m = p.matcher(email);
            if(!m.matches()){
                alert = getString(R.string.STR_EMAIL_FORMAT_INCRRECT);
            }
        }
        // An empty alert means neither check failed.
        if(!TextUtils.isEmpty(alert)){
            prompt(alert);
        }else{
            isLegal = true;
        }
        return isLegal;
    }

    /**
     * Both prompt variants hide mTxtIncrease before showing the text; prompt("") clears the
     * message line.
     */
    public void prompt(int txtId){
        mTxtIncrease.setVisibility(View.GONE);
        mTxtPrompting.setText(txtId);
    }

    public void prompt(String txt ){
        mTxtIncrease.setVisibility(View.GONE);
        mTxtPrompting.setText(txt);
    }

    public void setEmail(){
        // Read again from the field and trimmed the same way as in checkInput; setEmailSucc also
        // reads the field instead of keeping this value.
        String email = mEditorEmail.getText().toString().trim();
        Print.i(TAG, "---setEmail:"+email);
        Freepp.http_kit.update_email(email);
    }

    public void setEmailRes(ReqResponse res){
        if(res != null){
            int resultCode = res.getResultCode();
            switch (resultCode) {
            // Result 0 is success; every other code goes to httpFailed.
            case 0:{
                setEmailSucc();
                break;
            }
            default:
                httpFailed(resultCode);
                break;
            }
        }
    }

    public void setEmailSucc(){
        hideProDialog();
        String email = mEditorEmail.getText().toString().trim();
        AccountManager.getInstance().changeLocalUserEmail(email);
        String alert = getString(R.string.STR_EMAIL_HAS_BEEN_SENT_TO);
        alert = alert+email;
        showFinishDlg(alert);
    }

    public void httpFailed( int resultCode ){
        String alert = "";
        switch (resultCode) {
        // Known codes get their own message and all others a generic retry message; the code is
        // appended either way, e.g. 1033 gives the format message followed by "(1033)".
        case 1000:{
            alert = getString(R.string.STR_SYSTEM_BUSY_TIP);
            break;
        }
        case 1019:{
            alert = getString(R.string.STR_NUMBER_HAS_BEEN_DISABILE);
            break;
        }
        case 1033:{
            alert = getString(R.string.STR_EMAIL_FORMAT_INCRRECT);
            break;
        }
        default:{
            alert = getString(R.string.STR_CONNECT_FAILED_PLEASE_TRY_AGAIN);
            break;
        }
        }
        alert = alert +"("+resultCode+")";
        prompt(alert);
        // Dismissed after the message is shown, so the user sees the error as the dialog closes.
        hideProDialog();
    }

    @Override
    public void callBackUIListener(ReqResponse reqResponse) {
        if(reqResponse != null){
            switch(reqResponse.getType()){
                // Other response types are ignored here.
                case 10022:{
                    setEmailRes(reqResponse);
                    break;
                }
            }
        }
    }

    public void openMainPage( ){
        NotifiProcess.prepareDaemon();
        Intent intent = new Intent(this, MainActivity.class);
        startActivity(intent);
    }

    public void openVcardPage(){
        Intent intent =new Intent(this, VcardSetActivity.class);
        startActivity(intent);
    }

    public void showProDlg(String message){
        // A new dialog is made on each call; mProDlg keeps only the latest one for hideProDialog.
        mProDlg = new ProgressDialog(this);
        mProDlg.setMessage(message);
        mProDlg.setCancelable(false);
        mProDlg.setCanceledOnTouchOutside(false);
        mProDlg.show();
    }

    public void hideProDialog(){
        if(mProDlg != null){
            mProDlg.cancel();
        }
    }

    public void showFinishDlg(String msg){
        new AlertDialog.Builder(this)
        .setTitle(R.string.STR_WELCOME_TO_UES_FREEPP)
        .setMessage(msg)
        .setPositiveButton(R.string.STR_JOIN, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Only ACTION_SET_EMAIL opens VcardSetActivity; with other actions the screen just
                // closes.
                if(mActionFlag.equals(ACTION_SET_EMAIL)){
                    openVcardPage();
                }
                dialog.dismiss();
                finish();
            }
        }).create().show();
    }

    public void showSkipDlg(String msg){
        new AlertDialog.Builder(this)
        .setTitle(R.string.STR_DIALOG_NOTE)
        .setMessage(msg)
        .setPositiveButton(R.string.STR_VALIDATE_OK, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                AnalyticsUtil.onEvent(EmailSetActivity.this, "UI_EMAIL_SKIP");
                // Same flow as the finish dialog, so skipping and success lead to the same next
                // screen.
                if(mActionFlag.equals(ACTION_SET_EMAIL)){
                    openVcardPage();
                }
                dialog.dismiss();
                finish();
            }
        }).setNegativeButton(R.string.STR_VALIDATE_CANCEL, null).create().show();
    }

    @Override
    public void afterTextChanged(Editable s) {
        // The untrimmed text enables OK, so whitespace alone enables it and checkInput then
        // rejects it as empty.
        if(TextUtils.isEmpty(s.toString())){
            mBtnOK.setEnabled(false);
        }else{
            mBtnOK.setEnabled(true);
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count,
            int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

}
