/*
 * Asks the signed-in user to confirm a QR code login for the session id passed in the intent as
 * "randomSectionID". Confirm builds a nested JSON command of type HttpResultType.QRLOGIN, posts it
 * with OkGo to the root request URL and shows a progress dialog until the answer arrives. A reply
 * whose rsp type is "USR" and whose rlt type equals QRLOGIN_SUCCESS closes the screen with a done
 * toast. Any other reply, or a network error, shows an error toast, writes a log line and keeps
 * the screen open. Back and cancel only finish.
 */
package com.elvefen.faces.android.ui.qrcode;

import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.elvefen.faces.android.R;
import com.elvefen.faces.android.http.HttpApi;
import com.elvefen.faces.android.http.HttpResultType;
import com.elvefen.faces.android.system.Freepp;
import com.elvefen.faces.android.ui.base.BaseActivity;
import com.elvefen.faces.android.utility.FileLog;
import com.elvefen.faces.android.utility.ThemeUtils;
import com.elvefen.faces.android.utility.Util;
import com.google.gson.Gson;
import com.lzy.okgo.OkGo;
import com.lzy.okgo.callback.StringCallback;
import com.lzy.okgo.model.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Opened by the scan screen once the server has accepted a login QR code (QrPreLogin): the user
 * confirms that the other device (the one showing the code, named by randomSectionID) may sign in
 * to this account, and the QrLogin command tells the server so. Cancel leaves it signed out.
 */
public class QRcodeLoginActivity extends BaseActivity implements View.OnClickListener {

    private static final String TAG = QRcodeLoginActivity.class.getSimpleName();

    private String mRandomSectionID;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_qrcode_login);
        // When the extra is missing this is null, and JSONObject.put with a null value leaves the
        // sid key out of the command.
        mRandomSectionID = getIntent().getStringExtra("randomSectionID");
        // The title bar and the confirm button take the current theme colour.
        findViewById(R.id.rl_title_bar).setBackgroundColor(ThemeUtils.getColorByIndex());
        findViewById(R.id.btn_back).setOnClickListener(this);
        findViewById(R.id.btn_cancel_login).setOnClickListener(this);
        View confirm = findViewById(R.id.btn_confirm_login);
        confirm.setBackgroundColor(ThemeUtils.getColorByIndex());
        confirm.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_confirm_login:
                QrLogin(mRandomSectionID);
                break;
            case R.id.btn_back:
            case R.id.btn_cancel_login:
                finish();
                break;
            default:
                break;
        }
    }

    /** The same request as the scan screen's QrPreLogin, with the command QrLogin. */
    private void QrLogin(String randomSectionID) {
        // Three nested layers: cmd {type, value{dmid, sid, pid}} inside req {type "USR",
        // value{cid, tag, pid, cmd}} inside main {uid, tok, req}.
        try {
            JSONObject value = new JSONObject();
            value.put("dmid", "DEVICE_ID_PLACEHOLDER");
            value.put("sid", randomSectionID);
            value.put("pid", Util.getCurrentProfileId());
            JSONObject cmd = new JSONObject();
            cmd.put("type", HttpResultType.QRLOGIN);
            cmd.put("value", value);

            JSONObject req_value = new JSONObject();
            req_value.put("cid", Util.getClientID(Freepp.context));
            // A fresh tag is taken for each request built.
            req_value.put("tag", generateNextTag());
            req_value.put("pid", Util.getCurrentProfileId());
            req_value.put("cmd", cmd);
            JSONObject req = new JSONObject();
            req.put("type", "USR");
            req.put("value", req_value);

            JSONObject main = new JSONObject();
            // A missing user id or token in the config becomes an empty string, and the request is
            // still sent.
            main.put("uid", Freepp.getConfig().getString("key.user.id", ""));
            main.put("tok", Freepp.getConfig().getString("key.token", ""));
            main.put("req", req);
            QrLoginRequest(main.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void QrLoginRequest(String body) {
        // Shown before the post and hidden in both callbacks, on success and on error.
        showProDlg(getString(R.string.STRID_000_047));
        // tag(this) labels the request with this activity so that OkGo can cancel it by that tag.
        OkGo.<String>post(Freepp.convertUrlByForceUseHttp(HttpApi.ROOT_REQUEST)).tag(this).upJson(body).execute(new StringCallback() {
            @Override
            public void onSuccess(Response<String> response) {
                hideProDlg();
                // The QrLogin reply has the same shape as the QrPreLogin one, so that class parses
                // it. Every level of the chain is null-checked, so a missing field falls through
                // to the error toast.
                QrPreLoginResponse data = new Gson().fromJson(response.body(), QrPreLoginResponse.class);
                if (data != null && data.getRsp() != null && "USR".equals(data.getRsp().getType())
                        && data.getRsp().getValue() != null && data.getRsp().getValue().getRlt() != null
                        && HttpResultType.QRLOGIN_SUCCESS.equals(data.getRsp().getValue().getRlt().getType())) {
                    Toast.makeText(QRcodeLoginActivity.this, R.string.devices_qr_login_done, Toast.LENGTH_SHORT).show();
                    finish();
                } else {
                    Toast.makeText(QRcodeLoginActivity.this, R.string.STRID_999_101, Toast.LENGTH_SHORT).show();
                    // The raw body is logged so the failed reply can be inspected.
                    FileLog.log(TAG, "QrLogin failed: " + response.body());
                }
            }

            @Override
            public void onError(Response<String> response) {
                hideProDlg();
                Toast.makeText(QRcodeLoginActivity.this, R.string.STRID_999_101, Toast.LENGTH_SHORT).show();
                FileLog.log(TAG, "QrLogin failed: " + response.getException());
            }
        });
    }
}
