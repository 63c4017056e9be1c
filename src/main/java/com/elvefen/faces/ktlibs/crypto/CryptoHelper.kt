/*
 * Wraps JCE and a PBKDF2 library into stateless static helpers that take strings and return Base64
 * text. Salts and xor operands arrive as Base64 and are decoded first. Passwords, messages and
 * hash input are encoded as UTF-8. Every result goes through the byte-array base64Encode with
 * NO_WRAP, so the output has no line breaks.
 */
package com.elvefen.faces.ktlibs.crypto

import android.util.Base64
import com.elvefen.faces.ktlibs.util.xor
import io.github.nremond.PBKDF2
import java.io.UnsupportedEncodingException
import java.nio.charset.Charset
import java.security.InvalidKeyException
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.security.spec.InvalidKeySpecException
import javax.crypto.Mac
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.PBEKeySpec
import javax.crypto.spec.SecretKeySpec

class CryptoHelper {
    companion object {
        @JvmStatic
        @Throws(NoSuchAlgorithmException::class, InvalidKeySpecException::class)
        fun generateSaltedPassword(algorithm: String, password: String, salt: String, iterations: Int, keyLength: Int) : String {
            // The salt must be Base64 text. PBEKeySpec takes keyLength in bits, so 256 yields 32
            // bytes, which encode to 44 Base64 characters.
            val saltBytes = Base64.decode(salt, Base64.DEFAULT)
            val spec = PBEKeySpec(password.toCharArray(), saltBytes, iterations, keyLength)
            // The algorithm must be a SecretKeyFactory name; an unknown name throws
            // NoSuchAlgorithmException.
            val factory = SecretKeyFactory.getInstance(algorithm)
            return base64Encode(factory.generateSecret(spec).encoded)
        }

        @JvmStatic
        fun pbkdf2(algorithm: String, password: String, salt: String, iterations: Int, keyLength: Int) : String {
            val saltBytes = Base64.decode(salt, Base64.DEFAULT)
            // Unlike generateSaltedPassword, the password is passed as UTF-8 bytes, and the
            // algorithm is the last argument to the library's apply.
            return base64Encode(PBKDF2.apply(password.toByteArray(Charsets.UTF_8), saltBytes, iterations, keyLength, algorithm))
        }

        /**
         * Note: [value] is used as the MAC key and [key] as the message.
         */
        @JvmStatic
        @Throws(UnsupportedEncodingException::class, NoSuchAlgorithmException::class, InvalidKeyException::class)
        fun hmac(value: String, key: String, algorithm: String): String {
            val keySpec = SecretKeySpec(value.toByteArray(Charsets.UTF_8), algorithm)
            // One algorithm string names both the key spec and the Mac, so it must be a Mac
            // algorithm name.
            val mac = Mac.getInstance(algorithm)
            mac.init(keySpec)
            return base64Encode(mac.doFinal(key.toByteArray(Charset.forName("UTF-8"))))
        }

        @JvmStatic
        @Throws(NoSuchAlgorithmException::class, UnsupportedEncodingException::class)
        fun hash(source: String, algorithm: String): String {
            // Returns the raw digest in Base64, not hex: a 32-byte digest becomes 44 characters.
            val digest = MessageDigest.getInstance(algorithm)
            return base64Encode(digest.digest(source.toByteArray(Charsets.UTF_8)))
        }

        @JvmStatic
        fun base64Encode(bytes: ByteArray): String {
            // NO_WRAP keeps every result on a single line, so results can be compared or
            // concatenated as plain strings.
            return Base64.encodeToString(bytes, Base64.NO_WRAP)
        }

        /**
         * Xor 2 inputs in Base 64 format
         *
         * @param value1 base64 encoded string
         * @param value2 base64 encoded string
         * @return base64 encoded result
         */
        @JvmStatic
        fun xor(value1: String, value2: String): String {
            // Each operand is decoded separately, and the result is as long as the shorter of the
            // two.
            return base64Encode(Base64.decode(value1, Base64.NO_WRAP).xor(Base64.decode(value2, Base64.NO_WRAP)))
        }

        @JvmStatic
        fun base64Encode(data: String): String {
            // This String overload encodes the UTF-8 bytes of data directly, with the same NO_WRAP
            // flag.
            return Base64.encodeToString(data.toByteArray(Charsets.UTF_8), Base64.NO_WRAP)
        }
    }
}
