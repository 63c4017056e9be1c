/*
 * Maps a numeric level to a preset SecurityLevel that always names SHA-512 then HmacSHA512 twice.
 */
package com.elvefen.faces.android.http.security;

public class SecurityFactory {
    public static SecurityLevel getSecurityLevel(int level) {
        SecurityLevel securityLevel;
        switch (level) {
            case 20:
                securityLevel = new SecurityLevel(20, 20000, "SHA-512", "HmacSHA512", "HmacSHA512");
                break;
            case 10:
            // Level 1 falls through to level 10, so getLevel() on the result returns 10, not 1,
            // with 10000 iterations.
            case 1:
                securityLevel = new SecurityLevel(10, 10000, "SHA-512", "HmacSHA512", "HmacSHA512");
                break;
            default:
                // Any other value, 0 included, throws an unchecked RuntimeException.
                throw new RuntimeException("Unsupported Security Level");
        }
        return securityLevel;
    }
}
