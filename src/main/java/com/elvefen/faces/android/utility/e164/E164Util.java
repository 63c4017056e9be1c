/*
 * Converts phone numbers to E.164 form for a country calling code, using rule files read from the
 * app's "phonerule" assets folder. On first use, the rules for a code are loaded from
 * "<code>.rul", followed by the shared "0.rul". They stay in a concurrent map until
 * clearLoadedRules empties it. The three conversion methods share the same input handling and rule
 * lookup. convertToE164 alone handles codes 66 and 65 directly.
 */
package com.elvefen.faces.android.utility.e164;

import android.content.res.AssetManager;
import android.text.TextUtils;

import com.elvefen.faces.android.entity.CountryCode;
import com.elvefen.faces.android.system.Freepp;
import com.elvefen.faces.android.utility.CCodeUtil;
import com.elvefen.faces.android.utility.Print;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.ConcurrentHashMap;

public class E164Util {

	private final static String TAG = E164Util.class.getSimpleName();

	/**
	 * Created eagerly when the class loads; the public constructor still allows separate
	 * instances, each with its own rule map.
	 */
	private static E164Util mInstance = new E164Util();

	public static final String PHONE_RULE_DIR = "phonerule";

	private ConcurrentHashMap<String, ConvertRules> mRuleMap;

	public static E164Util getInstance() {
		return mInstance;
	}

	public E164Util() {
		mRuleMap = new ConcurrentHashMap<String, ConvertRules>();
	}

	public String convertToE164(String phoneNumber, String ccode) {

		// Null or empty input is returned as given, while input made only of whitespace turns
		// empty after trimming and gives null.
		if (TextUtils.isEmpty(phoneNumber) || TextUtils.isEmpty(ccode)) {
			Print.i(TAG, "number was null.");
			return phoneNumber;
		}

		phoneNumber = phoneNumber.trim();
		ccode = ccode.trim();

		if (TextUtils.isEmpty(phoneNumber) || TextUtils.isEmpty(ccode)) {
			return null;
		}

		// "+886" and "886" select the same rules and the same "$CC" value.
		if (ccode.startsWith("+")) {
			ccode = ccode.substring(1);
		}

		if (ccode.equals("66")) {
			// Code "66" with "0812345678" gives "+66812345678", bypassing any rule file.
			return "+" + ccode + phoneNumber.replaceAll("^(0+)", "");
		}
		if (ccode.equals("65")) {
			return "+" + ccode + phoneNumber.replaceAll("^(0+)", "");
		}

		ConvertRules rules = null;

		rules = mRuleMap.get(ccode);

		// Loading runs outside any lock, so concurrent first calls can each read the files; the
		// map keeps whichever set is put last.
		if (rules == null) {

			loadPhoneRules(ccode);

			rules = mRuleMap.get(ccode);
		}

		String out = null;

		if (rules != null) {
			out = rules.convert(phoneNumber, ccode);
		}

		// null for code "0", which is never stored, or when reading the rules failed; otherwise
		// the rules' output, which is the trimmed number itself when no rule matches.
		return out;
	}
	
	public String convertToE164OutBound(String phoneNumber, String ccode) {

		if (TextUtils.isEmpty(phoneNumber) || TextUtils.isEmpty(ccode)) {
			Print.i(TAG, "number was null.");
			return phoneNumber;
		}

		phoneNumber = phoneNumber.trim();
		ccode = ccode.trim();

		if (TextUtils.isEmpty(phoneNumber) || TextUtils.isEmpty(ccode)) {
			return null;
		}

		if (ccode.startsWith("+")) {
			ccode = ccode.substring(1);
		}

		ConvertRules rules = null;

		rules = mRuleMap.get(ccode);

		if (rules == null) {

			loadPhoneRules(ccode);

			rules = mRuleMap.get(ccode);
		}

		String out = null;

		if (rules != null) {
			out = rules.convert(phoneNumber, ccode);
		}

		return out;
	}

	public String convertToE164NoUserCache(String phoneNumber, String ccode) {

		if (TextUtils.isEmpty(phoneNumber) || TextUtils.isEmpty(ccode)) {
			Print.i(TAG, "number was null.");
			return phoneNumber;
		}

		phoneNumber = phoneNumber.trim();
		ccode = ccode.trim();

		if (TextUtils.isEmpty(phoneNumber) || TextUtils.isEmpty(ccode)) {
			return null;
		}

		if (ccode.startsWith("+")) {
			ccode = ccode.substring(1);
		}

		ConvertRules rules = null;

		rules = mRuleMap.get(ccode);

		if (rules == null) {

			loadPhoneRules(ccode);

			rules = mRuleMap.get(ccode);
		}

		String out = null;

		if (rules != null) {
			out = rules.convert(phoneNumber, ccode);
		}

		return out;
	}
	
	public void clearLoadedRules() {
		mRuleMap.clear();
	}
	
	/**
	 * The country's own rules come first and the shared "0" rules are appended after them, so
	 * country rules win because convert takes the first match. A set is stored even when neither
	 * file exists, and then numbers pass through unchanged.
	 */
	private void loadPhoneRules(String cc) {
		try {
			InputStream dataStream = getRuleStream(cc);
			ConvertRules rules = new ConvertRules();
			
			if (dataStream != null) {
				rules.loadRules(dataStream, cc);
				dataStream.close();
			}
			

			if (!"0".equals(cc)) {
				dataStream = getRuleStream("0");
				if (dataStream != null) {
					rules.appendRules(dataStream, cc);
					dataStream.close();
				}
				
				mRuleMap.put(cc, rules);
			}

		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	private InputStream getRuleStream(String countrycode) {
		AssetManager am = Freepp.context.getAssets();

		InputStream stream = null;
		// Code "886" opens "phonerule/886.rul"; a missing asset is logged and yields null.
		String path = String.format("%s%s%s.rul", PHONE_RULE_DIR, File.separator, countrycode);

		try {
			stream = am.open(path);

		} catch (IOException e) {
			Print.e(TAG, "getRuleStream read file is failed. countrycode=" + countrycode);
			stream = null;
		}

		return stream;
	}
	
	/**
	 * Uses the code from CCodeUtil.getDefaultCCode and converts with the same steps as
	 * convertToE164, minus the 65 and 66 shortcut.
	 */
	public String getE164Number(String number) {

		CountryCode cCode = CCodeUtil.getDefaultCCode();
		Print.d(TAG, "country code " + cCode.getCountryCode());

		return convertToE164NoUserCache(number, cCode.getCountryCode());
	}
}
