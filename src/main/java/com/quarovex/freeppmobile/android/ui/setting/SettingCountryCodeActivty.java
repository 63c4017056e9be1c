/*
 * Lets the user change the saved local country code. Tapping the row opens CCodeActivity for a
 * result, and the returned extras are shown in a confirmation dialog. On confirmation, the new
 * index is written to config and AccountManager is given the new code on a background executor.
 * The handler field gets the worker's completion message on the main thread, rebinds the views,
 * dismisses the progress dialog and finishes the activity. The views show the in-memory selection
 * fields when they are set and otherwise fall back to the country stored under
 * key.local.country.index, which bindUiData reads again on every onResume.
 */
package com.quarovex.freeppmobile.android.ui.setting;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quarovex.freeppmobile.android.R;
import com.quarovex.freeppmobile.android.entity.CountryCode;
import com.quarovex.freeppmobile.android.manager.impl.AccountManager;
import com.quarovex.freeppmobile.android.system.Freepp;
import com.quarovex.freeppmobile.android.ui.BaseActivity;
import com.quarovex.freeppmobile.android.ui.calllog.CallLogDialpadActivity;
import com.quarovex.freeppmobile.android.ui.reg.CCodeActivity;
import com.quarovex.freeppmobile.android.utility.CCodeUtil;
import com.quarovex.freeppmobile.android.utility.ExecutorUtil;

public class SettingCountryCodeActivty extends BaseActivity {

