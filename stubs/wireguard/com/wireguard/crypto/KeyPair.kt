/*
 * Stand-in for the WireGuard Android library's com.wireguard.crypto.KeyPair: real X25519, handed
 * on to tink-android's X25519, so the public key is the true one for its private key.
 */
package com.wireguard.crypto

import com.google.crypto.tink.subtle.X25519

class KeyPair(val privateKey: Key) {
    val publicKey: Key = Key(X25519.publicFromPrivate(privateKey.getBytes()))

    constructor() : this(Key(X25519.generatePrivateKey()))
}
