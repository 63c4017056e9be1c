/*
 * Holds one conversion rule: a regular expression that a number must match in full, plus an
 * output. The output is a text template, or a ConvertFunction when the text begins with "FUNC_".
 * Before use, "$RAW" is replaced by the input number and "$CC" by the country code. The match
 * counter and the recursive flag are read by the rule list that drives the conversion.
 */
package com.elvefen.faces.android.utility.e164;

/**
 * <p>
 * 解析Rule并提供转换函数convert.
 * </p>
 * 
 */
public class ConvertRule {

	private static final String TAG = ConvertRule.class.getSimpleName();
	
	private String mRuleName = null;
	private String mRawPattern = null;
	private Object mOutRule = null;
	private boolean mRecursive = false;
	private int mMatchTimes = 0;
	
	/**
	 * 初始化Rule 使用。
	 * @param ruleName 规则名称，可以多个rule公用同一个名称
	 * @param rawPattern 匹配原始串
	 * @param out 匹配原始串后的输出结果
	 * @param rep 是否再次匹配 输出结果
	 */
	public ConvertRule(String ruleName, String rawPattern, String out, String rep) {
		mRuleName = ruleName;
		mRawPattern = rawPattern;
		
		// An out value such as "FUNC_REPLACE_ALL(-,)" is parsed here, so a malformed function text
		// makes the constructor throw IllegalArgumentException.
		if (out.startsWith("FUNC_")) {
			mOutRule = new ConvertFunction(out);
		} else {
			mOutRule = out;
		}
		
		// Only "true", in any letter case, marks the rule recursive; null or any other text does
		// not.
		if (rep != null && rep.equalsIgnoreCase("true")) {
			mRecursive = true;
		} else {
			mRecursive = false;
		}
	}
	
	
	/**
	 * 根据初始化Rule时传递的Rule，对调用者传递的param进行转换。
	 * @param param
	 * @param cc
	 * @return 符合Rule的参数，返回null 表示不符合Rule
	 */
	public String convert(String param, String cc) {

		String rawCopy = param;
		
		// The pattern is filled in before matching: "$CC\d{8}" with cc "886" becomes "886\d{8}",
		// which the whole of "88612345678" matches.
		String patternWithCode = replaceByRule(mRawPattern, rawCopy, cc);
		
		boolean match = rawCopy.matches(patternWithCode);
		
		if (!match) {
			return null;
		}
		
		// The count lets the rule list skip this rule for the rest of one conversion.
		mMatchTimes ++;
		String ret = null;
		
		if (mOutRule instanceof ConvertFunction) {
			ConvertFunction func = (ConvertFunction) mOutRule;
			ret = func.doFunction(rawCopy, cc);
		} else if (mOutRule instanceof String){
			// A template such as "+$RAW" with input "88612345678" gives "+88612345678".
			ret = replaceByRule(mOutRule.toString(), rawCopy, cc);
		}
		return ret;
	}

	
	private String replaceByRule(String rule, String rawPara, String cc) {
		String result = rule;

		if (rule.contains("$RAW")) {
			result = rule.replace("$RAW", rawPara);
		}

		if (result.contains("$CC")) {
			result = result.replace("$CC", cc);
		}

		return result;
	}
	
	/**
	 * 得到这个Rule的名称
	 * @return
	 */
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
	
	public void setMatchTimes(int times) {
		mMatchTimes = times;
	}

}
