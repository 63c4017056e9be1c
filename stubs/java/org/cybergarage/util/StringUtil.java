package org.cybergarage.util;

/**
 * Stand-in for the CyberLink UPnP library's string helper (not served): the one check callers use.
 */
public final class StringUtil {

    private StringUtil() {
    }

    /** True when the text is not null and not empty. */
    public static boolean hasData(String value) {
        return value != null && value.length() > 0;
    }
}
