/*
 * Keeps outbound call routing state for the app as a single eagerly created instance. The active
 * router id is stored in the app config as "mobile:routerId", and a second key keeps the last
 * enabled value after routing is turned off. A provider list in JSON is also stored in config and
 * parsed into a map keyed by router id. The constructor fills that map from the stored copy and
 * then starts a background download, which replaces the stored text, refills the map and fetches
 * logo images for the current router. When the logo step finishes, it notifies a bound UI handler
 * and the UI event center.
 */
package com.elvefen.faces.android.ui.outbound;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.elvefen.faces.android.config.Config;
import com.elvefen.faces.android.entity.OutboundRuleData;
import com.elvefen.faces.android.http.ProcessMessageListener;
import com.elvefen.faces.android.manager.impl.UiEventCenter;
import com.elvefen.faces.android.push.message.OCN;
import com.elvefen.faces.android.push.message.PushMessage;
import com.elvefen.faces.android.system.Freepp;
import com.elvefen.faces.android.utility.ExecutorUtil;
import com.elvefen.faces.android.utility.ImageUtil;
import com.elvefen.faces.android.utility.Print;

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

public class OutboundManager implements ProcessMessageListener {

    private static final String TAG = "OutboundManager";
    private static final String PROVIDER_DOWNLOAD_URL = "https://provider.example/provider.txt";
    /**
     * Result codes of checkOutboundKey: open for a "#37*digits#" entry, close for "##37#", unknown
     * for anything else.
     */
    public static final int CONTROL_OUTBOUND_UNKNOW = -1;
    public static final int CONTROL_OUTBOUND_OPEN = 1;
    public static final int CONTROL_OUTBOUND_CLOSE = 2;

    /**
     * Built during class initialisation, so Freepp.getConfig() must already work before the first
     * getInstance(), and a provider download starts at that moment.
     */
    private static OutboundManager mInstance = new OutboundManager();

    /**
     * Concurrent because LoadProviderRunnable refills it on the HTTP executor thread while UI
     * callers read it; the key is the provider's "router" string.
     */
    private Map<String, OutboundRuleData> mCache = new ConcurrentHashMap<String, OutboundRuleData>();
    /**
     * Only the part after the colon of the stored route value. It is refreshed from config only
     * when isOuboundEnabled() runs, so getCurrentRouterId() can return null or a stale id until
     * then.
     */
    private String mRouterId;
    private Config config;

    /**
     * Weak so that binding does not keep the handler (and whatever it references) alive;
     * sendMessage skips it once it has been collected.
     */
    private WeakReference<Handler> mHandler;

    private Pattern pattern;

    private OutboundManager() {
        // Non-greedy group between "#37*" and the next '#': for example, "#37*123#" captures
        // "123".
        pattern = Pattern.compile("#37\\*(.*?)#");

        config = Freepp.getConfig();
        // The map is filled from the stored copy first, so lookups work before the download
        // completes or when it fails.
        fillCache();
        loadServiceProvider();
    }

    public static OutboundManager getInstance() {
        return mInstance;
    }

    private String loadConfigFile() {

        // Null when no provider list has ever been downloaded; fillCache then only logs and leaves
        // the map unchanged.
        String providerData = config.getString("key.outbound.provider", null);

        return providerData;
    }

    /**
     * A silent OCN turns routing on directly only when none is active; otherwise, or for any
     * non-silent OCN, a different router id asks the user through an activity. Integer.parseInt
     * throws when the stored router id is not numeric.
     */
    public void onReciverOCN(OCN ocn) {
        if (1 == ocn.silence) {
            if (isOuboundEnabled()) {
                // isOuboundEnabled() has just refreshed mRouterId, so the parsed value is the
                // stored router id.
                if (ocn.routingid == Integer.parseInt(getCurrentRouterId())) {
                    // already open current ocn, do nothing
                } else {
                    Intent intent = new Intent("com.quarovex.freeppmobile.android.remind.reciver.ocn");
                    intent.putExtra("key.ocn.routerid", ocn.routingid);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    Freepp.context.startActivity(intent);
                }
            } else {
                // Reloading right after enabling refreshes the provider map and downloads the
                // logos for the newly enabled router.
                OutboundManager.getInstance().enableOutboundCall(String.valueOf(ocn.routingid));
                OutboundManager.getInstance().loadServiceProvider();
            }
        } else {
            // Short-circuit evaluation means parseInt runs only when routing is enabled, so a null
            // router id is never parsed on this path.
            if (isOuboundEnabled() && ocn.routingid == Integer.parseInt(getCurrentRouterId())) {
                // already open current ocn, do nothing
            } else {
                Intent intent = new Intent("com.quarovex.freeppmobile.android.remind.reciver.ocn");
                intent.putExtra("key.ocn.routerid", ocn.routingid);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                Freepp.context.startActivity(intent);
            }
        }
    }

