/*
 * Loads a dialing-code table from the app asset "cc_new.txt" into a static list and answers
 * lookups against it. The list is filled lazily and sorted on first use, and `clearData` empties
 * it so the next lookup reloads. Lookups cover whether a prefix is a known dialing code, stripping
 * that code from "+"-prefixed numbers, and mapping between dialing code, two-letter code, index
 * and name. A second asset, "cc_default.txt", is read into `DefaultCountryCode`'s map from dialing
 * code to a lowercase two-letter code, and `getIndexByCc`, `getCountryLetterByCc` and
 * `getFlagByCountry` consult that map first. Flags are decoded from assets under "flags/", and
 * every asset read goes through `Freepp.context`, which must be set before any call.
 */
package com.quarovex.freeppmobile.android.utility;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.quarovex.freeppmobile.android.entity.CountryCode;
import com.quarovex.freeppmobile.android.system.Freepp;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class CCodeUtil {
	private static final String TAG = CCodeUtil.class.getSimpleName();
	
	public static final String FLAGS_DIR = "flags";
	public static final String FLAG_SUFFIX = ".png";
	public static final String ERROR_CCODE = "0000"; 
	public static final String ERROR_CCODE_TWO_LETTER = "xx"; 
	
	/**
	 * Shared cache filled by `load`; an empty list means "not loaded", so each later lookup
	 * retries the load.
	 */
	private static ArrayList<CountryCode> mCcList = new ArrayList<CountryCode>();
	
	/**
	 * Loads and sorts only while the list is empty, so `sortRule` takes effect only on the call
	 * that loads; later calls return the list as it already is. If `load` throws, any entries it
	 * read stay in the list, which is returned unsorted.
	 */
	public static ArrayList<CountryCode> getCountryCodeList(int sortRule) {
		if (mCcList.isEmpty()){
			try {
				load();
			} catch (IOException e) {
				Print.e(TAG, "Load country code list failed", e);
				return mCcList;
			}
			// `CountryCode`'s static sort rule is set before sorting so that `Collections.sort`
			// orders by it.
			CountryCode.setSortRule(sortRule);
			Collections.sort(mCcList);
		}
		
		return mCcList;
	}
	
	/**
	 * Tries the digits after "+" as a 1-digit, then 2-digit, then 3-digit code and returns the
	 * first known one, so shorter codes win. For example, with "+8613800", "8" is tried first,
	 * then "86". Returns null for an empty input, one without "+", one shorter than 3 characters,
	 * or when no prefix matches.
	 */
	public static String getCountryCodeByE164(String e164Number) {
		String ccode = null;
		if (TextUtils.isEmpty(e164Number)) {
			return ccode;
		}
		
		if (!e164Number.startsWith("+")){
			return ccode;
		}
		
		if (e164Number.length() < 3) {
			return ccode;
		}
		
		// `len` is the exclusive end index for `substring`: 3 allows at most two digits when the
		// input is exactly "+dd", and 4 allows up to three digits otherwise.
		int len = 3;
		if (3 != e164Number.length()) {
			len = 4;
		}
		
		for (int i = 2; i <= len; i++) {
			ccode = e164Number.substring(1, i);
			if (isCCode(ccode)) {
				return ccode;
			}
		}
		
		return null;
	}
	
	/**
	 * Each line that does not start with "#" is split on "|" and must have 7 or 8 fields. The
	 * fields are: an integer index, a dialing code, then pinyin, simName, transName, engName and
	 * esName, and an optional two-letter code stored uppercase. A non-numeric first field throws
	 * `NumberFormatException`, which is not caught here or in `getCountryCodeList`.
	 */
	private static void load() throws IOException {
		mCcList.clear();
		
		Print.d(TAG, "start load");
		Context context = Freepp.context;
		InputStream is = context.getAssets().open("cc_new.txt");
		BufferedReader br = new BufferedReader(new InputStreamReader(is, "UTF-8"));
		String str = null;
		while ((str = br.readLine()) != null) {
			if (str.startsWith("#")){
				continue;
			}
			
			// `split` takes a regex, so the pipe is escaped. Trailing empty fields are dropped, so
			// a line ending in "|" counts fewer fields.
			String[] strs = str.split("\\|");
			if (null == strs) {
				continue;
			}
			
			if (7 != strs.length && 8 != strs.length) {
				continue;
			}
			
			int index = Integer.parseInt(strs[0]);
			String cc = strs[1];
			String pinyin = strs[2];
			String simName = strs[3];
			String transName = strs[4];
			String engName = strs[5];
			String esName = strs[6];
			// Seven-field lines get an empty two-letter code.
			String tcc = "";
			if (8 == strs.length) {
				tcc = strs[7].toUpperCase(Locale.US);
			}
			
			CountryCode ccObj = new CountryCode(index, cc, pinyin, tcc,
					simName, transName, engName, esName);
			mCcList.add(ccObj);
		}
		
		mCcList.trimToSize();
		
		br.close();
		is.close();
		Print.d(TAG, "end load size = " + mCcList.size());
	}
	
	/**
	 * Strips the first known 1–3 digit code after "+"; for example, "+8613800" becomes "13800"
	 * once "86" matches. Inputs shorter than 4 characters, or with no matching prefix, come back
	 * unchanged, "+" included.
	 */
	public static String getRawNumber(String e164Number){
		if (!TextUtils.isEmpty(e164Number) && e164Number.startsWith("+") && (e164Number.length() >= 4)) {
			for(int i = 2; i <= 4; i++){
				String ccode = e164Number.substring(1, i);
				if (isCCode(ccode)) {
					e164Number = e164Number.substring(i);
					break;
				}
			}
		}
		return e164Number;
	}
	
	public static void clearData(){
		mCcList.clear();
	}
	
	/**
	 * Defaults to "US". A Chinese-language locale maps to "CN" only when its country is CN, and an
	 * "ar" language maps to "AR".
	 */
	public static String getDefaultTwoLetterCCode() {
		String two = "US";
		String language = Locale.getDefault().getLanguage();
		if ("zh".equalsIgnoreCase(language)) {//Chinese language
			String c = Locale.getDefault().getCountry();
			if ("CN".equalsIgnoreCase(c)) {
				two = "CN";
			} else {
				two = "TW";//use Taiwan default
			}
		} else if ("ar".equalsIgnoreCase(language)) {
			two = "AR";
		}
		return two;
	}
	
	/**
	 * Drops a leading "+", then the given code if what remains starts with it; for example, ccode
	 * "1" with "+15551234" gives "5551234". An empty ccode returns the input unchanged (null
	 * included), and an empty number returns "".
	 */
	public static String getRawNumber(String ccode, String e164Number){
		String ret = e164Number;
		
		if (TextUtils.isEmpty(ccode)) {
			return e164Number;
		}
		
		if (TextUtils.isEmpty(e164Number)) {
			return "";
		}
		
		if (e164Number.startsWith("+")) {
			ret = e164Number.substring(1); 
		}
		
		if (ret.startsWith(ccode)) {
			ret = ret.substring(ccode.length());
		}
		
		return ret;
	}
	
	/**
	 * Exact string match against loaded dialing codes by a linear scan, loading the list with sort
	 * rule 1 if needed. Empty input, or input starting with "+", is false.
	 */
	public static boolean isCCode(String ccode){
		boolean ret = false;
		if (TextUtils.isEmpty(ccode) || ccode.startsWith("+")) {
			return false;
		}
		
		getCountryCodeList(1);
		for(CountryCode cc : mCcList) {
			if (ccode.equals(cc.getCountryCode())) {
				ret = true;
				break;
			}
		}
		
		return ret;
	}
	
	/**
	 * Takes the SIM's country ISO only when the SIM state is ready, otherwise the locale's
	 * country. Returns the entry with that two-letter code, else the "US" entry, else null.
	 */
	public static CountryCode getDefaultCCode() {
		TelephonyManager telMgr = (TelephonyManager) Freepp.context.getSystemService(Context.TELEPHONY_SERVICE);
		String country = null;
		if (null != telMgr && TelephonyManager.SIM_STATE_READY == telMgr.getSimState()) {
			country = telMgr.getSimCountryIso();
		}
		
		if (TextUtils.isEmpty(country)) {
			country = Locale.getDefault().getCountry();
		}
		
		// Uppercased because `load` stores two-letter codes uppercase. An empty locale country
		// matches nothing, so the method falls back to US.
		country = country.toUpperCase(Locale.US);
		
		CountryCode code = null;
		CountryCode us = null;
		
		getCountryCodeList(1);
		for(CountryCode cc : mCcList) {
			if (country.equals(cc.getTwoLetterCountryCode())) {
				code = cc;
				break;
			}
			
			if("US".equals(cc.getTwoLetterCountryCode())) {
				us = cc;
			}
		}
		
		if (null == code) {
			code = us;
		}
		
		return code;
	}
	
	/**
	 * Linear search on the table index; returns null when no entry has it.
	 */
	public static CountryCode getCCode(int index) {
		getCountryCodeList(1);
		for(CountryCode cc : mCcList) {
			if (cc.getIndex() == index) {
				return cc;
			}
		}
		
		return null;
	}
	
	/**
	 * When the default map has `cc`, its lowercase letter is matched case-insensitively against
	 * the list's uppercase codes. Otherwise the first entry with that dialing code wins. If
	 * neither finds a match, `two` stays "" and the second loop returns the first entry with an
	 * empty two-letter code, or 0.
	 */
	public static int getIndexByCc(String cc) {
		int ret = 0;
		String two = "";
		getCountryCodeList(1);
		DefaultCountryCode c = CCodeUtil.DefaultCountryCode.getCache().get(cc);
		if (null == c) {
			for(CountryCode countryc : mCcList) {
				if (cc.equals(countryc.getCountryCode())) {
					return countryc.getIndex();
				}
			}
		} else {
			two = c.letter;
		}
		
		for(CountryCode countryc : mCcList) {
			if (countryc.getTwoLetterCountryCode().equalsIgnoreCase(two)) {
				ret = countryc.getIndex();
				break;
			}
		}
		
		return ret;
	}
	
	/**
	 * Returns a lowercase letter from the default map when present. Otherwise it takes the first
	 * list entry with that dialing code, or returns "" if none has it.
	 */
	public static String getCountryLetterByCc(String cc) {
		String two = "";
		DefaultCountryCode c = CCodeUtil.DefaultCountryCode.getCache().get(cc);
		if (null == c) {
			getCountryCodeList(1);
			for(CountryCode countryc : mCcList) {
				if (cc.equals(countryc.getCountryCode())) {
					two = countryc.getTwoLetterCountryCode().toLowerCase(Locale.US);
					break;
				}
			}
			
			return two;
		}
		
		return c.letter;
	}
	
	/**
	 * Null or "xx" (`ERROR_CCODE_TWO_LETTER`) returns null. Otherwise it reads "flags/<lowercase
	 * code>.png", and a missing or undecodable asset falls back to `getUnknownFlag`, which may
	 * itself return null.
	 */
	public static Bitmap getFlag(String twoLetterCCode) {
		if (null == twoLetterCCode || "xx".equals(twoLetterCCode)) {
			return null;
		}
		
		Bitmap b = null;
		
		String fileName = FLAGS_DIR + File.separator + twoLetterCCode.toLowerCase(Locale.US) + FLAG_SUFFIX;
		
			InputStream ins = null;
			try {
				ins = Freepp.context.getResources().getAssets().open(fileName);
				b = BitmapFactory.decodeStream(ins);
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				if (null != ins) {
					try {
						ins.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
			
		if (null == b) {
			b = getUnknownFlag();
		}
		
		return b;
	}
	
    /**
     * Has no further fallback: returns null if the asset cannot be opened or decoded.
     */
    public static Bitmap getUnknownFlag() {
        Bitmap b = null;
        String fileName = FLAGS_DIR + File.separator + "unknown" + FLAG_SUFFIX;
        InputStream ins;
        try {
            ins = Freepp.context.getResources().getAssets().open(fileName);
            b = BitmapFactory.decodeStream(ins);
            ins.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return b;
    }
	
	/**
	 * Only dialing codes present in the default map yield a flag; any other code returns null
	 * rather than the unknown flag.
	 */
	public static Bitmap getFlagByCountry(String ccode) {
		if (TextUtils.isEmpty(ccode))
			return null;
		
		Bitmap c = null;
		DefaultCountryCode code = (DefaultCountryCode) DefaultCountryCode.getCache().get(ccode);
		if(code != null){
			c = getFlag(code.letter);
		}
		
		return c;
	}
	
	/**
	 * Returns the dialing code of the first entry whose two-letter code matches
	 * case-insensitively, or "" if none does.
	 */
	public static String getCCode(String ccodeTwoLetter){
		if (TextUtils.isEmpty(ccodeTwoLetter)) {
			return "";
		}
		
		getCountryCodeList(1);
		for(CountryCode cc : mCcList) {
			if (ccodeTwoLetter.equalsIgnoreCase(cc.getTwoLetterCountryCode())) {
				return cc.getCountryCode();
			}
		}
		
		return "";
	}
	
	/**
	 * Same case-insensitive two-letter match as `getCCode(String)`, returning
	 * `CountryCode.getCountryName()`, or "" when nothing matches.
	 */
	public static String getCountryName(String ccodeTwoLetter) {
		if (TextUtils.isEmpty(ccodeTwoLetter)) {
			return "";
		}
		
		getCountryCodeList(1);
		for(CountryCode cc : mCcList) {
			if (ccodeTwoLetter.equalsIgnoreCase(cc.getTwoLetterCountryCode())) {
				return cc.getCountryName();
			}
		}
		
		return "";
	}
	
	/**
	 * Pairs a dialing code with its default two-letter code; the package-private fields are read
	 * directly by `CCodeUtil`.
	 */
	public static final class DefaultCountryCode {
		  String cc;
		  String letter;
		  /**
		   * Keyed by trimmed dialing code. Empty means "not loaded", so a failed or empty read is
		   * retried on the next `getCache` call.
		   */
		  private static Map<String, DefaultCountryCode> cache = new HashMap<String, DefaultCountryCode>();

		  public DefaultCountryCode(String cc, String letter){
		    this.cc = cc;
		    this.letter = letter;
		  }

		  /**
		   * Reads lines that do not start with "#" and have exactly two "|"-separated fields,
		   * storing the trimmed code and the lowercased, trimmed letter. A repeated code
		   * overwrites the earlier entry. I/O errors are printed, and whatever was read so far is
		   * returned.
		   */
		  public static Map<String, DefaultCountryCode> getCache(){
		    if (cache.size() == 0) {
		      cache = new HashMap<String, DefaultCountryCode>();
		      
		    	InputStream is = null;
		    	BufferedReader br;	    	
		    	try {
		    		is = Freepp.context.getAssets().open("cc_default.txt");
		    		br = new BufferedReader(new InputStreamReader(is, "UTF-8"));
		    		
		    		String str = null;
		    		while ((str = br.readLine()) != null) {
		    			if (str.startsWith("#")){
		    				continue;
		    			}
		    			
		    			String[] strs = str.split("\\|");
		    			if (null == strs) {
		    				continue;
		    			}
		    			
		    			if (2 != strs.length) {
		    				continue;
		    			}
		    			
		    			String cc = strs[0].trim();
		    			String letter = strs[1].toLowerCase(Locale.US).trim();
		    			
		    			DefaultCountryCode ccObj = new DefaultCountryCode(cc, letter);
		    			cache.put(cc, ccObj);
		    		}
		    		
		    		br.close();
		    		is.close();
		    	} catch (IOException e) {
		    		e.printStackTrace();
		    	}
		    }

		    return cache;
		  }
	}
}
