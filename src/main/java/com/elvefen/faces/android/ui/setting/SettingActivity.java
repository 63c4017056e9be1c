/*
 * Builds the settings screen: a list whose tapped row position chooses another screen, an in-app
 * version check or the sync-service toggle. The version check builds a nested request object,
 * serializes it with Gson, posts it through OkGo and parses the JSON reply. It then compares the
 * reply's latest version with a fixed local version string and shows either an update dialog or a
 * toast. A progress dialog is shown before the request and hidden on success, error or pause. The
 * alertDialog field stops a second update dialog from opening while one is visible. The screen
 * subscribes to an update event key in onCreate and unsubscribes in onDestroy.
 */
package com.elvefen.faces.android.ui.setting;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.alibaba.sdk.android.feedback.impl.FeedbackAPI;
import com.elvefen.faces.android.R;
import com.elvefen.faces.android.bean.CheckUpdate.RequestCheckUpdate;
import com.elvefen.faces.android.bean.CheckUpdate.ResponseCheckUpdate;
import com.elvefen.faces.android.http.HttpApi;
import com.elvefen.faces.android.manager.impl.UiEventCenter;
import com.elvefen.faces.android.service.SyncUpSettingsService;
import com.elvefen.faces.android.service.URLFilterService;
import com.elvefen.faces.android.service.UrlFilterAccessibilityService;
import com.elvefen.faces.android.system.Freepp;
import com.elvefen.faces.android.ui.NIMDBTestActivity;
import com.elvefen.faces.android.ui.base.BaseActivity;
import com.elvefen.faces.android.ui.dialog.DialogFactory;
import com.elvefen.faces.android.ui.me.CallSettingActivity;
import com.elvefen.faces.android.ui.me.GetPermissionActivity;
import com.elvefen.faces.android.ui.me.MeMsgSettingActivity;
import com.elvefen.faces.android.ui.me.MeThemeColorActivity;
import com.elvefen.faces.android.utility.FileLog;
import com.elvefen.faces.android.utility.PrefUtility;
import com.elvefen.faces.android.utility.SystemIntent;
import com.elvefen.faces.android.utility.ThemeUtils;
import com.elvefen.faces.android.utility.Util;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.gson.Gson;
import com.lzy.okgo.OkGo;
import com.lzy.okgo.callback.StringCallback;
import com.lzy.okgo.model.Response;

import java.util.ArrayList;
import java.util.List;

public class SettingActivity extends BaseActivity implements Handler.Callback, View.OnClickListener {