    /**
     * Enabled only if the stored value splits on ':' into exactly two parts, which also updates
     * mRouterId. For example, "5551234:12" gives "12" and true. A value with no colon, or "a:b:c",
     * returns false and leaves mRouterId as it was.
     */
    public boolean isOuboundEnabled() {
        String routeConfig = config.getString("key.outbound.routid", null);
        if (!TextUtils.isEmpty(routeConfig)) {
            String[] routeInfo = routeConfig.split(":");
            if (routeInfo != null && 2 == routeInfo.length) {
                mRouterId = routeInfo[1];
                return true;
            }
        }
        return false;
    }

    public void bindUiHandler(Handler handler) {
        mHandler = new WeakReference<Handler>(handler);
    }

    public String getCurrentRouterId() {
        return mRouterId;
    }

    /**
     * Returns the text after the first colon of the last enabled value, or "" if routing was never
     * enabled. disableOutboundCall does not remove this key, so the value survives a disable.
     */
    public String getOldRouterId() {
        String routeConfig = config.getString("key.old.outbound.routid", "");
        int index = routeConfig.indexOf(':');
        if (index > -1) {
            return routeConfig.substring(index + 1);
        } else {
            return "";
        }
    }

    /**
     * Both keys get the same "mobile:routerId" value; the second key is the one getOldRouterId
     * reads after a disable.
     */
    public void enableOutboundCall(String routerId) {
        mRouterId = routerId;
        Print.d(TAG, "Outbound is open, routerId = " + mRouterId);

        StringBuilder builder = new StringBuilder();
        String mobile = Freepp.getConfig().getString("key.cur.account.mobile", "");
        if (mobile != null) {
            builder.append(mobile).append(":").append(routerId);
            config.put("key.outbound.routid", builder.toString());
            config.put("key.old.outbound.routid", builder.toString());
        }
    }

    public void disableOutboundCall() {
        config.remove("key.outbound.routid");
        mRouterId = null;
    }

    /**
     * strKey must not be null. "#37*42#" enables router "42" and returns OPEN. "#37*#" and
     * "#37*4a#" fail the digit check and fall through to UNKNOW. Any text starting with "##37#"
     * disables routing and returns CLOSE.
     */
    public int checkOutboundKey(String strKey) {
        Matcher matcher = null;

        if (strKey.startsWith("#37*")) {
            matcher = pattern.matcher(strKey);
            if (matcher.find()) {
                String inputRouterId = matcher.group(1);
                if (!TextUtils.isEmpty(inputRouterId) && TextUtils.isDigitsOnly(inputRouterId)) {
                    Print.d(TAG, "Outbound is open, routerId = " + mRouterId);
                    enableOutboundCall(inputRouterId);
                    return CONTROL_OUTBOUND_OPEN;
                }
            }
        } else if (strKey.startsWith("##37#")) {
            disableOutboundCall();
            return CONTROL_OUTBOUND_CLOSE;
        }

        return CONTROL_OUTBOUND_UNKNOW;
    }

