/*
 * Tracks which outbound route the current account dials through, along with a catalogue of known
 * route providers. The chosen route is saved as "number:routerId" under key.outbound.routid,
 * copied to key.old.outbound.routid, and held in mRouterId. It changes when checkOutboundKey sees
 * a dialled control code or when an OCN push arrives through processMsg. The provider catalogue is
 * JSON text fetched on the HTTP executor and stored in config, then parsed by fillCache into
 * mCache keyed by route id. checkLogoIcon then saves the current route's logos to disk and
 * notifies the bound UI handler and UiEventCenter, and the name and icon getters read from mCache
 * and those files.
 */
package com.quarovex.freeppmobile.android.manager.impl;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.quarovex.freeppmobile.android.entity.OutboundRuleData;
import com.quarovex.freeppmobile.android.http.ProcessMessageListener;
import com.quarovex.freeppmobile.android.push.message.OCN;
import com.quarovex.freeppmobile.android.push.message.PushMessage;
import com.quarovex.freeppmobile.android.system.Freepp;
import com.quarovex.freeppmobile.android.system.NotifiProcess;
import com.quarovex.freeppmobile.android.utility.ExecutorUtil;
import com.quarovex.freeppmobile.android.utility.ImageUtil;
import com.quarovex.freeppmobile.android.utility.Print;
import com.quarovex.freeppmobile.android.utility.SharedPreferencesUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OutboundManager implements ProcessMessageListener{
    private static final String TAG = OutboundManager.class.getSimpleName(); 
    /**
     * The instance is created eagerly when the class loads, so the constructor's cache read and
     * network refresh run on first access.
     */
    private static OutboundManager mInstance = new OutboundManager();
    /**
     * Set by enableOutboundCall and cleared by disableOutboundCall. It is also refreshed as a side
     * effect of isOuboundEnabled, which copies the route part of the stored pair into it.
     */
    private String mRouterId;
    /**
     * Maps route id to provider entry. It is rebuilt on the executor thread while UI getters read
     * it, hence the ConcurrentHashMap.
     */
    private Map<String, OutboundRuleData> mCache = new ConcurrentHashMap<String, OutboundRuleData>();
    /**
     * Held weakly so a bound handler does not keep its screen alive; sendMessage skips the handler
     * once it has been collected.
     */
    private WeakReference<Handler> mHandler;
    /**
     * Captures, non-greedily, what lies between "#37*" and the next "#": "#37*123#" yields "123".
     */
    private Pattern pattern = Pattern.compile("#37\\*(.*?)#");
    private SharedPreferencesUtil config = Freepp.getConfig();

    private final static  String PROVIDER_DOWNLOAD_URL = "http://downloads.example/provider.txt";
    
    public static final int CONTROL_OUTBOUND_UNKNOW = -1;
    public static final int CONTROL_OUTBOUND_OPEN = 1;
    public static final int CONTROL_OUTBOUND_CLOSE = 2;

    /**
     * Field initialisers such as config run before this body, so fillCache can read the stored
     * catalogue. The download then runs asynchronously and refills the cache later.
     */
    private OutboundManager() {
        fillCache();//从配置文件读取outbound的信息
        loadServiceProvider();//下载配置文件更新outbound信息
    }

    public static OutboundManager getInstance() {
        return mInstance;
    }

    /**
     * Returns the last downloaded provider JSON, or null if no download has succeeded yet.
     */
    private String loadConfigFile() {//从配置文件读取
        return config.getString("key.outbound.provider", null);
    }

    /**
     * A silent OCN for a route other than the enabled one starts a screen for the user, and when
     * outbound is off the pushed route is enabled and the catalogue reloaded without asking. A
     * non-silent OCN starts the screen whenever outbound is off or the route differs.
     */
    public void onReciverOCN(OCN data) {//接收ocn推送来的
        if (1 == data.silence) { // OCN消息静默
            if (isOuboundEnabled()) { // 判断outbound服务是否是开启着
                // isOuboundEnabled has just refreshed mRouterId from config, so this compares
                // against the stored route, which must parse as an integer.
                if (data.routingid != Integer.parseInt(getCurrentRouterId())) { // 判断新的路由id是否与当前正在使用的outbound路由相同
                    // 通知其他ui去更新
                    Intent intent = new Intent("action.remind.reciver.ocn");
                    intent.putExtra("key.ocn.routerid", data.routingid);
                    // Starting an activity from a non-activity context needs
                    // FLAG_ACTIVITY_NEW_TASK.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    Freepp.context.startActivity(intent);
                }
            }else{
                OutboundManager.getInstance().enableOutboundCall(String.valueOf(data.routingid));
                OutboundManager.getInstance().loadServiceProvider();
            }
        } else if (!isOuboundEnabled() || data.routingid != Integer.parseInt(getCurrentRouterId())) {
            // 通知其他ui去更新
            Intent intent = new Intent("action.remind.reciver.ocn");
            // Because of short-circuit evaluation, the route is parsed only after isOuboundEnabled
            // returned true and set mRouterId.
            intent.putExtra("key.ocn.routerid", data.routingid);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            Freepp.context.startActivity(intent);
        }
    }

    /**
     * 判断outbound服务是否是开启着
     */
    public boolean isOuboundEnabled() {
        // The stored value must split on ":" into exactly two parts: "100:7" makes 7 the current
        // route. A missing key or any other shape counts as disabled and leaves mRouterId
        // unchanged.
        String outbound = config.getString("key.outbound.routid", null);
        if (!TextUtils.isEmpty(outbound)) {
            String[] outbounds = outbound.split(":");
            if(outbounds != null && 2 == outbounds.length){
                this.mRouterId = outbounds[1];
                return true;
            }
        }
        return false;
    }

    public void bindUiHandler(Handler mHandler) {
        this.mHandler = new WeakReference<Handler>(mHandler);
    }

    /**
     * 获取当前outbound路由id
     */
    public String getCurrentRouterId() {
        return mRouterId;
    }

    /**
     * 返回保存跟正在使用中最新的那一个outbound, 可能跟当前没使用的 outbound<br>
     * 其信息格式为: [phone][:][router]
     */
    public String getOldRouterId() {
        // This key survives disableOutboundCall, so it still names the last enabled route.
        // Everything after the first colon is returned, or an empty string when there is no colon.
        String routerString = config.getString("key.old.outbound.routid", "");
        int index = routerString.indexOf(':');
        if (index > -1) {
            return routerString.substring(index + 1);
        }
        return "";
    }

    public void enableOutboundCall(String routerId) {
        this.mRouterId = routerId;
        Print.d(TAG, "Outbound is open, routerId = " + mRouterId);
        StringBuilder builder = new StringBuilder();
        // Writes the same "number:routerId" pair to both keys, the format that isOuboundEnabled
        // and getOldRouterId parse.
        builder.append(AccountManager.getInstance().getCurrentAccount().number).append(":").append(routerId);
        config.put("key.outbound.routid", builder.toString());
        config.put("key.old.outbound.routid", builder.toString());
    }

    public void disableOutboundCall() {
        // Only the active key is removed; the old key keeps the last route for getOldRouterId.
        config.remove("key.outbound.routid");
        this.mRouterId = null;
    }

    public void dialOutboundCall(String number) {
        NotifiProcess.dial(number, this.mRouterId);
    }

    public int checkOutboundKey(String number) {
        int result = CONTROL_OUTBOUND_UNKNOW;
        // Returns CONTROL_OUTBOUND_OPEN after enabling the route for "#37*<digits>#". Returns
        // CONTROL_OUTBOUND_CLOSE after disabling for numbers starting "##37#". Everything else
        // returns CONTROL_OUTBOUND_UNKNOW, including "#37*" codes whose captured part is empty or
        // non-numeric, such as "#37*ab#".
        if (number.startsWith("#37*")) {
            Matcher matcher = pattern.matcher(number);
            if (matcher.find()) {
                String routerId = matcher.group(1);
                if (!TextUtils.isEmpty(routerId) && TextUtils.isDigitsOnly(routerId)) {
                    Print.d(TAG, "Outbound is open, routerId = " + mRouterId);
                    enableOutboundCall(routerId);
                    result = CONTROL_OUTBOUND_OPEN;
                }
            }
        } else if (number.startsWith("##37#")) {
            disableOutboundCall();
            result = CONTROL_OUTBOUND_CLOSE;
        }
        return result;
    }

    /**
     * Synchronized because it runs both from the constructor and from the download thread. An
     * empty stored catalogue leaves the cache untouched. Otherwise the cache is cleared first, so
     * a parse failure keeps only the entries read before the failing one.
     */
    private synchronized void fillCache(){//从配置文件读取
        String jsonStr = loadConfigFile();
        if(!TextUtils.isEmpty(jsonStr)){
            mCache.clear();
            try {
                JSONObject jo = new JSONObject(jsonStr);
                // Each provider entry needs router and name, may have logo, link and logosmall,
                // and carries a description array.
                JSONArray ja = jo.getJSONArray("provider");
                int num = ja.length();
                for(int i = 0;i<num;i++){
                    JSONObject tmpJO = ja.getJSONObject(i);
                    OutboundRuleData ord = new OutboundRuleData();
                    ord.setnRouteId(tmpJO.getString("router"));
                    ord.setName(tmpJO.getString("name"));
                    if (tmpJO.has("logo")) {
                        ord.setLogoUrl(tmpJO.getString("logo"));
                    }
                    if (tmpJO.has("link")) {
                        ord.setLink(tmpJO.getString("link"));
                    }
                    if (tmpJO.has("logosmall")) {
                        ord.setSmallLogUrl(tmpJO.getString("logosmall"));
                    }
                    ord.setDescription(getDescription(tmpJO, "description"));
                    // A later entry with the same router id replaces an earlier one.
                    mCache.put(ord.getnRouteId(), ord);
                }
                
                Print.i(TAG, "reload:" + mCache);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }else{
            Print.w(TAG, "provider.txt is not downloaded.");
        }
    }
    
    //去检查并下载图标
    private synchronized void checkLogoIcon(Set<String> allRouteId) {
        // Only the route in use gets its logos checked; other providers' icons are not fetched
        // here.
        if (isOuboundEnabled()) {
            OutboundRuleData data = mCache.get(getCurrentRouterId());
            if (data != null) {
                try {
                    // 图标文件不存在时才下载
                    String logourl = data.getLogoUrl();
                    File logoSavePath = new File(data.getLogoSavePath());
                    // A file already on disk is kept, so a download happens only when the file is
                    // absent.
                    if (!logoSavePath.exists()) {
                        downLoadImage(logourl, data.getLogoSavePath());
                    }

                    String smallLogUrl = data.getSmallLogUrl();
                    File smallLogSavePath = new File(data.getSmallLogSavePath());
                    if (!smallLogSavePath.exists()) {
                        downLoadImage(smallLogUrl, data.getSmallLogSavePath());
                    }
                    // 发消息，通知界面更新界面。
                    Message msg = Message.obtain();
                    // What value 0 tells listeners the logos are ready; 101 below reports an
                    // exception during the check.
                    msg.what = 0;
                    sendMessage(msg);
                } catch (Exception e) {
                    e.printStackTrace();
                    Print.e(TAG, "data = "+data);
                    Message msg = Message.obtain();
                    msg.what = 101;
                    sendMessage(msg);
                }
            }
        }
    }
    
    /**
     * The handler gets a copy because a Message can sit in only one queue at a time; the original
     * is posted to UiEventCenter.
     */
    private void sendMessage(Message msg){
        if (mHandler!=null) {
            Handler handler = mHandler.get();
            if (handler!=null) {
                handler.sendMessage(Message.obtain(msg));
            }
        }
        UiEventCenter.post("OUTBOUND_MANAGER_CENTER", msg);
    }
    
    private void downLoadImage(String url, String savePath) throws IOException {
        // Returns without writing when external storage is missing, the URL is empty, the response
        // is not 200 or the data does not decode. Connection errors propagate to checkLogoIcon,
        // which sends what 101.
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            Print.w(TAG, "Sdcard is not mounted.");
            return;
        }
        if (TextUtils.isEmpty(url)) {
            Print.w(TAG, "OutboundManager download icon url is null.");
            return;
        }
        HttpURLConnection conn = null;
        try {
            URL turl = new URL(url);
            conn = (HttpURLConnection) turl.openConnection();
            // Allows up to 5 s to connect and 20 s between reads.
            conn.setReadTimeout(20000);
            conn.setConnectTimeout(5000);
            conn.setUseCaches(false);
            if (200 == conn.getResponseCode()) {
                Bitmap bitmap = BitmapFactory.decodeStream(conn.getInputStream());
                if (bitmap == null) {
                    return;
                }
                saveBitmap(savePath, bitmap);
            }
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    /**
     * Writes the bitmap as PNG, creating parent folders as needed. It always recycles the bitmap
     * afterwards, so callers must not use it after this call.
     */
    private synchronized void saveBitmap(String filepath, Bitmap bm) {
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            Print.w(TAG, "Sdcard is not mounted,cacheBitmap do nothing.");
            return;
        }
        File file = new File(filepath);
        OutputStream out = null;
        try {
            if (!file.getParentFile().exists()) {
                file.getParentFile().mkdirs();
            }
            out = new FileOutputStream(file);
            bm.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.flush();
            Print.i(TAG, "download logo " + filepath);
        } catch (FileNotFoundException e) {
            Print.w(TAG, "FileNotFoundException", e);
        } catch (IOException e) {
            Print.w(TAG, "IOException", e);
        } catch (Exception e) {
            Print.w(TAG, "Exception", e);
            Print.e(TAG, "filepath = " + filepath);
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                }
            }
            if(bm != null && !bm.isRecycled()){
                bm.recycle();
            }
        }
    }
    
    /**
     * Joins the string array under key with newlines: ["a","b"] becomes "a\nb". A missing key or
     * non-array value returns whatever was gathered before the error, usually empty.
     */
    private String getDescription(JSONObject obj, String key) {
        StringBuilder sb = new StringBuilder();
        try {
            JSONArray nameArray = obj.getJSONArray(key);
            int length = nameArray.length();
            for (int i = 0; i < length; i++) {
                if (sb.length()!=0) {
                    sb.append("\n");
                }
                sb.append(nameArray.getString(i));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return sb.toString();
    }

    //获取outbound 名称 
    public String getOutboundName() {
        // Falls back to the raw route id when the cache has no entry or no name for it. When no
        // route is set, it returns mRouterId itself, which is empty or null.
        String out = "";
        if (TextUtils.isEmpty(mRouterId)) {
            out = mRouterId;
        } else {
            OutboundRuleData data = mCache.get(mRouterId);
            if (data!=null) {
                if (data.getName() == null) {
                    out = mRouterId;
                }else{
                    out = data.getName();
                }
            }else{
                out = mRouterId;
            }
        }
        return out;
    }

    public void loadServiceProvider() {
        // Returns at once; the download, cache rebuild and logo check happen on the HTTP executor
        // thread.
        LoadProviderRunnable loader = new LoadProviderRunnable();
        ExecutorUtil.getHttpExecutor().execute(loader);
    }
    
    //获取当前正在使用的outbound对象
    public OutboundRuleData getCurrentOutboundRuleData() {
        // Null when no route is set or the catalogue has no entry for it.
        if (!TextUtils.isEmpty(mRouterId)) {
            return mCache.get(mRouterId);
        }
        return null;
    }
    
    //获取当前outbound的icon
    public Bitmap getCurrentOutboundIcon() {
        OutboundRuleData data = getCurrentOutboundRuleData();
        if(data != null){
            try {
                // Decodes the logo file saved by checkLogoIcon; decode errors are logged and null
                // is returned.
                return ImageUtil.decodePath(data.getLogoSavePath());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    //获取当前outbound的小icon
    public Bitmap getCurrentOutboundSmallIcon() {
        OutboundRuleData data = getCurrentOutboundRuleData();
        if (data != null) {
            try {
                return ImageUtil.decodePath(data.getSmallLogSavePath());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return null;
    }
    
    public OutboundRuleData getOutboundRuleData(String routerId){
        return mCache.get(routerId);
    }

    /**
     * Downloads the catalogue and joins its lines without separators, which suits a single JSON
     * document. The text is saved before fillCache runs, because fillCache parses it from config
     * and not from this buffer. Network or read failures leave the previous config and cache as
     * they were.
     */
    private class LoadProviderRunnable implements Runnable {

        @Override
        public void run() {
            URL url;
            HttpURLConnection conn = null;
            BufferedReader reader = null;
            try {
                url = new URL(PROVIDER_DOWNLOAD_URL);
                conn = (HttpURLConnection) url.openConnection();
                conn.setUseCaches(false);
                // A response other than 200 is dropped without any message.
                if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    InputStream input = conn.getInputStream();
                    if (input != null) {
                        reader = new BufferedReader(new InputStreamReader(
                                input, "UTF-8"), 8 * 1024);
                        String line;
                        StringBuilder sb = new StringBuilder();
                        while ((line = reader.readLine()) != null) {
                            sb.append(line);
                        }
                        // 保存并更新缓存
                        config.put("key.outbound.provider", sb.toString());
                        fillCache();
                        checkLogoIcon(mCache.keySet());

                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (reader != null) {
                    try {
                        reader.close();
                    } catch (IOException e) {
                    }
                }
                if (conn != null) {
                    conn.disconnect();
                }
            }
        }
        
    }

    @Override
    public void processMsg(String tag, PushMessage message) {
        // Only OCN-tagged pushes are handled, and the cast expects them to be OCN instances.
        if ("OCN".equals(tag)) {
            onReciverOCN((OCN)message);
        }
        
    }

    /**
     * Batches of push messages are ignored.
     */
    @Override
    public void processMsgs(String tag, List<PushMessage> messages) {
    }
    
}
