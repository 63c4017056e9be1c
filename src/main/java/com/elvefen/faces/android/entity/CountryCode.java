/*
 * Holds one country's dialing code, mobile code, optional two-letter code and its names in
 * Simplified Chinese, Traditional Chinese, English and Spanish. getCountryName picks one of those
 * names from the default locale. The constructor turns that name into a sort key through
 * ContactSortUtil, and getSortKey derives a one-character head or a string of initials from it.
 * compareTo orders instances by that head character with the default-locale Collator. setSortRule
 * writes a single static rule that all instances share.
 */
package com.elvefen.faces.android.entity;

import android.text.TextUtils;

import com.elvefen.faces.android.entity.nim.Sortable;
import com.elvefen.faces.android.utility.Print;
import com.elvefen.faces.android.utility.sortkey.ContactSortUtil;

import java.text.Collator;
import java.util.Locale;

public class CountryCode implements Comparable<CountryCode>, Sortable {

    /**
     * Using country code as sorting rule.
     */
    public static final int SORT_RULE_COUNTRY_CODE = 0;
    /**
     * Using default country name as sorting rule.
     */
    public static final int SORT_RULE_NAME = 1;
    /**
     * Using Simple Chinese country name as sorting rule.
     */
    private static final int SORT_RULE_SIM_NAME = 2;
    /**
     * Using Trans Chinese country name as sorting rule.
     */
    private static final int SORT_RULE_TRANS_NAME = 3;
    /**
     * Using English country name as sorting rule.
     */
    private static final int SORT_RULE_ENG_NAME = 4;
    /**
     * Static, so a call to setSortRule changes the rule for every instance at once.
     */
    private static int mCurrentSortRule = SORT_RULE_NAME;

    private int index;

    private String mCountryCode = null;
    private String mMobileCountryCode = null;
    /**
     * Starts as an empty string rather than null, so instances built with the seven-argument
     * constructor return "" from getTwoLetterCountryCode.
     */
    private String mTwoLetterCountryCode = "";

    private String mSimName = null;
    private String mTransName = null;
    private String mEngName = null;
    private String mEsName = null;

    /** Set sorting rule to compare country codes. */
    public static void setSortRule(int sortRule) {
        // SORT_RULE_NAME is resolved against the default locale. With zh_CN it becomes
        // SORT_RULE_SIM_NAME, with zh_TW it becomes SORT_RULE_TRANS_NAME, and with any other
        // language, en_US included, it becomes SORT_RULE_ENG_NAME. Any other value is stored as
        // given, even one outside the defined constants.
        if (sortRule == SORT_RULE_NAME) {
            String language = Locale.getDefault().getLanguage();
            String name = Locale.getDefault().getCountry();
            if (language.equals("zh")) {
                if (name.equals("CN")) {
                    mCurrentSortRule = SORT_RULE_SIM_NAME;
                } else {
                    mCurrentSortRule = SORT_RULE_TRANS_NAME;
                }
            } else {
                mCurrentSortRule = SORT_RULE_ENG_NAME;
            }
        } else {
            mCurrentSortRule = sortRule;
        }
    }

    public CountryCode(int index, String defCode, String mobileCode, String simName, String transName,
            String engName, String esName) {
        this.index = index;
        mCountryCode = defCode;
        mMobileCountryCode = mobileCode;
        mSimName = simName;
        mTransName = transName;
        mEngName = engName;
        mEsName = esName;
        // The key is built from the name chosen for the locale at construction time. It stays as
        // it is afterwards, because generateSortKey only fills a key that is null or empty.
        generateSortKey();
    }

    public CountryCode(int index, String defCode, String mobileCode, String twoLetterCode, String simName,
            String transName, String engName, String esName) {
        this(index, defCode, mobileCode, simName, transName, engName, esName);
        // Assigned after delegation, so the sort key already generated does not depend on the
        // two-letter code.
        mTwoLetterCountryCode = twoLetterCode;
    }

    /**
     * Chinese picks the simplified or traditional name by country (CN or not), Spanish picks the
     * Spanish name, and every other language falls back to English. The result is null if the
     * chosen name was passed in as null.
     */
    public String getCountryName() {
        String name = "";
        String language = Locale.getDefault().getLanguage();
        String country = Locale.getDefault().getCountry();
        switch (language) {
            case "zh":
                if (country.equals("CN")) {
                    name = getSimName();
                } else {
                    name = getTransName();
                }
                break;
            case "es":
                name = getEsName();
                break;
            default:
                name = getEngName();
                break;
        }
        return name;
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
        // A null argument compares as equal instead of throwing.
        if (null == another) {
            return 0;
        }

        // HEAD_CHAT yields one upper-case letter or "#", so instances are ordered only by that
        // character. For example, "France" and "Fiji" compare as equal.
        String keyA = getSortKey(Sortable.SortKeyType.HEAD_CHAT);
        String keyB = another.getSortKey(Sortable.SortKeyType.HEAD_CHAT);
        if (TextUtils.isEmpty(keyA) || TextUtils.isEmpty(keyB)) {
            return 0;
        }
        keyA = keyA.substring(0,1);
        keyB = keyB.substring(0,1);
        return Collator.getInstance().compare(keyA, keyB);
    }