    /**
     * Synchronized so the constructor and the download thread do not fill the map at the same
     * time. The map is cleared before parsing, so if "provider", "router" or "name" is missing, it
     * keeps only the entries added before the exception. Duplicate router ids keep the last entry.
     */
    private synchronized void fillCache() {
        String content = loadConfigFile();
        if (!TextUtils.isEmpty(content)) {
            mCache.clear();

            try {
                JSONObject providerConfig = new JSONObject(content);
                JSONArray providerArray = providerConfig.getJSONArray("provider");
                int count = providerArray.length();

                for (int n=0; n < count; n++) {
                    JSONObject provider = providerArray.getJSONObject(n);
                    OutboundRuleData data = new OutboundRuleData();
                    data.setnRouteId(provider.getString("router"));
                    data.setName(provider.getString("name"));
                    if (provider.has("logo")) {
                        data.setLogoUrl(provider.getString("logo"));
                    }

                    if (provider.has("link")) {
                        data.setLink(provider.getString("link"));
                    }
                    if (provider.has("logosmall")) {
                        data.setSmallLogUrl(provider.getString("logosmall"));
                    }

                    // The "description" array is joined with newlines by getDescription.
                    String desc = getDescription(provider, "description");
                    data.setDescription(desc);

                    mCache.put(data.getnRouteId(), data);
                }

                Print.i(TAG, "reload:" + mCache);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            Print.w(TAG, "provider.txt is not downloaded.");
        }
    }

    /**
     * Fetches only the current router's normal and small logos, and each one only if its file does
     * not exist yet. It sends what=0 when no exception occurs, including when downLoadImage
     * returns early because storage is unmounted or the URL is empty. It sends what=101 when a
     * download or save step throws.
     */
    private synchronized void checkLogoIcon(Set<String> routerIds) {
        if (isOuboundEnabled()) {
            OutboundRuleData data = mCache.get(getCurrentRouterId());
            if (data != null) {

                try {
                    String url = data.getLogoUrl();
                    File file = new File(data.getLogoSavePath());
                    if (!file.exists()) {
                        downLoadImage(url, data.getLogoSavePath());
                    }

                    url = data.getSmallLogUrl();
                    file = new File(data.getSmallLogSavePath());
                    if (!file.exists()) {
                        downLoadImage(url, data.getSmallLogSavePath());
                    }

                    Message msg = Message.obtain();
                    msg.what = 0;
                    sendMessage(msg);
                } catch (Exception e) {
                    e.printStackTrace();
                    Print.e(TAG, "data = " + data);
                    Message msg = Message.obtain();
                    msg.what = 101;
                    sendMessage(msg);
                }
            }
        }
    }

    /**
     * The handler gets a copy from Message.obtain(msg) because a Message can be queued only once;
     * the original instance is then posted to UiEventCenter.
     */
    private void sendMessage(Message msg) {
        Handler handler = null;
        if (mHandler != null) {
            handler = mHandler.get();
            if (handler != null) {
                handler.sendMessage(Message.obtain(msg));
            }
        }

        UiEventCenter.post("OUTBOUND_MANAGER_CENTER", msg);
    }

    /**
     * Uses a 5 s connect timeout and a 20 s read timeout. A non-200 response or an undecodable
     * body writes nothing. IOExceptions propagate to checkLogoIcon, which reports them as
     * what=101.
     */
    private void downLoadImage(String urlLocation, String filepath) throws IOException {
        // if sdcard not ready, return directly.
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            Print.w(TAG, "Sdcard is not mounted.");
            return;
        }

        if (TextUtils.isEmpty(urlLocation)) {
            Print.w(TAG, "OutboundManager download icon url is null.");
            return;
        }

        HttpURLConnection connection = null;

        try {
            URL url = new URL(urlLocation);
            connection = (HttpURLConnection) url.openConnection();
            connection.setReadTimeout(20000);
            connection.setConnectTimeout(5000);
            connection.setUseCaches(false);

            if (HttpURLConnection.HTTP_OK == connection.getResponseCode()) {
                Bitmap bitmap = BitmapFactory.decodeStream(connection.getInputStream());
                if (null != bitmap) {
                    saveBitmap(filepath, bitmap);
                }
            }
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Creates missing parent directories and writes the image as PNG, where the quality value has
     * no effect. The bitmap is recycled in the finally block, so callers must not use it
     * afterwards.
     */
    private synchronized void saveBitmap(String filepath, Bitmap bitmap) {
        // if sdcard not ready, return directly.
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            Print.w(TAG, "Sdcard is not mounted,cacheBitmap do nothing.");
            return;
        }

        File file = new File(filepath);
        OutputStream outputStream = null;

        try {
            if (!file.getParentFile().exists()) {
                file.getParentFile().mkdirs();
            }

            outputStream = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, outputStream);
            outputStream.flush();
            Print.i(TAG, "download logo " + filepath);
        } catch (FileNotFoundException e) {
            Print.w(TAG, "FileNotFoundException", e);
        } catch (IOException e) {
            Print.w(TAG, "IOException", e);
        } catch (Exception e) {
            Print.w(TAG, "Exception", e);
            Print.e(TAG, "filepath = " + filepath);
        } finally {
            if (null != outputStream) {
                try {
                    outputStream.close();
                } catch (IOException e) {
                    // ignore
                }
            }

            if (bitmap != null && !bitmap.isRecycled()) {
                bitmap.recycle();
            }
        }
    }

