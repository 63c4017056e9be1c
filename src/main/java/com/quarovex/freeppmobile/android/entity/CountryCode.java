/*
 * Describes one dialing-code entry, with names in simplified Chinese, traditional Chinese, English
 * and Spanish. The shared static sort rule, set through setSortRule, decides which field compareTo
 * orders by, so one call changes the ordering of every instance at once. getCountryName and
 * setSortRule both choose a language from the default Locale, and toString pads short codes so
 * that list entries line up.
 */
package com.quarovex.freeppmobile.android.entity;

import java.text.Collator;
import java.util.Locale;

public class CountryCode implements Comparable<CountryCode>{
	
	public static final int SORT_RULE_COUNTRY_CODE = 0;
	public static final int SORT_RULE_NAME = 1;
	private static final int SORT_RULE_SIM_NAME = 2;
	private static final int SORT_RULE_TRANS_NAME = 3;
	private static final int SORT_RULE_ENG_NAME = 4;
	
	/**
	 * Static, so the rule is shared by all instances. It starts as simplified-Chinese collation
	 * until setSortRule is called.
	 */
	private static int mCurrentSortRule = SORT_RULE_SIM_NAME;
	
	private String mCountryCode = null;
	private String mMobileCountryCode = null;
	/**
	 * Empty unless the eight-argument constructor sets it; the other fields default to null.
	 */
	private String mTwoLetterCountryCode = "";
	private String mSimName = null;
	private String mTransName = null;
	private String mEngName = null;
	private String mEsName = null;
	private int index;
	
	public CountryCode(int mindex, String cc, String mcc, String simName, String transName, String engName, String esName){
		index = mindex;
		mCountryCode = cc;
		mMobileCountryCode = mcc;
		mSimName = simName;
		mTransName = transName;
		mEngName = engName;
		mEsName = esName;
	}
	
	/**
	 * SORT_RULE_NAME is resolved from the locale: zh with CN gives simplified, other zh gives
	 * traditional, and everything else gives English. Note that a Spanish locale sorts by English
	 * name even though getCountryName shows the Spanish name. Any other value is stored as given;
	 * compareTo treats unknown values as English.
	 */
	public static void setSortRule(int rule){
		
		if (rule == SORT_RULE_NAME) {
			String language = Locale.getDefault().getLanguage();
			String country = Locale.getDefault().getCountry();
			
			if (language.equals("zh")) {
				if (country.equals("CN")) {
					mCurrentSortRule = SORT_RULE_SIM_NAME;
				} else {
					mCurrentSortRule = SORT_RULE_TRANS_NAME;
				}
			} else {
				mCurrentSortRule = SORT_RULE_ENG_NAME;
			}
		} else {
			mCurrentSortRule = rule;
		}
	}
	
	public CountryCode(int index, String mcc, String cc, String twc,
			String simName, String transName, String engName, String esName) {
		// Passes its second argument into the country code slot and its third into the mobile
		// country code slot, so getCountryCode returns the second argument.
		this(index, mcc, cc, simName, transName, engName, esName);
		mTwoLetterCountryCode = twc;
	}
	
	/**
	 * Chooses the name by the default locale: zh-CN gives the simplified name, other zh locales
	 * the traditional name, es the Spanish name, and any other language the English name.
	 */
	public String getCountryName() {
		String language = Locale.getDefault().getLanguage();
		String country = Locale.getDefault().getCountry();
		String countryName;
		
		if (language.equals("zh")) {
			if (country.equals("CN")) {
				countryName = getSimName();
			} else {
				countryName = getTransName();
			}
		} else if (language.equals("es")) {
			countryName = getEsName();
		} else {
			countryName = getEngName();
		}
		
    	return countryName;
    }
	
	public String getMobileCountryCode() {
    	return mMobileCountryCode;
    }
    
    public String getSimName() {
    	return mSimName;
    }
    
    public String getTransName() {
    	return mTransName;
    }
    
    public String getEngName() {
    	return mEngName;
    }
    
    public String getEsName() {
    	return mEsName;
    }
	
	public String getTwoLetterCountryCode() {
    	return mTwoLetterCountryCode;
    }
	
	public String getCountryCode() {
    	return mCountryCode;
    }
	@Override
	public int compareTo(CountryCode another) {
		 
		// A null argument makes this entry sort after it.
		if (another == null) {
			return 1;
		}
		
		switch (mCurrentSortRule) {
		case SORT_RULE_COUNTRY_CODE:
			return mCountryCode.compareTo(another.mCountryCode);
		case SORT_RULE_SIM_NAME:
			return compareSimChinese(mSimName, another.mSimName);
		case SORT_RULE_TRANS_NAME:
			return compareTransChinese(mTransName, another.mTransName);
		case SORT_RULE_ENG_NAME:
			return mEngName.compareTo(another.mEngName);
		default :
			return mEngName.compareTo(another.mEngName);
		}
	}
	
	public int getIndex(){
		return index;
	}
	
	// 拼音比较
    private int compareSimChinese(String o1, String o2) {
        // A new Collator is fetched on every comparison, for simplified Chinese here and for
        // traditional Chinese in the method below.
        Collator collator = Collator.getInstance(Locale.SIMPLIFIED_CHINESE);
        return collator.compare(o1, o2);
    }

    // 笔划排序
    private int compareTransChinese(String o1, String o2) {
        Collator collator = Collator.getInstance(Locale.TRADITIONAL_CHINESE);
        return collator.compare(o1, o2);
    }

	@Override
	public String toString() {
		String result;
		// Pads by code length so the "+" signs line up: "1" gives "    +1 Name", "44" gives "  +44
		// Name", and codes of three or more characters get no padding.
		switch (getCountryCode().length()) {
		case 1:
			result = "    +" + getCountryCode() + " " + getCountryName();
			break;
			
		case 2:
			result = "  +" + getCountryCode() + " " + getCountryName();
			break;

		default:
			result = "+" + getCountryCode() + " " + getCountryName();
			break;
		}
		return result;
	}
 
}
