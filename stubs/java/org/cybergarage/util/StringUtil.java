/*
 * Stand-in for CyberLink UPnP's org.cybergarage.util.StringUtil (the library is not served):
 * only the member the app calls.
 */
package org.cybergarage.util;

public final class StringUtil {
    private StringUtil() {
    }

    /** True when the string is not null and not empty. */
    public static boolean hasData(String value) {
        return value != null && value.length() > 0;
    }
}
