/*
 * Byte-array extensions for uppercase hex rendering and bytewise xor, which CryptoHelper.xor
 * imports.
 */
package com.elvefen.faces.ktlibs.util

import kotlin.experimental.xor

private val HEX_CHARS = "0123456789ABCDEF".toCharArray()

fun ByteArray.toHex(): String {
    val result = StringBuffer()

    forEach {
        val octet = it.toInt()
        // toInt sign-extends negative bytes, and masking with 0xF0 keeps only the high nibble, so
        // -1 gives indexes 15 and 15 and prints "FF".
        val firstIndex = (octet and 0xF0).ushr(4)
        val secondIndex = octet and 0x0F
        result.append(HEX_CHARS[firstIndex])
        result.append(HEX_CHARS[secondIndex])
    }

    return result.toString()
}

fun ByteArray.xor(another: ByteArray): ByteArray {
    // zip stops at the shorter list, so xor of 3 and 5 bytes yields 3 bytes.
    return this.toList().zip(another.toList()).map {
        (it.first xor it.second)
    }.toByteArray()
}