    private TextView changeCountryCode;
    private TextView countryCode;
    private RelativeLayout countryCodeRelativeLayout;
    private ImageView countryFlag;
    /**
     * Used both to launch CCodeActivity and to route its result in onActivityResult; the two must
     * match or the result is ignored.
     */
    public static final int REQ_CODE_SELECT_CCODE = 1;
    /**
     * Set only in the dialog's OK handler, where it receives the combined "(+code)name" label
     * rather than the bare name.
     */
    private String mCountryName;
    /**
     * Dialing code of the confirmed selection; when empty, bindUiData shows the saved country's
     * code instead.
     */
    private String mCode;
    /**
     * Read by bindUiData as the name line; while empty, the saved country's label is shown.
     */
    private String mCoutryCodeName;
    /**
     * Two-letter code used only to look up the flag bitmap in bindUiData.
     */
    private String mCountryShot;
    /**
     * Index into CCodeUtil's table, written to key.local.country.index by saveUiData; 0 until a
     * selection is confirmed.
     */
    private int mCodeIndx;
    /**
     * Replaced by each showProDlg call, so hideProDialog dismisses only the most recent dialog.
     */
    private ProgressDialog mProDlg;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.setting_counrty_code);
        initViews();
        viewListener();
    }
    
    public void initViews() {
        countryCodeRelativeLayout = (RelativeLayout) findViewById(R.id.change_country_code);
        changeCountryCode = (TextView) findViewById(R.id.country_code);
        countryCode = (TextView) findViewById(R.id.code);
        countryFlag = (ImageView) findViewById(R.id.country_flag);
    }
    
    /**
     * Declares locals with the same names as the fields, so the fields stay unchanged until the
     * user confirms in showSkipDlg. For example, code "1" and name "Foo" give the label "(+1)Foo".
     * The index defaults to 0 when the extra is absent.
     */
    public void initData(Intent data) {
        String mCountryName = data.getStringExtra("key_country_name");
        String mCode = data.getStringExtra("key_ccode");
        String mCountryShot = data.getStringExtra("key_two_letter_ccode");
        String mCoutryCodeName = "(+"+mCode+")"+mCountryName;
        int mCodeIndx = data.getIntExtra("key_country_index",0);
        showSkipDlg(mCode,mCountryShot,mCoutryCodeName,mCodeIndx);
    }

    public void viewListener() {
        countryCodeRelativeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(Freepp.context, CCodeActivity.class);
                // The picked country comes back through onActivityResult with this request code.
                startActivityForResult(intent, REQ_CODE_SELECT_CCODE);
            }
        });
    }
    
    public void showProDlg(String msg) {
        mProDlg = new ProgressDialog(SettingCountryCodeActivty.this);
        mProDlg.setMessage(msg);
        // Not cancelable, so the user cannot dismiss it while the background update runs; only the
        // handler's completion path hides it.
        mProDlg.setCancelable(false);
        mProDlg.setCanceledOnTouchOutside(false);
        mProDlg.show();
    }
    
    public void hideProDialog() {
        if (mProDlg != null) {
            mProDlg.dismiss();
        }
    }
    
    public void showSkipDlg(final String cc,
            final String countryLetter,
            final String coutryName,
            final int codeIndx) {
        // currently saved local country, used to skip saving when the same one is chosen
        CountryCode coutryCode  =  CCodeUtil.getCCode(Freepp.getConfig().getInt("key.local.country.index", 0));
        // Built in the same "(+code)name" format as initData, so picking the saved country again
        // yields an equal string.
        final String coutry = "(+"+coutryCode.getCountryCode()+")"+ coutryCode.getCountryName();
        new AlertDialog.Builder(this)
                .setTitle(R.string.STR_DIALOG_NOTE)
                .setMessage(getString(R.string.STR_SELECTED_COUNTRY_CODE_IS)+coutryName)
                .setPositiveButton(R.string.STR_VALIDATE_OK,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // Equal labels mean the saved country was picked again; the dialog
                                // then closes without writing config or calling the account
                                // manager.
                                if (!coutryName.equals(coutry)) {
                                    mCountryName = coutryName;
                                    mCode = cc;
                                    mCountryShot = countryLetter;
                                    mCodeIndx = codeIndx;
                                    saveUiData();
                                }
                            }
                        })
                .setNegativeButton(R.string.STR_VALIDATE_CANCEL,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        }).show();
    }

    @Override
    protected void onResume() {
        super.onResume();
        bindUiData();
    }

    /**
     * Reads the saved country from config on each call, then prefers the in-memory selection for
     * the flag, the code line and the name line, each on its own.
     */
    public void bindUiData() {
        CountryCode coutryCode  =  CCodeUtil.getCCode(Freepp.getConfig().getInt("key.local.country.index", 0));
        Bitmap bm = CCodeUtil.getFlag(coutryCode.getTwoLetterCountryCode());
        Bitmap bm2 = CCodeUtil.getFlag(mCountryShot);

        // Falls back to the saved country's flag when no flag bitmap is found for mCountryShot, as
        // happens before any selection.
        if (bm2 != null) {
            countryFlag.setImageBitmap(bm2);
        } else {
            countryFlag.setImageBitmap(bm);
        }
        // For example, mCode "1" shows "+1"; while mCode is empty, the saved country's code is
        // shown.
        if (TextUtils.isEmpty(mCode)) {
            changeCountryCode.setText("+" + coutryCode.getCountryCode());
        } else {
            changeCountryCode.setText("+" + mCode);
        }
        if (TextUtils.isEmpty(mCoutryCodeName)) {
            countryCode.setText("" + "(+"+coutryCode.getCountryCode()+")" + "" + coutryCode.getCountryName());
        } else {
            countryCode.setText(mCoutryCodeName);
        }
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A null result, such as when the picker is left without choosing, skips both the picker
        // handling and the super call.
        if(data != null) {
            switch (requestCode) {
                case REQ_CODE_SELECT_CCODE:
                    initData(data);
                    break;
                default:
                    break;
            }
            super.onActivityResult(requestCode, resultCode, data);
        }
    }
    
    /**
     * The index is written to config synchronously, before the background work, so the bindUiData
     * call made on completion already reads the new country.
     */
    public void saveUiData(){
        showProDlg(getString(R.string.STR_CALL_PROGRESS_TEXT));
        // Clears the dial pad's current country code before the new index is stored.
        CallLogDialpadActivity.clearCurCCode();
        Freepp.getConfig().put("key.local.country.index", mCodeIndx);
        
        ExecutorUtil.getLocalExecurot().execute(new Runnable() {
            @Override
            public void run() {
                // Runs the account manager update off the main thread; the empty message (what 0)
                // only signals completion, and the handler does not check its value.
                AccountManager.getInstance().changeLocalCountryCode(mCode);
                handler.sendEmptyMessage(0);
            }
        });
    }
    
    /**
     * Created during activity construction, so its messages run on the main looper, where touching
     * views is allowed.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Skips the view updates and finish when the activity is already closing.
            if (isFinishing()) {
                return;
            }
            bindUiData();
            hideProDialog();
            // Closes the screen once the save completes; the previous screen shows the new country
            // on its own resume.
            finish();
        };
    };
}
