/*
 * Loads ConvertRule entries from line-based rule text and applies them to a number. appendRules
 * reads key=value lines and adds a rule each time a rep line arrives with rule, raw, out and rep
 * all set. convert resets every rule's match count, then doConvert tries rules in file order: the
 * first match wins, and a recursive rule feeds its output back through the rules not yet matched.
 * clearRules, loadRules, appendRules and convert are synchronized on the instance, and convert
 * keeps per-call state in the rules' match counts and in mRecursiveDepth.
 */
package com.quarovex.freeppmobile.android.utility.e164;

import android.text.TextUtils;

import com.quarovex.freeppmobile.android.utility.Print;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

public class ConvertRules {

    private static final String TAG = ConvertRules.class.getSimpleName();
    
    private String mVersion = null;
    private String mCountryCode = null;
    private ArrayList<ConvertRule> mRules = new ArrayList<ConvertRule>();
    /**
     * Nesting level of the current doConvert chain; set to 0 before and after each convert.
     */
    private int mRecursiveDepth = 0;

    public ConvertRules() {

    }

    public synchronized void clearRules() {
        mRules.clear();
    }

    public synchronized void loadRules(InputStream ruleStream, String countryCode) throws IOException {
        clearRules();
        appendRules(ruleStream, countryCode);
    }

    public synchronized void appendRules(InputStream ruleStream, String countryCode) throws IOException {

        // Only kept for getCountryCode; convert uses the code passed to it.
        mCountryCode = countryCode;
        BufferedReader br = new BufferedReader(new InputStreamReader(ruleStream));
        String rule = null, raw = null, out = null, rep = null;
        while (true) {
            String line = br.readLine();
            if (line == null)
                break;
            line = line.trim();
            if (line.startsWith("#") || TextUtils.isEmpty(line)) // skip comment line
                continue;

            String[] ret = parseLine(line);
            if (ret == null)
                continue;
            if (ret[0].equalsIgnoreCase("version")) {
                mVersion = ret[1];
            } else if (ret[0].equalsIgnoreCase("rule")) {
                rule = ret[1];
            } else if (ret[0].equalsIgnoreCase("raw")) {
                raw = ret[1];
            } else if (ret[0].equalsIgnoreCase("out")) {
                out = ret[1];
            } else if (ret[0].equalsIgnoreCase("rep")) {
                rep = ret[1];
            }

            // A rep line closes a rule. If any of the four values is still unset, nothing is
            // cleared, so the values carry over to later lines, where they can also be
            // overwritten.
            if (ret[0].equalsIgnoreCase("rep")) {
                if (rule != null && raw != null && out != null && rep != null) {
                    ConvertRule cr = new ConvertRule(rule, raw, out, rep);
                    mRules.add(cr);
                    rule = null;
                    raw = null;
                    out = null;
                    rep = null;
                }
            }
        }
        br.close();
    }

    public synchronized String convert(String rawNumber, String countryCode) {
    	// reset match times to 0 before operating
        for (ConvertRule r : mRules)
            r.setMatchTimes(0);
        
        mRecursiveDepth = 0;
        String converted = doConvert(rawNumber, countryCode);
        mRecursiveDepth = 0;
        return converted;
    }
    
    private String doConvert(String rawNumber, String countryCode) {
        String r = rawNumber;

        // Caps the chain at 11 nested calls; past that, the input of this call is returned as is.
        if (mRecursiveDepth > 10) {
            Print.d(TAG, "\t\tRecursive depth > 10, return null");
            return r;
        }

        mRecursiveDepth++;
        
        for (ConvertRule rule : mRules) {
            // If match, don't run this rule again
            if (rule.getMatchTimes() > 0)
                continue;
            
            String ret = rule.convert(rawNumber, countryCode);
            if (ret != null) {
                if (rule.isRecursive()) {
                    Print.d(TAG, "\t\tDo recursive match:" + rawNumber + ", " + mRecursiveDepth);
                    r = doConvert(ret, countryCode);
                } else {
                    r = ret;
                }
                return r;
            }
        }
        // No rule matched, so the number is returned unchanged rather than null.
        return r;
    }
    
    private String[] parseLine(String line) {

        // remove comment
        int idx = line.indexOf('#');
        // A # at index 0 is left in place, but appendRules already skips such lines.
        if (idx > 0)
            line = line.substring(0, idx);
        String[] ret = null;
        idx = line.indexOf('=');
        if (idx > 0) {
            // A value that itself contains = splits into more than two parts, and the line is then
            // ignored.
            ret = line.split("=");
            if (ret.length == 2) {
                ret[0] = ret[0].trim();
                ret[1] = ret[1].trim();
            } else {
                ret = null;
            }
        }
        return ret;
    }

    public String getVersion() {
        return mVersion;
    }

    public String getCountryCode() {
        return mCountryCode;
    }

}
