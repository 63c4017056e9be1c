// Stand-in for pbkdf2-scala's PBKDF2 (no version of it resolves here): the one member CryptoHelper.kt calls.
// PBKDF2 (RFC 2898) on the JDK's Mac, as the library computes it: any salt, the empty one too (the JDK's
// PBEKeySpec refuses that). dkLength is in bytes; the algorithm is a Mac name such as HmacSHA256.
package io.github.nremond;

import java.nio.ByteBuffer;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public final class PBKDF2 {
    private PBKDF2() {
    }

    public static byte[] apply(byte[] password, byte[] salt, int iterations, int dkLength, String cryptoAlgo) {
        try {
            Mac prf = Mac.getInstance(cryptoAlgo);
            prf.init(new SecretKeySpec(password, "RAW"));
            byte[] key = new byte[dkLength];
            for (int block = 1, done = 0; done < dkLength; block++) {
                prf.update(salt);
                byte[] u = prf.doFinal(ByteBuffer.allocate(4).putInt(block).array());
                byte[] t = u.clone();
                for (int i = 1; i < iterations; i++) {
                    u = prf.doFinal(u);
                    for (int j = 0; j < t.length; j++) {
                        t[j] ^= u[j];
                    }
                }
                int n = Math.min(t.length, dkLength - done);
                System.arraycopy(t, 0, key, done, n);
                done += n;
            }
            return key;
        } catch (java.security.GeneralSecurityException e) {
            throw new IllegalArgumentException(e);
        }
    }
}