    public int getIndex() {
        return index;
    }

    private int compareSimChinese(String lhs, String rhs) {
        return Collator.getInstance(Locale.SIMPLIFIED_CHINESE).compare(lhs, rhs);
    }

    private int compareTransChinese(String lhs, String rhs) {
        return Collator.getInstance(Locale.TRADITIONAL_CHINESE).compare(lhs, rhs);
    }

    @Override
    public String toString() {
        String diplayString = null;
        // Pads by code length so the plus signs line up. A one-digit code gives "    +1 name", a
        // two-digit code gives "  +44 name", and three or more digits get no padding, as in "+886
        // name".
        switch (getCountryCode().length()) {
            case 1:
                diplayString = "    +" + getCountryCode() + " " + getCountryName();
                break;
            case 2:
                diplayString = "  +" + getCountryCode() + " " + getCountryName();
                break;
            default:
                diplayString = "+" + getCountryCode() + " " + getCountryName();
                break;
        }

        return diplayString;
    }

    // Sortable implementation
    private String sortKey = null;

    @Override
    public void generateSortKey() {
        // The key is generated only once. A null or empty name is replaced by "" before it goes to
        // ContactSortUtil, and the result is upper-cased with Locale.US so the key does not vary
        // with the device locale.
        if (sortKey == null || TextUtils.isEmpty(sortKey)){
            String tempStr = getCountryName();
            tempStr = TextUtils.isEmpty(tempStr) ? "" : tempStr;
            sortKey = ContactSortUtil.generationSortKey(tempStr).toUpperCase(Locale.US);
        }
    }

    @Override
    public String getSortKey(SortKeyType sortKeyType) {
        String result = sortKey;

        switch (sortKeyType) {
            // Builds initials when the key's length differs from the name's. Spaces are dropped,
            // then each name character is looked up in the rest of the key. If text precedes the
            // match, its first character is appended; otherwise the name character itself is
            // appended. The key is then consumed past the match. For example, name "XY" and key
            // "AAXBBY" give "A" and then "B", so the result is "AB".
            case ALL_HEAD_CHAT:
                StringBuilder sb = new StringBuilder();
                if (result != null && !TextUtils.isEmpty(getCountryName())) {
                    if (result.length() != getCountryName().length()) {
                        if (sortKey.indexOf(" ") != -1) {
                            result = result.replaceAll(" ","");
                        }
                        try {
                            String tmp = new String(result);

                            for (int i = 0; i < getCountryName().length(); i++) {
                                char ch = getCountryName().charAt(i);
                                int beginIndex = tmp.indexOf(ch);
                                // character is valid
                                if (beginIndex != -1) {
                                    String pinyinHead = tmp.substring(0,
                                            beginIndex);
                                    if (pinyinHead.length() > 0) {
                                        char upperCase = pinyinHead.charAt(0);
                                        sb.append(upperCase);
                                    } else {
                                        sb.append(ch);
                                    }
                                }
                                // When there is no match, beginIndex + 1 is 0 and tmp stays whole.
                                if (beginIndex < tmp.length()) {
                                    tmp = tmp.substring(beginIndex + 1,
                                            tmp.length());
                                }
                            }
                        } catch (Exception e) {
                            // A failure is logged, and whatever initials were collected so far are
                            // still returned.
                            Print.w(getClass().getSimpleName(), " getSortKey ", e);
                    }
                    result = sb.toString();
                    } else {
                        result = sortKey;
                    }
                } else {
                    // An empty string is returned when there is no key or the name is empty.
                    result = "";
                }
                break;
            case HEAD_CHAT:
                // An empty key gives "#". Otherwise the upper-cased first character is used, or
                // "#" if it is not a letter, so digits and symbols all group under "#".
                if (TextUtils.isEmpty(sortKey)) {
                    result = String.valueOf('#');
                } else {
                    char upperCase = Character.toUpperCase(sortKey.charAt(0));
                    if (Character.isLetter(upperCase)) {
                        result = String.valueOf(upperCase);
                    } else {
                        result = String.valueOf('#');
                    }
                }
                break;
            // Any other key type returns the stored key unchanged.
            default:
                break;
        }

        return result;
    }
}
