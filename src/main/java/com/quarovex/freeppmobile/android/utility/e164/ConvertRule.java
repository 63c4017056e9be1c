/*
 * Holds one conversion rule: a regex that must match the whole raw number, and an output that is
 * either a ConvertFunction (text starting FUNC_) or a template string. Both the pattern and a
 * template have $RAW replaced by the number and $CC by the country code before use. convert
 * returns null on no match and counts matches, which ConvertRules uses to skip rules already
 * applied.
 */
package com.quarovex.freeppmobile.android.utility.e164;

public class ConvertRule {

	private static final String TAG = ConvertRule.class.getSimpleName();
	private String mRuleName = null;
	private String mRawPattern = null;
	private Object mOutRule = null;
	private boolean mRecursive = false;
	private int mMatchTimes = 0;

	public ConvertRule(String ruleName, String rawPattern, String outRule, String recursive) {
		mRuleName = ruleName;
		mRawPattern = rawPattern;

		if (outRule.startsWith("FUNC_")) {
			mOutRule = new ConvertFunction(outRule);
		} else {
			mOutRule = outRule;
		}

		// Only the text true, in any case, makes the rule recursive; null or any other value
		// leaves it off.
		if (recursive != null && recursive.equalsIgnoreCase("true"))
			mRecursive = true;
		else
			mRecursive = false;
	}
	
	public String convert(String rawNumber, String countryCode) {
	    String r = null;
		String rawPattern = replaceByRule(mRawPattern, rawNumber, countryCode);
		if (rawNumber.matches(rawPattern)) {
			mMatchTimes++;
			if (mOutRule instanceof ConvertFunction) {
				ConvertFunction f = (ConvertFunction)mOutRule;
				r = f.doFunction(rawNumber, countryCode);
			} else if (mOutRule instanceof String) {
				String convertedStr = mOutRule.toString();
				// For template +$CC$RAW, code 886 and number 912345678 this yields +886912345678.
				r = replaceByRule(convertedStr, rawNumber, countryCode);
			}
		}
		
		return r;
	}
	
	private String replaceByRule(String rule, String rawNumber, String ccode) {
		final String RAW = "$RAW";
		final String CC = "$CC";
		
		// replace $RAW to right raw_number
		rule = (rule.contains(RAW)) ? rule.replace(RAW, rawNumber) : rule;
		// replace $CC to right country code
		rule = (rule.contains(CC)) ? rule.replace(CC, ccode) : rule;
		
		return rule;
	}
	
	public String getRuleName() {
	    return mRuleName;
	}
	
	public String getRawPattern() {
	    return mRawPattern;
	}
	
	public String getOutRule() {
	    return mOutRule.toString();
	}
	
	public boolean isRecursive() {
	    return mRecursive;
	}
	
	public int getMatchTimes() {
	    return mMatchTimes;
	}
	
	public void setMatchTimes(int matchTimes) {
	    mMatchTimes = matchTimes;
	}
}
