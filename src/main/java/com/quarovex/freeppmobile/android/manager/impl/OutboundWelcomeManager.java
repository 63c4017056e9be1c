/*
 * Keeps a map from country codes and outbound router ids to welcome-image URLs, read from a JSON
 * rule text that is saved in config under "key.outbound.ccrule" and refreshed from a remote file
 * on the HTTP executor. The constructor first fills the map from the saved text, then starts a
 * download. A successful download overwrites the saved text, refills the map and fetches any
 * missing image for the current account or router. Images are stored under
 * ConvMMSConstant.IMAGE_PATH, named by the MD5 of their URL, so getBgImage and isShowOutboundWelUi
 * only check for a local file and never download one.
 */
package com.quarovex.freeppmobile.android.manager.impl;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;

import com.elvefen.faces.android.db.AccountManager;
import com.elvefen.faces.android.entity.Account;
import com.elvefen.faces.android.entity.ConvMMSConstant;
import com.elvefen.faces.android.system.Freepp;
import com.elvefen.faces.android.ui.outbound.OutboundManager;
import com.elvefen.faces.android.utility.ExecutorUtil;
import com.elvefen.faces.android.utility.ImageUtil;
import com.elvefen.faces.android.utility.Md5Util;
import com.elvefen.faces.android.utility.Print;
import com.elvefen.faces.android.utility.SDCardUtil;
import com.elvefen.faces.android.utility.SharedPreferencesUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OutboundWelcomeManager {
    
    private static final String TAG = OutboundWelcomeManager.class.getSimpleName();
    private static final String PROVIDER_DOWNLOAD_URL = "http://provider.app.example/cc_rule.txt";
    /**
     * Created eagerly when the class is initialised, so the first access runs the constructor,
     * which reads config and queues a network fetch.
     */
    private static OutboundWelcomeManager mOutboundWelcomeManager = new OutboundWelcomeManager();

    private Map<String /* cc or $outrouterId */, String /* image url */> mCache;
    private SharedPreferencesUtil config;

    public static OutboundWelcomeManager  getInstence(){
        return mOutboundWelcomeManager;
    }

    private OutboundWelcomeManager() {
        mCache = new ConcurrentHashMap<String, String>();
        config = Freepp.getConfig();
        // Filling from the saved copy first lets lookups work before the download finishes; with
        // nothing saved the map stays empty.
        fillCache(config.getString("key.outbound.ccrule", null));
        loadServiceProvider();
    }
    
    /**
     * Each call queues a separate fetch; calls are not merged.
     */
    public void loadServiceProvider() {
        ExecutorUtil.getHttpExecutor().execute(new LoadProviderRunnable());
    }
    
    /**
     * True as soon as any rule text has been saved, even text that failed to parse.
     */
    public boolean isHaveData() {
        return !TextUtils.isEmpty(config.getString("key.outbound.ccrule", null));
    }

    private class LoadProviderRunnable implements Runnable{
        
        @Override
        public void run() {
            HttpURLConnection urlConnection = null;
            BufferedReader read = null;
            try {
                URL url = new URL(PROVIDER_DOWNLOAD_URL);
                urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.setUseCaches(false);
                // A non-200 response leaves both the saved text and the map untouched.
                if (HttpURLConnection.HTTP_OK == urlConnection.getResponseCode()) {
                    InputStream resStream = urlConnection.getInputStream();
                    if (resStream != null) {
                        read = new BufferedReader(new InputStreamReader(resStream, "UTF-8"), 8192);
                        StringBuilder str = new StringBuilder();
                        String line;
                        // readLine drops the line breaks, so the lines are joined without
                        // separators.
                        while ((line = read.readLine()) != null) {
                            str.append(line);
                        }
                        // The text is saved before it is parsed, so invalid text replaces the
                        // saved copy while the map keeps its previous entries.
                        config.put("key.outbound.ccrule", str.toString());
                        fillCache(str.toString());
                        checkLogoIcon();
                    }
                } 
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (read != null) {
                    try {
                        read.close();
                    } catch (IOException e) {
                    }
                }
                if (urlConnection != null) {
                    urlConnection.disconnect();
                }
            }
        }
    }
    
    public synchronized void asyCheckLogoIcon() {
        ExecutorUtil.getHttpExecutor().execute(new Runnable() {
            
            @Override
            public void run() {
                checkLogoIcon();
            }
        });
    }

    /**
     * Needs mounted external storage and a non-empty URL; it gives up after 5 s to connect or 20 s
     * of reading. A body that does not decode as a bitmap writes no file.
     */
    private void downLoadImage(String urlstr, String saveFilePath) {
        HttpURLConnection urlConnection = null;
        if (!SDCardUtil.getExternalStorageCard()) {
            Print.w(TAG, "Sdcard is not mounted.");
        } else if (TextUtils.isEmpty(urlstr)) {
            Print.w(TAG, "OutboundManager download icon url is null.");
        } else {
            try {
                URL url = new URL(urlstr);
                urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.setReadTimeout(20 * 1000);
                urlConnection.setConnectTimeout(5 * 1000);
                urlConnection.setUseCaches(false);
                int code = urlConnection.getResponseCode();
                if (HttpURLConnection.HTTP_OK == code) {
                    Bitmap bitmap = BitmapFactory.decodeStream(urlConnection.getInputStream());
                    if (bitmap != null) {
                        ImageUtil.saveBitmap(bitmap, saveFilePath);
                    }
                } else {
                    Print.w(TAG, "server error code = " + code);
                }
            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                if (urlConnection != null) {
                    urlConnection.disconnect();
                }
            }
        }
    }
    
    /**
     * A router image wins when outbound is enabled and the router id is mapped and its file
     * exists. Otherwise it falls back to the current account's country code, and returns null when
     * neither has a file on disk.
     */
    public String getBgImage() {
        OutboundManager outboundManager = OutboundManager.getInstance();
        if (outboundManager.isOuboundEnabled()) {
            String outRouterId = outboundManager.getCurrentRouterId();
            if (!TextUtils.isEmpty(outRouterId) && mCache.containsKey(outRouterId)) {
                String path = getSavePath(mCache.get(outRouterId));
                if (path != null && new File(path).exists()) {
                    return path;
                }
            }
        }
        Account account = AccountManager.getInstance().getCurrentAccount();
        String cc = account == null ? null : account.countryCode;
        String path = TextUtils.isEmpty(cc) ? null : mCache.get(cc);
        if (!TextUtils.isEmpty(path)) {
            String fullPath = getSavePath(path);
            if (new File(fullPath).exists()) {
                return getSavePath(path);
            }
        }
        return null;
    }

    /**
     * Unlike getBgImage, once the router id is mapped its file check is final: a missing router
     * image returns false without consulting cc.
     */
    public boolean isShowOutboundWelUi(String cc) {
        OutboundManager mOutboundManager = OutboundManager.getInstance();
        if (mOutboundManager.isOuboundEnabled()) {
            String outRouterId = mOutboundManager.getCurrentRouterId();
            if (!TextUtils.isEmpty(outRouterId) && mCache.containsKey(outRouterId)) {
                return checkFile(mCache.get(outRouterId));
            }
        }
        if (!TextUtils.isEmpty(cc) && mCache.containsKey(cc)) {
            return checkFile(mCache.get(cc));
        }
        return false;
    }
    
    /**
     * Shares the instance monitor with fillCache, so the map is not cleared and refilled while
     * this method reads it.
     */
    private synchronized void checkLogoIcon() {
        Account account = AccountManager.getInstance().getCurrentAccount();
        if (account != null) {
            // cc
            String cc = account.countryCode;
            if (!TextUtils.isEmpty(cc) && !TextUtils.isEmpty(mCache.get(cc))) {
                String filePath = getSavePath(mCache.get(cc));
                File reFile = new File(filePath);
                // The country-code image is fetched only while outbound is disabled, and the
                // router image only while it is enabled. Each is fetched only if its file is
                // missing.
                if (!reFile.exists() && !OutboundManager.getInstance().isOuboundEnabled()) {
                      downLoadImage(mCache.get(cc), filePath);
                }
            }
        }
        // router id
        if (OutboundManager.getInstance().isOuboundEnabled()) {
            String outboundRouterId = OutboundManager.getInstance().getCurrentRouterId();
            if (!TextUtils.isEmpty(outboundRouterId) && !TextUtils.isEmpty(mCache.get(outboundRouterId))) {
                String filePath = mCache.get(outboundRouterId);
                String fileFullPath = getSavePath(filePath);
                if (!new File(fileFullPath).exists()) {
                    downLoadImage(filePath, fileFullPath);
                }
            }
        }
    }
    
    /**
     * Both "rule" and "router" arrays must be present. If either is missing, the exception comes
     * before clear(), so the old entries survive. A bad entry found after clear() leaves a partial
     * map. For example, rule [{cc:"886",android_l:"u1"}] and router [{via:"r7",android_l:"u2"}]
     * give {886→u1, r7→u2}. A router key equal to a country code overwrites it.
     */
    private synchronized void fillCache(String data){
        if(!TextUtils.isEmpty(data)){
            try {
                JSONObject jo = new JSONObject(data);
                JSONArray ccArray = jo.getJSONArray("rule");
                JSONArray outboundArray = jo.getJSONArray("router");
                mCache.clear();
                for(int i = 0 ; i < ccArray.length(); i++){
                    JSONObject tmp = ccArray.getJSONObject(i);
                    Print.d(TAG,tmp);
                    mCache.put(tmp.getString("cc"), tmp.getString("android_l"));
                }
                for(int j = 0 ; j < outboundArray.length() ; j++){
                    JSONObject tmp = outboundArray.getJSONObject(j);
                    Print.d(TAG,tmp);
                    mCache.put(tmp.getString("via"), tmp.getString("android_l"));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
    
    /**
     * Maps a URL to its local file: the image directory followed by the URL's MD5. An empty URL
     * gives null.
     */
    private static String getSavePath(String path){
        return TextUtils.isEmpty(path) ? null : new StringBuilder(ConvMMSConstant.IMAGE_PATH).append(Md5Util.getMD5(path)).toString();
    }

    /**
     * False for an empty URL; otherwise true only if the file already exists.
     */
    private static boolean checkFile(String path) {
        boolean result = false;
        if (!TextUtils.isEmpty(path)) {
            String savePath = getSavePath(path);
            File reFile = new File(savePath);
            result = reFile.exists();
        }
        return result;
    }

}
