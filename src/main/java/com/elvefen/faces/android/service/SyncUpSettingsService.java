/*
 * Background service that keeps URL-blocking settings in step with a server. On creation it
 * registers for HTTP callbacks, pushes a GetUrlFilters command at once and then every three
 * minutes, and queries info through ServiceManager on a worker thread. callBackUIListener accepts
 * only the reply whose tag matches the last command id, turns its filter list into a
 * UrlBlockStateBean and stores it as JSON in preferences. A successful info query stores its
 * fields, schedules the next query for the returned expiry time and restarts the filter service; a
 * failed one retries after 30 seconds. onDestroy unregisters and drops all pending handler work.
 */
package com.elvefen.faces.android.service;

import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.support.annotation.RequiresApi;
import android.util.Log;

import com.elvefen.faces.android.bean.getUrl.GetUrlFiltersResponseBean;
import com.elvefen.faces.android.bean.lionic.LionicInfoBean;
import com.elvefen.faces.android.bean.sharePref.UrlBlockStateBean;
import com.elvefen.faces.android.http.HttpUiMessage;
import com.elvefen.faces.android.http.NIMHttpCallbackManager;
import com.elvefen.faces.android.http.NIMHttpUICallbackListener;
import com.elvefen.faces.android.http.NIMReqResponse;
import com.elvefen.faces.android.http.command.GetUrlFilters;
import com.elvefen.faces.android.manager.nim.CommandManager;
import com.elvefen.faces.android.system.SystemInfo;
import com.elvefen.faces.android.utility.PrefUtility;
import com.elvefen.faces.android.utility.ServerResponse;
import com.elvefen.faces.android.utility.ServiceManager;
import com.google.gson.Gson;

public class SyncUpSettingsService extends Service implements NIMHttpUICallbackListener {
    private final String TAG = this.getClass().getSimpleName();

    /**
     * Used as the retry delay after a failed info query: 30 000 ms.
     */
    private final int DETECT_CURRENT_APP_TIME = 30 * 1000;
    /**
     * Period of the filter sync loop: 3 * 60 * 1000 = 180 000 ms.
     */
    private final int SYNC_BLOCK_URL_INTERVAL = 3 * 60 * 1000;
    private final String DEFAULT_REDIRECT_URL = "https://www.google.com.tw/";