    /**
     * Joins string elements with "\n", so ["a","b"] gives "a\nb". A missing key or a bad element
     * is caught, and the text built so far (possibly "") is returned.
     */
    private String getDescription(JSONObject obj, String key) {
        StringBuilder builder = new StringBuilder();
        try {
            JSONArray array = obj.getJSONArray(key);
            int count = array.length();
            for (int n = 0; n < count; n++) {
                if (builder.length() != 0) {
                    builder.append("\n");
                }

                String value = array.getString(n);
                builder.append(value);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return builder.toString();
    }

    /**
     * Falls back to the router id when no provider entry or name exists, and returns null when no
     * router id is set.
     */
    public String getOutboundName() {
        if (!TextUtils.isEmpty(mRouterId)) {
            OutboundRuleData data = mCache.get(mRouterId);
            if (data != null) {
                return data.getName() == null ? mRouterId : data.getName();
            }
        }

        return mRouterId;
    }

    /**
     * Returns immediately; the download, map refresh and logo check run on the shared HTTP
     * executor.
     */
    public void loadServiceProvider() {
        ExecutorUtil.getHttpExecutor().execute(new LoadProviderRunnable());
    }

    public OutboundRuleData getCurrentOutboundRuleData() {
        if (!TextUtils.isEmpty(mRouterId)) {
            OutboundRuleData data = mCache.get(mRouterId);
            return data;
        }

        return null;
    }

    /**
     * Decodes the saved logo file on every call; returns null when no provider entry exists or
     * decoding throws.
     */
    public Bitmap getCurrentOutboundIcon() {
        OutboundRuleData data = getCurrentOutboundRuleData();
        if (data != null) {
            try {
                return ImageUtil.decodePath(data.getLogoSavePath());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return null;
    }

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

    public OutboundRuleData getOutboundRuleData(String nroutid) {
        return mCache.get(nroutid);
    }

    public void dialOutboundCall(String dstCall) {

    }

    /**
     * Reads the whole response body with line breaks dropped, stores it in config and then refills
     * the map before checking logos, so checkLogoIcon sees the new entries. A non-200 response or
     * an exception leaves the stored copy and the map untouched.
     */
    private class LoadProviderRunnable implements Runnable {

        @Override
        public void run() {
            HttpURLConnection connection = null;
            BufferedReader reader = null;

            try {
                URL url = new URL(PROVIDER_DOWNLOAD_URL);
                connection = (HttpURLConnection) url.openConnection();
                connection.setUseCaches(false);
                int responseCode = connection.getResponseCode();

                if (HttpURLConnection.HTTP_OK == responseCode) {
                    InputStream reponse = connection.getInputStream();
                    if (null != reponse) {
                        // The body is decoded as UTF-8 and read through an 8 KB buffer.
                        reader = new BufferedReader(new InputStreamReader(reponse, "UTF-8"), 8 * 1024);
                        StringBuilder sb = new StringBuilder();
                        String line = null;
                        while ((line = reader.readLine()) != null) {
                            sb.append(line);
                        }

                        config.put("key.outbound.provider", sb.toString());

                        fillCache();
                        checkLogoIcon(mCache.keySet());
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (null != reader) {
                    try {
                        reader.close();
                    } catch (IOException e) {
                        // do nothing
                    }
                }

                if (connection != null) {
                    connection.disconnect();
                }
            }
        }
    }

    @Override
    public void processMsg(String source, PushMessage message) {

    }

    @Override
    public void processMsgs(String source, List<PushMessage> messages) {

    }
}