    private Context mContext;
    private SettingAdapter mAdapters;
    private ListView listView;
    /**
     * Non-null only while the update dialog is on screen; dialog() returns early when it is set,
     * and both dialog buttons set it back to null.
     */
    private AlertDialog alertDialog;
    private static final String TAG = SettingActivity.class.getSimpleName();
    /**
     * The number of rows getList builds, so positions 0 to 10 are the rows the list shows.
     */
    private static final int LENGTH_OF_LIST_FOR_RELEASE = 11;
    private static final int LENGTH_OF_LIST_FOR_DEBUG = 15;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.setting_main);
        mContext = this;
        RelativeLayout title = (RelativeLayout) findViewById(R.id.title_bar);
        title.setBackgroundColor(ThemeUtils.getColorByIndex());
        ((LinearLayout) findViewById(R.id.ll_back)).setOnClickListener(this);
        listView = (ListView) findViewById(R.id.setting_listview);

        // Every entry is an empty string, so here the list only fixes how many rows the adapter
        // has.
        List<String> str = getList();
        mAdapters = new SettingAdapter(str, this);
        listView.setAdapter(mAdapters);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent();
                // Each case is a row position. Positions with no case, such as 0 and 8, do nothing
                // when tapped.
                switch (position) {
                    case 1:
                        intent.setClass(Freepp.context, AccountInfoActivity.class);
                        startActivity(intent);
                        break;
                    case 2:
                        intent.setClass(Freepp.context, MeMsgSettingActivity.class);
                        startActivity(intent);
                        break;
                    case 3:
                        intent.setClass(Freepp.context, CallSettingActivity.class);
                        startActivity(intent);
                        break;
                    case 4:
                        intent.setClass(Freepp.context, MeThemeColorActivity.class);
                        startActivity(intent);
                        break;
                    case 5:
                        // The progress dialog stays up until the request callback or onPause hides
                        // it.
                        showProDlg(getString(R.string.STRID_000_043));
                        RequestUpdateVersion();
                        break;
                    case 6:
                        intent.setClass(Freepp.context, AboutActivity.class);
                        startActivity(intent);
                        break;
                    case 7:
                        FeedbackAPI.openFeedbackActivity();
                        break;
                    case 9:
                        intent.setClass(Freepp.context, AudioModeActivity.class);
                        startActivity(intent);
                        break;
                    case 10:
                        intent.setClass(Freepp.context, SettingClearAccountActivity.class);
                        startActivity(intent);
                        break;
                    case 11:
                        // Toggles syncing. When the stored flag is on, it stops the sync service
                        // and the URL filter service for this API level (the accessibility one
                        // from M on), then clears the flag. When the flag is off it only opens the
                        // permission screen and does not set the flag here.
                        boolean state = PrefUtility.getSyncUpSettingsState(mContext);
                        if (state) {
                            Intent intent2 = new Intent(mContext, SyncUpSettingsService.class);
                            mContext.stopService(intent2);
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                Intent intent3 = new Intent(mContext, UrlFilterAccessibilityService.class);
                                mContext.stopService(intent3);
                            } else {
                                Intent intent4 = new Intent(mContext, URLFilterService.class);
                                mContext.stopService(intent4);
                            }
                            PrefUtility.setSyncUpSettingsState(mContext, false);
                        } else {
                            Intent intent5 = new Intent(SettingActivity.this, GetPermissionActivity.class);
                            startActivity(intent5);
                        }
                        // Redraws the rows at once so the toggled row reflects the new state.
                        mAdapters.notifyDataSetChanged();
                        break;
                    case 12:
                        intent.setClass(SettingActivity.this, ShowContentsActivity.class);
                        // The show_type extra is the only difference between rows 12 and 13: 0 and
                        // 1 ask ShowContentsActivity for different content.
                        intent.putExtra("show_type", 0);
                        startActivity(intent);
                        break;
                    case 13:
                        intent.setClass(SettingActivity.this, ShowContentsActivity.class);
                        intent.putExtra("show_type", 1);
                        startActivity(intent);
                        break;
                    case 14:
                        Intent intent6 = new Intent(SettingActivity.this, NIMDBTestActivity.class);
                        startActivity(intent6);
                        break;
                }
            }
        });

        // Must stay paired with the unSubscribe in onDestroy under the same key, so the destroyed
        // activity stays off the event center.
        UiEventCenter.subscribe("CHECK_APP_UPDATE_CENTER", this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        UiEventCenter.unSubscribe("CHECK_APP_UPDATE_CENTER", this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Redraws the list each time the screen comes back to the front, for example after
        // returning from the permission screen opened by row 11.
        mAdapters.notifyDataSetChanged();
    }

    private void sendInviteSMS(int smsId) {
        SystemIntent.sendSms(this, "", getString(smsId));
    }

    private void sendInviteMail(int URLTextId, int subjectId) {
        SystemIntent.sendEmail(this, getString(subjectId), getString(URLTextId));
    }

    /**
     * Returns a new list of LENGTH_OF_LIST_FOR_RELEASE empty strings on each call.
     */
    public List<String> getList() {
        List<String> list = new ArrayList<String>();
        for (int i = 0; i < LENGTH_OF_LIST_FOR_RELEASE; i++) {
            list.add("");
        }
        return list;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Hides the progress dialog when the screen is left, so it does not stay up while the
        // check is still in flight.
        hideProDlg();
    }

    @Override
    public boolean handleMessage(Message msg) {
        // Ignores messages once the activity is finishing. Every path returns false, so no message
        // is reported as handled.
        if (isFinishing()) {
            return false;
        }
        switch (msg.what) {
            default:
                break;
        }
        return false;
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.ll_back) {
            onBackPressed();
        }
    }

    /**
     * Builds the nested check-update request. The top level holds token, user id and req. req has
     * type "USR" and a value with client id, cmd and tag. cmd has type "CheckUpdate" and a value
     * with os "Android". The beans are linked by reference before serializing, so setting a child
     * after attaching it still reaches the JSON. A missing token or user id is sent as an empty
     * string.
     */
    private void RequestUpdateVersion() {
        RequestCheckUpdate requestCheckUpdate = new RequestCheckUpdate();
        RequestCheckUpdate.ReqBean reqBean = new RequestCheckUpdate.ReqBean();
        RequestCheckUpdate.ReqBean.ValueBeanX valueBeanX = new RequestCheckUpdate.ReqBean.ValueBeanX();
        RequestCheckUpdate.ReqBean.ValueBeanX.CmdBean cmdBean = new RequestCheckUpdate.ReqBean.ValueBeanX.CmdBean();
        RequestCheckUpdate.ReqBean.ValueBeanX.CmdBean.ValueBean valueBean = new RequestCheckUpdate.ReqBean.ValueBeanX.CmdBean.ValueBean();

        String token = Freepp.getConfig().getString("key.token", "");
        requestCheckUpdate.setTok(token);
        requestCheckUpdate.setReq(reqBean);
        String userId = Freepp.getConfig().getString("key.user.id", "");
        requestCheckUpdate.setUid(userId);

        reqBean.setType("USR");
        reqBean.setValue(valueBeanX);
        String cid = Util.getClientID(Freepp.context);
        valueBeanX.setCid(cid);
        valueBeanX.setCmd(cmdBean);
        valueBeanX.setTag(generateNextTag());


        cmdBean.setType("CheckUpdate");
        cmdBean.setValue(valueBean);
        valueBean.setOs("Android");
        String requestJson = new Gson().toJson(requestCheckUpdate);

        requestUpdateVersion(requestJson);
    }

    private void requestUpdateVersion(String jsonString) {
        // tag(this) ties the request to this activity in OkGo, so it can be cancelled by tag. The
        // JSON string is sent as the request body.
        OkGo.<String>post(Freepp.convertUrlByForceUseHttp(HttpApi.ROOT_REQUEST)).tag(this).upJson(jsonString).execute(new StringCallback() {
            @Override
            public void onSuccess(Response<String> response) {
                hideProDlg();
                // A body containing this text is treated as a failure before any JSON parsing is
                // tried.
                if (response.body().contains("The request content was malformed")) {
                    Toast.makeText(SettingActivity.this, R.string.STRID_999_101, Toast.LENGTH_SHORT).show();
                    FileLog.log(TAG, "CheckUpdate异常:  " + response.getException());
                } else {
                    Gson gson = new Gson();
                    ResponseCheckUpdate responseCheckUpdate = gson.fromJson(response.body(), ResponseCheckUpdate.class);
                    // Each nesting level of the reply is null-checked in turn. When a check fails,
                    // the user gets the same error toast, and the log suffix number (2, 3 or 4)
                    // records which check failed.
                    ResponseCheckUpdate.RspBean rsp = responseCheckUpdate == null ? null : responseCheckUpdate.getRsp();
                    if (rsp != null && "USR".equals(rsp.getType())) {
                        if (rsp.getValue() != null && rsp.getValue().getRlt() != null
                                && rsp.getValue().getRlt().getValue() != null) {
                            if (!TextUtils.isEmpty(rsp.getValue().getRlt().getValue().getLatestVer())) {
                                String minVersionName = rsp.getValue().getRlt().getValue().getMinVer();
                                String latestVersionName = rsp.getValue().getRlt().getValue().getLatestVer();
                                long currentVersion = getVersionNumber("4.7.14.703");
                                long latestVersion = getVersionNumber(latestVersionName);
                                // A greater server value opens the update dialog; an equal or
                                // smaller one shows the up-to-date toast.
                                if (currentVersion < latestVersion) {
                                    dialog();
                                } else {
                                    Toast.makeText(SettingActivity.this, R.string.STRID_000_073, Toast.LENGTH_SHORT).show();
                                }
                            } else {
                                Toast.makeText(SettingActivity.this, R.string.STRID_999_101, Toast.LENGTH_SHORT).show();
                                FileLog.log(TAG, "CheckUpdate异常2:  " + response.getException());
                            }
                        } else {
                            Toast.makeText(SettingActivity.this, R.string.STRID_999_101, Toast.LENGTH_SHORT).show();
                            FileLog.log(TAG, "CheckUpdate异常3:  " + response.getException());
                        }
                    } else {
                        Toast.makeText(SettingActivity.this, R.string.STRID_999_101, Toast.LENGTH_SHORT).show();
                        FileLog.log(TAG, "CheckUpdate异常4:  " + response.getException());
                    }
                }
            }
            @Override
            public void onError(Response<String> response) {
                // Network or callback errors hide the progress dialog and show the same error
                // toast as a bad reply, with the exception logged.
                hideProDlg();
                Toast.makeText(SettingActivity.this, R.string.STRID_999_101, Toast.LENGTH_SHORT).show();
                FileLog.log(TAG, "CheckUpdate失败:  " + response.getException());
            }
        });
    }

    /**
     * Shows the update prompt unless one is already open. Its positive button opens a download
     * page, and either button dismisses it and clears alertDialog.
     */
    private void dialog() {
        if (alertDialog != null) {
            return;
        }
        int dialogStyle = DialogFactory.getDialogStyle(this);
        String alertHeader = getString(R.string.STRID_000_050);
        String positive = getString(R.string.STRID_000_060);
        String negative = getString(R.string.STRID_000_059);

        AlertDialog.Builder builder = new AlertDialog.Builder(this, dialogStyle).setTitle(alertHeader)
                .setMessage(getString(R.string.STRID_000_058))
                .setPositiveButton(positive, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            // A result of 0 from isGooglePlayServicesAvailable means Play services
                            // are usable. The store page for this app's package is opened then,
                            // and the direct download link otherwise.
                            if (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(Freepp.context) == 0) {
                                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + getPackageName())));
                            } else {
                                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://apk-mirror.example/app-release.apk")));
                            }
                        } catch (ActivityNotFoundException anfe) {
                            // 对话框在 finally 中关闭
                        } finally {
                            // Runs whether or not the browse intent found an activity. An
                            // ActivityNotFoundException is swallowed above, so the dialog still
                            // closes and alertDialog is cleared.
                            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                                alertDialog.dismiss();
                                alertDialog = null;
                            } else {
                                alertDialog.dismiss();
                                alertDialog = null;
                            }
                        }
                    }
                }).setNegativeButton(negative, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                            alertDialog.dismiss();
                        } else {
                            alertDialog.dismiss();
                        }
                        // Clearing the field lets a later check open the dialog again.
                        alertDialog = null;
                    }
                });
        // Not cancelable, so back or outside taps cannot close it. Only the two buttons reset
        // alertDialog.
        builder.setCancelable(false);
        alertDialog = builder.create();
        alertDialog.show();
    }


    /**
     * Packs dot-separated segments into one long by multiplying the running value by 10000 before
     * adding each segment. "1.2" gives 10002 and "1.2.3" gives 100020003. The comparison is
     * meaningful when both strings have the same number of segments.
     */
    private long getVersionNumber(String versionName) {
        String[] array = versionName.split("\\.");
        // 遍历版本号的各段
        long number = 0;
        for (String str : array) {
            try {
                // A segment that is not an integer throws before the assignment, so it is skipped
                // entirely. "4.x.2" gives 40002, the same as "4.2", and an empty string yields 0.
                number = number * 10000 + Integer.parseInt(str);
            } catch (NumberFormatException e) {
            }
        }
        return number;
    }
}