    /**
     * Created during service construction on the main thread, so every runnable posted to it,
     * including those posted from the callback, runs on the main looper.
     */
    private Handler handler = new Handler();
    private ServiceManagerCallback mServiceManagerCallback = new ServiceManagerCallback();
    /**
     * Id of the last pushed GetUrlFilters command; replies carrying any other tag are ignored.
     */
    private int currentRequestId;

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d(TAG, "onCreate");
        // Registering before the first request is posted lets its reply reach callBackUIListener.
        NIMHttpCallbackManager.getInstance().registUIListener(this);
        handler.post(syncBlockUrlFromCloud);
        queryLionicInfo();
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "onDestroy()");
        NIMHttpCallbackManager.getInstance().unReisterUIListener(this);
        // A null token removes every pending runnable, ending the three-minute sync loop and any
        // scheduled info query.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
        if(SystemInfo.isSupportStartForeground()) {
            stopForeground(true);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(TAG, "onStartCommand");
        // START_STICKY asks the system to recreate the service after it is killed, and the new
        // instance's onCreate restarts both loops.
        return Service.START_STICKY;
    }

    @RequiresApi(api = Build.VERSION_CODES.O)
    private void sendBroadcastToStartUrlFilterService() {
        Log.d(TAG, "sendBroadcastToStartUrlFilterService");
        // API 23+ restarts the accessibility-based filter, with startForegroundService on API 26+;
        // older versions restart URLFilterService.
        if(android.os.Build.VERSION.SDK_INT  >= 23) {
            Intent sendToAccessibilityServiceIntent = new Intent(getApplicationContext(), UrlFilterAccessibilityService.class);
            stopService(sendToAccessibilityServiceIntent);
            if(Build.VERSION.SDK_INT >= 26) {
                startForegroundService(sendToAccessibilityServiceIntent);
            } else {
                startService(sendToAccessibilityServiceIntent);
            }
        } else {
            Intent sendToUrlFilterServiceIntent = new Intent(getApplicationContext(), URLFilterService.class);
            stopService(sendToUrlFilterServiceIntent);
            startService(sendToUrlFilterServiceIntent);
        }
    }

    /**
     * Posted by the callback to rerun the info query later; it only starts a new worker thread.
     */
    private Runnable queryLionicInfo = new Runnable() {
        @Override
        public void run() {
            queryLionicInfo();
        }
    };

    private Runnable syncBlockUrlFromCloud = new Runnable() {
        @Override
        public void run() {
            // A newer push overwrites the id, so a late reply to an older request is dropped by
            // callBackUIListener.
            currentRequestId = CommandManager.getInstance().pushCommand(new GetUrlFilters());
            // Reposting itself makes a fixed-delay loop that lasts until onDestroy clears the
            // handler.
            handler.postDelayed(this, SYNC_BLOCK_URL_INTERVAL);
        }
    };

    private void queryLionicInfo() {
        // The query runs off the main thread, and its result arrives through
        // mServiceManagerCallback.
        new Thread(){
            @Override
            public void run() {
                ServiceManager mServiceManager = new ServiceManager(mServiceManagerCallback);
                mServiceManager.queryLionicInfoDemo("nim:62d4c69ae50c4a5999484d88c3e04f33409120d6");
            }
        }.start();
    }

    public class ServiceManagerCallback implements ServiceManager.ServiceManagerCallback {

        @Override
        public void handleUICallback(int msg) {

        }

        @RequiresApi(api = Build.VERSION_CODES.O)
        @Override
        public void handleAPICallback(int msg, ServerResponse result) {
            Log.d(TAG, "status: " + msg);
            // Status 100 is handled as success and 101 as failure; any other status schedules
            // nothing, so the info query stops repeating.
            if(msg == 100) {
                Log.d(TAG, "mServiceManagerCallback(), queryLionicInfo success");
                Gson gson = new Gson();
                LionicInfoBean lionicInfoBean = gson.fromJson(result.getJsonObj().toString(), LionicInfoBean.class);
                PrefUtility.setLionicExpiryDate(getApplicationContext(), lionicInfoBean.getExpiry_date());
                PrefUtility.setLionicModel(getApplicationContext(), lionicInfoBean.getModel());
                PrefUtility.setLionicSSN(getApplicationContext(), lionicInfoBean.getSsn());
                PrefUtility.setLionicTicket(getApplicationContext(), lionicInfoBean.getTicket());
                // Only the first entry of the ufn array is stored.
                PrefUtility.setLionicUfnNodeIp(getApplicationContext(), lionicInfoBean.getUfn()[0].getUfn_node_ip());
                PrefUtility.setLionicUfnNodePort(getApplicationContext(), lionicInfoBean.getUfn()[0].getUfn_node_port());
                Log.d(TAG, "lionicInfoBean.getExpiry_date() = " + lionicInfoBean.getExpiry_date());
                Log.d(TAG, "System.currentTimeMillis() = " + System.currentTimeMillis());
                Log.d(TAG, "next queryLionicInfo time = "+ ((Long.valueOf(lionicInfoBean.getExpiry_date()) - (System.currentTimeMillis() / 1000))));
                // Expiry is read as epoch seconds: expiry 1000600 at now 1000000 s gives period
                // 600, so the next query runs 600 000 ms later.
                Long period = Long.valueOf(lionicInfoBean.getExpiry_date()) - (System.currentTimeMillis() / 1000);
                handler.postDelayed(queryLionicInfo, period * 1000);
                // Runs only after all the preferences above have been written.
                sendBroadcastToStartUrlFilterService();
            } else if(msg == 101) {
                Log.d(TAG, "mServiceManagerCallback(), queryLionicInfo failed");
                // Retries every 30 s until a success or until onDestroy clears the handler.
                handler.postDelayed(queryLionicInfo, DETECT_CURRENT_APP_TIME);
            }
        }
    }

    @Override
    public void callBackUIListener(NIMReqResponse reqResponse) {
        if(reqResponse == null) {return;}
        Log.d(TAG, "currentRequestId = " + currentRequestId
                + ", reqResponse.getRequestId() = " + reqResponse.getRequestId());
        // The tag, not the request id, is compared with the stored command id; the request id
        // carries the API type instead.
        if(currentRequestId != reqResponse.getTag()) {
            return;
        }
        // The numeric request id names the API and is compared with TYPE_GET_URL_FILTERS below.
        int apiType = Integer.valueOf(reqResponse.getRequestId());
        String resultType = reqResponse.getResult().getType();
        Log.d(TAG, "apiType = " + apiType);
        Log.d(TAG, "reqResponse.getJsonValue() = " + reqResponse.getJsonValue());

        if(apiType == HttpUiMessage.TYPE_GET_URL_FILTERS) {
            try {
                // A String switch calls equals on resultType, so a null type throws
                // NullPointerException, which the catch below absorbs.
                switch (resultType) {
                    case "GetUrlFilters.Success":
                        Log.d(TAG, "\nGET_URL_FILTERS_SUCCESS");
                        Gson gson = new Gson();
                        GetUrlFiltersResponseBean getUrlFiltersResponseBean = gson.fromJson(reqResponse.getJsonValue(), GetUrlFiltersResponseBean.class);
                        // Stops at the first missing level; nothing is saved, so the previously
                        // stored JSON stays in place.
                        if(getUrlFiltersResponseBean == null || getUrlFiltersResponseBean.getRsp() == null || getUrlFiltersResponseBean.getRsp().getValue() == null
                                || getUrlFiltersResponseBean.getRsp().getValue().getRlt() == null || getUrlFiltersResponseBean.getRsp().getValue().getRlt().getType() == null) {
                            break;
                        }

                        UrlBlockStateBean urlBlockStateBean = new UrlBlockStateBean();
                        // The url list sets the count and the type list is read at the same index,
                        // so it must be at least as long; otherwise the exception is caught below
                        // and nothing is saved.
                        for(int count = 0; count < getUrlFiltersResponseBean.getRsp().getValue().getRlt().getValue().getUrlList().size(); ++count) {
                            int type = getUrlFiltersResponseBean.getRsp().getValue().getRlt().getValue().getType().get(count);
                            String url = getUrlFiltersResponseBean.getRsp().getValue().getRlt().getValue().getUrlList().get(count);
                            // One shared redirect URL is copied into every entry, replaced by the
                            // default when it is null or empty.
                            String redirectUrl = getUrlFiltersResponseBean.getRsp().getValue().getRlt().getValue().getRedirectUrl();
                            if(redirectUrl == null || redirectUrl.equalsIgnoreCase("")) {
                                redirectUrl = DEFAULT_REDIRECT_URL;
                            }
                            Log.d(TAG, "[Add Url], Set Url = " + url);
                            Log.d(TAG, "[Add Url], Set type = " + type);
                            Log.d(TAG, "[Add Url], Set redirectUrl = " + redirectUrl);
                            // Three parallel lists: entry i of url, type and redirectUrl describe
                            // the same filter.
                            urlBlockStateBean.getUrl().add(url);
                            urlBlockStateBean.getType().add(Integer.valueOf(type));
                            urlBlockStateBean.getRedirectUrl().add(redirectUrl);
                            Log.d(TAG, "\n");
                        }
                        Log.d(TAG, "---------------------------------------------- size = " + getUrlFiltersResponseBean.getRsp().getValue().getRlt().getValue().getUrlList().size() + "\n");
                        // Replaces the whole stored list with this reply; an empty url list stores
                        // an empty bean.
                        PrefUtility.setUrlBlockStateJson(SyncUpSettingsService.this, new Gson().toJson(urlBlockStateBean));

                        break;

                    // Denied leaves the stored settings as they are; any other result type matches
                    // no case and does nothing.
                    case "GetUrlFilters.Denied":
                        Log.d(TAG, "GET_URL_FILTERS_DENIED");
                        break;
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
