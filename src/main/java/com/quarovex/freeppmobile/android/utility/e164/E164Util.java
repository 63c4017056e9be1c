/*
 * Converts phone numbers to E.164 form through per-country ConvertRules held by one shared
 * instance. On first use of a country code, taken without any leading +, loadPhoneRules reads
 * phonerule/<code>.rul from the app assets, appends the shared phonerule/0.rul, and caches the
 * result in a concurrent map. convertToE164 and convertToE164NoUserCache then run the cached
 * rules. clearLoadedRules empties the cache, so later calls reload from assets.
 */
package com.quarovex.freeppmobile.android.utility.e164;

import android.content.res.AssetManager;
import android.text.TextUtils;

import com.quarovex.freeppmobile.android.system.Freepp;
import com.quarovex.freeppmobile.android.utility.Print;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.ConcurrentHashMap;

public class E164Util {

    private static final String TAG = E164Util.class.getSimpleName();
    private static E164Util mInstance = new E164Util();
    private ConcurrentHashMap<String, ConvertRules> mRuleMap = new ConcurrentHashMap<String, ConvertRules>();
    
    public static final String PHONE_RULE_DIR = "phonerule";
    
    public static E164Util getInstance() {
        return mInstance;
    }
    
    public String convertToE164(String rawNumber, String countryCode) {
        // Null or empty input is returned as is, while input that is only whitespace yields null
        // after trimming.
        if (TextUtils.isEmpty(rawNumber) || TextUtils.isEmpty(countryCode)) {
            Print.i(TAG, "number was null.");
            return rawNumber;
        }
        rawNumber = rawNumber.trim();
        countryCode = countryCode.trim();
        
        if (TextUtils.isEmpty(rawNumber) || TextUtils.isEmpty(countryCode)) {
            return null;
        }
        
        String ccode = (countryCode.startsWith("+")) ? countryCode.substring(1)
                : countryCode;
        String convertedNumber = null;
        // Two callers that miss at once may both load the rules; the last put replaces the other.
        ConvertRules cr = mRuleMap.get(ccode);
        if (cr==null){
            loadPhoneRules(ccode);
            cr = mRuleMap.get(ccode);
        }
        if (cr != null) {
            convertedNumber = cr.convert(rawNumber, ccode);
        }
        return convertedNumber;
    }
    
    public String convertToE164NoUserCache(String rawNumber, String countryCode) {
        if (TextUtils.isEmpty(rawNumber) || TextUtils.isEmpty(countryCode)) {
            Print.i(TAG, "number was null.");
            return rawNumber;
        }
        rawNumber = rawNumber.trim();
        countryCode = countryCode.trim();
        
        if (TextUtils.isEmpty(rawNumber) || TextUtils.isEmpty(countryCode)) {
            return null;
        }
        
        String ccode = (countryCode.startsWith("+")) ? countryCode.substring(1)
                : countryCode;
        String convertedNumber = null;
        // cachedNumber is always false here, so this method takes the same path as convertToE164.
        boolean cachedNumber = false;
        if (!cachedNumber) {
            ConvertRules cr = mRuleMap.get(ccode);
            if (cr==null){
                loadPhoneRules(ccode);
                cr = mRuleMap.get(ccode);
            }
            if (cr != null) {
                convertedNumber = cr.convert(rawNumber, ccode);
            }
        }
        return convertedNumber;
    }
    
    public void clearLoadedRules() {
        mRuleMap.clear();
    }
    
    private void loadPhoneRules(String countryCode) {
        try {
            InputStream is = getRuleStream(countryCode);
            ConvertRules cr = new ConvertRules();
            if (is!=null){
                cr.loadRules(is, countryCode);
                is.close();
            }

            // Code 0 names the shared rule file, so its rules are never cached and convertToE164
            // returns null for it. Any other code is cached even when neither file exists, and its
            // empty rule set then returns every number unchanged.
            if (!countryCode.equals("0")) {
                InputStream defaultIS = getRuleStream("0");
                if (defaultIS!=null){
                    cr.appendRules(defaultIS, countryCode);
                    defaultIS.close();
                }
                mRuleMap.put(countryCode, cr);
            }
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }
    
    private InputStream getRuleStream(String countryCode) {
        AssetManager mgr = Freepp.context.getAssets();
        InputStream is = null;
        // For code 886 this gives phonerule, the platform separator, then 886.rul.
        String filename = String.format("%s%s%s.rul", PHONE_RULE_DIR, File.separator, countryCode);
        try {
            is = mgr.open(filename);
        } catch (IOException e) {
            Print.e(TAG, "getRuleStream read file is failed. countrycode=" + countryCode);
        }
        return is;
    }
    
}
