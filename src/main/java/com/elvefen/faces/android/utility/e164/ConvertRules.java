/*
 * Reads rule files made of "key=value" lines into an ordered list of ConvertRule objects, then
 * runs numbers through them. The keys rule, raw and out gather the fields of one rule, and a rep
 * line closes it. convert tries the rules in list order and takes the first whose pattern matches.
 * For a recursive rule, it feeds the result back through the list. The loading and converting
 * methods are synchronized because each convert call resets the per-rule match counters and the
 * depth counter, which are shared.
 */
package com.elvefen.faces.android.utility.e164;

import android.text.TextUtils;

import com.elvefen.faces.android.utility.Print;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

/**
 * <p>
 * 读取规则文件并根据规则进行转换操作.
 * </p>
 * 
 */
public class ConvertRules {

	private static final String TAG = ConvertRules.class.getSimpleName();

	private String mVersion = null;
	private String mCountryCode = null;
	private ArrayList<ConvertRule> mRules = null;
	private int mRecursiveDepth = 0;

	public ConvertRules() {

		mRules = new ArrayList<ConvertRule>();

	}

	public synchronized void clearRules() {
		mRules.clear();
	}
	
	public synchronized void loadRules(InputStream data, String countryCode) throws IOException {
		clearRules();
		
		appendRules(data, countryCode);
	}
	
	
	public synchronized void appendRules(InputStream data, String countryCode) throws IOException {
		
		// The code passed with the latest stream replaces any earlier one.
		mCountryCode = countryCode;
		
		BufferedReader reader = new BufferedReader(new InputStreamReader(data));

		String line = null;
		String version = null;
		String ruleName = null;
		String rawPattern = null;

		String out = null;
		String rep = null;

		while ((line = reader.readLine()) != null) {

			line = line.trim();
			
			// Whole-line comments start with "#"; parseLine strips comments that follow a value.
			if (line.startsWith("#") || TextUtils.isEmpty(line)) {
				continue;
			}

			String[] kv = parseLine(line);

			if (kv == null) {
				continue;
			}

			if (kv[0].equalsIgnoreCase("version")) {
				version = kv[1];
				mVersion = version;
			} else if (kv[0].equalsIgnoreCase("rule")) {
				ruleName = kv[1];
			} else if (kv[0].equalsIgnoreCase("raw")) {
				rawPattern = kv[1];
			} else if (kv[0].equalsIgnoreCase("out")) {
				out = kv[1];
			} else if (kv[0].equalsIgnoreCase("rep")) {
				rep = kv[1];
			}

			// "rep" 行结束一条规则, 字段齐全时才加入
			if (kv[0].equalsIgnoreCase("rep")) {
				// A rep line that arrives before all four fields are set adds no rule and keeps
				// the fields gathered so far, so they carry into the next block.
				if (ruleName != null && rawPattern != null && out != null && rep != null) {
					ConvertRule rule = new ConvertRule(ruleName, rawPattern, out, rep);
					mRules.add(rule);
					line = null;
					version = null;
					ruleName = null;
					rawPattern = null;
					out = null;
					rep = null;
				}
			}
		}

		reader.close();
	}

	/**
	 * 
	 * <p>
	 * 根据transform的rule 计算转换link。
	 * </p>
	 * @param link
	 * @param cc
	 * @return converted link. might be null
	 * @see #loadRules(InputStream, String) load rules first.
	 */
	public synchronized String convert(String link, String cc) {
		// Clearing each count lets rules used in an earlier call match again; within one call, a
		// rule that has matched is skipped, so a recursive rule never applies to its own output.
		for (ConvertRule rule : mRules) {
			rule.setMatchTimes(0);
		}
		mRecursiveDepth = 0;

		String out = doConvert(link, cc);
		mRecursiveDepth = 0;
		return out;
	}

	private String doConvert(String link, String cc) {

		String tmp = null;
		// The check passes for depths 0 through 10, so a chain of recursive rules is cut off after
		// 11 levels, returning the latest intermediate result.
		if (mRecursiveDepth > 10) {
			Print.d(TAG, "\t\tRecursive depth > 10, return null");
			return link;
		}

		mRecursiveDepth ++;

		for (ConvertRule rule : mRules) {

			if (rule.getMatchTimes() > 0) {
				continue;
			}
			
			tmp = rule.convert(link, cc);
			
			if (tmp != null) {
				if (rule.isRecursive()) {
					Print.d(TAG, "\t\tDo recursive match:" + link + ", " + mRecursiveDepth);
					return doConvert(tmp, cc);
				} else {
					return tmp;
				}
			}
			
		}

		// When no rule matches, the input comes back unchanged, so at the top level the caller
		// gets the original number.
		return link;
	}

	

	/**
	 * Splits "key = value # note" into the trimmed pair {"key", "value"}. Returns null when no "="
	 * follows the first character, or when the split yields other than two parts: "out=a=b" gives
	 * three, and "out=" gives one, because split drops the trailing empty string.
	 */
	private String[] parseLine(String line) {
		String[] kv = null;

		int index = line.indexOf('#');

		if (index > 0) {
			line = line.substring(0, index);
		}

		index = line.indexOf('=');

		if (index > 0) {
			kv = line.split("=");
			if (kv.length != 2) {
				return null;
			}
		} else {
			return null;
		}

		kv[0] = kv[0].trim();
		kv[1] = kv[1].trim();

		return kv;
	}

	/**
	 * @return the version
	 */
	public String getVersion() {
		return mVersion;
	}
	
	/**
	 * @return the CountryCode
	 */
	public String getCountryCode() {
		return mCountryCode;
	}

}
