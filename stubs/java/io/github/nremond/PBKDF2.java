// Stand-in for pbkdf2-scala's PBKDF2 (no version of it resolves here): the one member CryptoHelper.kt calls,
// handing on to the JDK's PBKDF2 (javax.crypto). dkLength is in bytes; the algorithm is a Mac name such as HmacSHA256.
package io.github.nremond;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

public final class PBKDF2 {
    private PBKDF2() {
    }

    public static byte[] apply(byte[] password, byte[] salt, int iterations, int dkLength, String cryptoAlgo) {
        char[] chars = new String(password, java.nio.charset.StandardCharsets.UTF_8).toCharArray();
        try {
            SecretKeyFactory factory = SecretKeyFactory.getInstance("PBKDF2With" + cryptoAlgo);
            return factory.generateSecret(new PBEKeySpec(chars, salt, iterations, dkLength * 8)).getEncoded();
        } catch (java.security.GeneralSecurityException e) {
            throw new IllegalArgumentException(e);
        }
    }
}
