/*
 * Stand-in for the WireGuard Android library's com.wireguard.crypto.Key, which no registry here
 * serves: a 32-byte key with base64 in and out, the members this project calls.
 */
package com.wireguard.crypto

import android.util.Base64

class Key(bytes: ByteArray) {
    private val bytes = bytes.copyOf()

    init {
        require(bytes.size == 32) { "A WireGuard key is 32 bytes, not ${bytes.size}" }
    }

    fun getBytes(): ByteArray = bytes.copyOf()

    fun toBase64(): String = Base64.encodeToString(bytes, Base64.NO_WRAP)

    companion object {
        @JvmStatic
        fun fromBase64(str: String): Key = Key(Base64.decode(str, Base64.DEFAULT))
    }
}
