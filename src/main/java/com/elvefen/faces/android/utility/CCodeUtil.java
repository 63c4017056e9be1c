/*
 * Reads country calling codes and flags from asset files. cc_new.txt is parsed once into a shared,
 * sorted list of CountryCode, and every lookup loads it lazily through getCountryCodeList before
 * scanning it in order by numeric code, two-letter code or index. cc_default.txt maps a numeric
 * code to one lower-case two-letter code in a separate lazy cache, which code lookups and flag
 * lookups consult first. SIM state and locale pick default countries. Flags are decoded from
 * flags/<letter>.png, with an unknown flag as fallback. Freepp.context must be set before any
 * loading method runs.
 */
package com.elvefen.faces.android.utility;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.elvefen.faces.android.entity.CountryCode;
import com.elvefen.faces.android.entity.InternationalPhone;
import com.elvefen.faces.android.system.Freepp;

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
	public static final String FLAGS_DIR = "flags";
	public static final String FLAG_SUFFIX = ".png";
	public static final String ERROR_CCODE = "0000";
	public static final String ERROR_CCODE_TWO_LETTER = "xx";
	
	/**
	 * Default Country Code
	 * read from the assets/cc_default.txt
	 */
	public static final class DefaultCountryCode {
		/**
		 * Filled by the first getCache call; it stays empty if the asset fails to open or holds no
		 * valid lines.
		 */
		private static Map<String, DefaultCountryCode> cache = new HashMap<String, DefaultCountryCode>();
		String cc;
		String letter;

		public DefaultCountryCode(String cc, String letter) {
			this.cc = cc;
			this.letter = letter;
		}
		public static Map<String, DefaultCountryCode> getCache() {
			// The map is rebuilt only while it is empty, so a missing asset or one without valid
			// lines is read again on every call.
			if (cache.size() == 0) {
				cache = new HashMap<String, DefaultCountryCode>();
				try {
					InputStream inputStream = Freepp.context.getAssets().open("cc_default.txt");
					BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
					String line = null;
					while ((line = reader.readLine()) != null) {
						if (line.startsWith("#"))
							continue;

						// Each line must have exactly two fields, for example "86|CN", which gives
						// key "86" and letter "cn". A later line with the same code replaces the
						// earlier one.
						String parts[] = line.split("\\|");
						if (parts == null || 2 != parts.length) {
							continue;
						}
						String cc = parts[0].trim();
						String letter = parts[1].toLowerCase(Locale.US).trim();
						cache.put(cc, new DefaultCountryCode(cc, letter));
					}
					reader.close();
					inputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			return cache;
		}
	}

	/**
	 * Shared by every lookup. Only load fills it, and clearData empties it so that the next
	 * getCountryCodeList call reloads and re-sorts it.
	 */
	private static ArrayList<CountryCode> mCcList = new ArrayList<CountryCode>();	
	private static final String TAG = "CCodeUtil";
	/**
	 * The sort rule takes effect only on the call that performs the load. Later calls return the
	 * list in the order it was given then, whatever rule they pass.
	 */
	public static synchronized ArrayList<CountryCode> getCountryCodeList(int sortRule) {
		if (mCcList.isEmpty()) {
			try {
				load();
			} catch (IOException e) {
				Print.e(TAG, "Load country code list failed", e);
				// Any entries read before the failure stay in the list unsorted. Because the list
				// is then not empty, later calls return it without loading again.
				return mCcList;
			}
			CountryCode.setSortRule(sortRule);
			Collections.sort(mCcList);
		}
		return mCcList;
	}
	
	/**
	 * Get the country code (one to three digits) at the start of an E.164 phone number.
	 * @param e164
	 * @return the country code, or null if none was found
	 */
	public static String getCountryCodeByE164(String e164) {
		if (TextUtils.isEmpty(e164)) {
			return null;
		} else if (!e164.startsWith("+")) {
			return null;
		} else if (e164.length() < 3) {
			return null;
		}
		String countryCode = null;
		boolean ret = false;
		// Tries the digits after '+' as prefixes of length 1, 2, then 3, shortest first, and
		// returns the first one isCCode accepts. For "+12025550100" it tries "1", then "12", then
		// "120". A three-character input such as "+12" tries only "1" and "12".
		int endIndex = 4;
		if(3 == e164.length()){
			endIndex = 3;
		}
		for(int index = 2 ; index <= endIndex ; index++){
			countryCode = e164.substring(1, index);
			ret = isCCode(countryCode);
			if(ret)
				return countryCode;
		}
		return null;

	}
	
	
	/**
	 * Loads the country list from cc_new.txt. Line format:
	 * [index]|[country_name]|[country_name_2]|[country_code]|[national_trunk_prefix]|[number_format]|[number_example](|[two_letter_country_code])
	 * @throws IOException
	 */
	private static void load() throws IOException {
		mCcList.clear();
		Print.d(TAG, "start load");
		InputStream ins = Freepp.context.getAssets().open("cc_new.txt");
		BufferedReader reader = new BufferedReader(new InputStreamReader(ins, "UTF-8"));
		String line = null;
		while ((line = reader.readLine()) != null) {
			if (line.startsWith("#"))
				continue;
			String parts[] = line.split("\\|");
			if (parts == null) {
				continue;
			}
			int count = parts.length;
			if(count == 7 || count == 8){
				// A non-numeric first field throws NumberFormatException, which is not caught here
				// and ends the load.
				int index = Integer.parseInt(parts[0]);
				String countryName = parts[1];
				String countryNameG1 = parts[2];
				String countryCode = parts[3];
				String trunkPrefix = parts[4];
				String format = parts[5];
				String example = parts[6];
				// A seven-field line gets an empty two-letter code, so two-letter lookups match it
				// only when they compare against an empty string.
				String twoLetterCountryCode = "";
				if(8 == count){
					// Upper-cased so that the exact comparison in getDefaultCCode, whose target is
					// also upper-cased, can match.
					twoLetterCountryCode = parts[7].toUpperCase(Locale.US);
				}
				CountryCode ccObj = new CountryCode(index, countryName, countryNameG1, twoLetterCountryCode,
					countryCode, trunkPrefix, format, example);
					mCcList.add(ccObj);
			}
		}
		mCcList.trimToSize();
		reader.close();	
		ins.close();
		Print.d(TAG, "end load size = " + mCcList.size());
	}

	/**
	 * Removes the '+' and the first country-code prefix that isCCode accepts. For example,
	 * "+14155550100" becomes "4155550100" if "1" is listed. The length check of at least 4 keeps
	 * substring(1, 4) in range, and an input with no recognized prefix is returned unchanged.
	 */
	public static String getRawNumber(String raw) {
		if (TextUtils.isEmpty(raw)) {
			return raw;
		} else if (!raw.startsWith("+")) {
			return raw;
		} else if (raw.length() < 4) {
			return raw;
		} else {
			int endIndex = 4;
			String code = null;
			boolean hasCC = false;
			for (int index = 2; index <= endIndex; index++){
				code = raw.substring(1, index);
				hasCC = isCCode(code);
				if(hasCC){
					return raw.substring(index);
				}
			}
			return raw;
		}
	}

	public static void clearData() {
		mCcList.clear();
	}

	/**
	 * Default two letter country code derived from the default locale.
	 * 
	 * @return
	 */
	public static String getDefaultTwoLetterCCode() {
		// Decides by language, not by region: "zh" gives CN only when the locale country is CN and
		// TW otherwise, "ar" gives AR, and every other language gives US.
		String locale = Locale.getDefault().getLanguage();
		String defaultCC = "US";
		if ("zh".equalsIgnoreCase(locale)) {
			defaultCC = "CN".equalsIgnoreCase(Locale.getDefault().getCountry()) ? "CN" : "TW";
		} else if ("ar".equalsIgnoreCase(locale)) {
			defaultCC = "AR";
		}
		return defaultCC;
	}

	/**
	 * Drops one leading '+' and then the code if the number starts with it. With code "44",
	 * "+447700900123" becomes "7700900123". An empty code returns raw untouched, '+' included, and
	 * an empty or null raw returns "".
	 */
	public static String getRawNumber(String code, String raw) {
		if (TextUtils.isEmpty(code)) {
			return raw;
		} else if (TextUtils.isEmpty(raw)) {
			return "";
		} else {
			if (raw.startsWith("+")) {
				raw = raw.substring(1);
			}
			return raw.startsWith(code) ? raw.substring(code.length()) : raw;
		}
	}

	/**
	 * Whether the given string is a known numeric country code.
	 * @param countryCode
	 * @return
	 */
	public static boolean isCCode(String countryCode) {
		if (TextUtils.isEmpty(countryCode)) {
			return false;
		} else if (countryCode.startsWith("+")) {
			return false;
		}
		// Ensures the list is loaded. Rule 1 matters only if this call triggers the first load.
		getCountryCodeList(1);
		for (CountryCode countryObj : mCcList) {
			if (countryCode.equals(countryObj.getCountryCode())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Country of the SIM card, or of the default locale, falling back to US.
	 * 
	 * @return
	 */
	public static CountryCode getDefaultCCode() {
		TelephonyManager telephonyManager = (TelephonyManager)	 Freepp.context.getSystemService(Context.TELEPHONY_SERVICE);
		String simCountry = null;
		String target = null;
		// The SIM's country is used only when the SIM reports it is ready; otherwise the locale's
		// country is used.
		if (null != telephonyManager && TelephonyManager.SIM_STATE_READY == telephonyManager.getSimState()) {
			simCountry = telephonyManager.getSimCountryIso();
			target = simCountry;
		}

		if (TextUtils.isEmpty(target)) {
			target = Locale.getDefault().getCountry();
		}
		target = target.toUpperCase(Locale.US);
		CountryCode targetCountry = null;
		CountryCode defaultCountry = null;
		getCountryCodeList(1);
		// The loop stops at the first two-letter match. The US entry is remembered during the
		// scan, so when nothing matches, the full scan finds US if the list contains it.
		for (CountryCode countryObj : mCcList) {
			if (target.equals(countryObj.getTwoLetterCountryCode())) {
				targetCountry = countryObj;
				break;
			}
			if ("US".equals(countryObj.getTwoLetterCountryCode())) {
				defaultCountry = countryObj;
			}
		}
		// Gives null when neither the target nor a US entry is in the list.
		targetCountry = (targetCountry == null ? defaultCountry : targetCountry);
		return targetCountry;
	}
	
	public static CountryCode getCCode(int index) {
		getCountryCodeList(1);
		for (CountryCode countryObj : mCcList) {
			if (countryObj.getIndex() == index) {
				return countryObj;
			}
		}
		return null;
	}
	
	public static String getTwoLetterCode(int index) {
		getCountryCodeList(1);
		for (CountryCode countryObj : mCcList) {
			if (countryObj.getIndex() == index) {
				return countryObj.getTwoLetterCountryCode();
			}
		}
		return "";
	}

	/**
	 * Get the index of the country for the given country code.
	 * 
	 * @param cc
	 * @return
	 */
	public static int getIndexByCc(String cc) {
		// Returned when nothing matches, so 0 also means "not found".
		int index = 0;
		String mLetter = "";
		getCountryCodeList(1);
		// An entry in cc_default.txt takes priority, so a code shared by several countries
		// resolves to the country with that letter. If that letter is absent from the list, the
		// result is 0. Codes without a default use the first list entry with the same numeric
		// code.
		DefaultCountryCode defaultCC = DefaultCountryCode.getCache().get(cc);
		if (null != defaultCC) {
			mLetter = defaultCC.letter;
		} else {
			for (CountryCode countryObj : mCcList) {
				if (cc.equals(countryObj.getCountryCode())) {
					return countryObj.getIndex();
				}
			}
		}
		for (CountryCode countryObj : mCcList) {
			if (countryObj.getTwoLetterCountryCode().equalsIgnoreCase(mLetter)) {
				return countryObj.getIndex();
			}
		}
		return index;
	}

	/**
	 * Get the lower case two letter code for the given country code.
	 * 
	 * @param cc
	 * @return
	 */
	public static String getCountryLetterByCc(String cc) {
		// Returns the lower-case letter, taken from cc_default.txt when it lists the code and
		// otherwise from the first matching list entry. Returns "" when neither source has the
		// code.
		String mLetter = "";
		DefaultCountryCode defaultCC = DefaultCountryCode.getCache().get(cc);
		if (null == defaultCC) {
			getCountryCodeList(1);
			for (CountryCode countryObj : mCcList) {
				if (cc.equals(countryObj.getCountryCode())) {
					return countryObj.getTwoLetterCountryCode().toLowerCase(Locale.US);
				}
			}
		} else {
			mLetter = defaultCC.letter;
		}
		return mLetter;
	}

	/**
	 * Load the flag for a two letter country code from the assets.
	 * 
	 * @param letter
	 * @return
	 */
	public static Bitmap getFlag(String letter) {
		// Null and "xx" give null rather than the unknown flag. Any other letter without an asset
		// falls back to the unknown flag.
		if(null == letter || ERROR_CCODE_TWO_LETTER.equals(letter))
			return null;
		Bitmap mFlagBitmap = null;
		// For example, "TW" gives "flags/tw.png".
		String flagPath = FLAGS_DIR + File.separator + letter.toLowerCase(Locale.US) + FLAG_SUFFIX;
		try {
			InputStream ins = Freepp.context.getResources().getAssets().open(flagPath);
			mFlagBitmap = BitmapFactory.decodeStream(ins);
			ins.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		if (null == mFlagBitmap) {
			// Covers both a failure to open the asset and a stream that decodes to null.
			mFlagBitmap = getUnknownFlag();
		}
		return mFlagBitmap;
	}

	/**
	 * getUnknownFlag: the flag returned when no flag matches the query
	 * 
	 * @return Bitmap
	 */
	public static Bitmap getUnknownFlag() {
		Bitmap mFlagBitmap = null;
		String flagPath = FLAGS_DIR + File.separator + "unknown" + FLAG_SUFFIX;
		try {
			InputStream ins = Freepp.context.getResources().getAssets().open(flagPath);
			mFlagBitmap = BitmapFactory.decodeStream(ins);
			ins.close();
		} catch (IOException e) {
			e.printStackTrace();
		}

		// Null if the unknown flag asset itself cannot be opened or decoded.
		return mFlagBitmap;
	}

	/**
	 * Get the country flag by country code, looked up in cc_default.txt
	 * 
	 * @param country
	 * @return Bitmap
	 */
	public static Bitmap getFlagByCountry(String country) {
		if(TextUtils.isEmpty(country)){
			return null;
		}
		// Uses only cc_default.txt, so a code it does not list gives null rather than the unknown
		// flag.
		DefaultCountryCode cc = DefaultCountryCode.getCache().get(country);

		Bitmap countryFlag = null;
		if (null != cc) {
			countryFlag = getFlag(cc.letter);
		}
		return countryFlag;
	}

	/**
	 * @param twoLetterCode
	 * @return the numeric country code
	 */
	public static String getCCode(String twoLetterCode) {
		if (TextUtils.isEmpty(twoLetterCode))
			return "";
		getCountryCodeList(1);
		// The comparison ignores case, and the first matching entry wins.
		for (CountryCode countryObj : mCcList) {
			if (twoLetterCode.equalsIgnoreCase(countryObj.getTwoLetterCountryCode()))
				return countryObj.getCountryCode();
		}
		return "";

	}


	public static String getCountryName(String twoLetterCode) {
		if (TextUtils.isEmpty(twoLetterCode))
			return "";
		getCountryCodeList(1);
		for (CountryCode countryObj : mCcList) {
			if (twoLetterCode.equalsIgnoreCase(countryObj.getTwoLetterCountryCode()))
				return countryObj.getCountryName();
		}
		return "";
	}

	/**
	 * Country of the SIM card, otherwise the country with the given index.
	 * 
	 * @param index
	 * @return
	 */
	public static CountryCode getCCodeBySimOrIndex(int index) {
		TelephonyManager simTelephonyManager = (TelephonyManager) Freepp.context.getSystemService(Context.TELEPHONY_SERVICE);
		String simCountry = null;
		if (null != simTelephonyManager && TelephonyManager.SIM_STATE_READY == simTelephonyManager.getSimState()) {
			simCountry = simTelephonyManager.getSimCountryIso();
		}
		CountryCode targetCountry = null;
		getCountryCodeList(1);
		// A SIM match ends the loop and wins. An index match is kept but the scan continues, so a
		// later SIM match replaces it, and among entries sharing the index the last one wins.
		// Returns null if nothing matches.
		for (int i = 0; i < mCcList.size(); i++) {
			if (null != simCountry && simCountry.equalsIgnoreCase(mCcList.get(i).getTwoLetterCountryCode())) {
				targetCountry = mCcList.get(i);
				break;
			} else if (null != mCcList.get(i) && mCcList.get(i).getIndex() == index) {
				targetCountry = mCcList.get(i);
			}
		}
		return targetCountry;
	}

	 /**
     * @return the display name of the country of the current configuration locale
     */
    public static String getDisplayCountry() {
        return Freepp.context.getResources().getConfiguration().locale.getDisplayCountry();
    }
    
    /**
     * @return the country of the current configuration locale
     */
    public static String getCountry() {
        return Freepp.context.getResources().getConfiguration().locale.getCountry();
    }

	/**
	 * @method splitCountryCodeAndPhone
	 * @description split international phone number to countryCode and phone
	 * @param str
	 * @return an empty InternationalPhone if str does not match the format.
	 */
	public static InternationalPhone splitCountryCodeAndPhone(String str) {
		// Expects digits with no '+'. Every prefix of length 1 to 3 is checked and neither loop
		// stops early, so the longest listed prefix wins. str needs at least three characters,
		// because substring(0, 3) is always taken.
		InternationalPhone phone = new InternationalPhone();
		// Assigns the field the same list that getCountryCodeList returns.
		mCcList = getCountryCodeList(1);
		for (int i = 1; i < 4; i++) {
			String countryCode = str.substring(0, i);
			for (int j = 0; j < mCcList.size(); j++) {
				if (countryCode.equals(mCcList.get(j).getCountryCode())) {
					phone = new InternationalPhone(countryCode, str.substring(i, str.length()));
				}
			}
		}
		// When no prefix matched, the default-constructed phone is returned.
		if (phone.isEmpty()) {
			Print.e(TAG, "International Number is not confirm to the format !");
		}
		return phone;
	}

}
