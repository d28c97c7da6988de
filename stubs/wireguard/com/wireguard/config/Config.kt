/*
 * Stand-in for the WireGuard Android library's com.wireguard.config.Config: parses a wg-quick
 * config into its peers, with the members that ZenteDexService and GoBackend use.
 */
package com.wireguard.config

import com.wireguard.crypto.Key
import java.io.BufferedReader

class Config private constructor(val peers: List<Peer>) {
    class Peer(val publicKey: Key)

    companion object {
        /** Throws IllegalArgumentException for an unknown section, a bad key, or no interface key. */
        @JvmStatic
        fun parse(reader: BufferedReader): Config {
            val peers = ArrayList<Peer>()
            var section = ""
            var privateKey: Key? = null
            reader.lineSequence().map { it.substringBefore('#').trim() }.filter { it.isNotEmpty() }.forEach { line ->
                if (line.startsWith("[")) {
                    section = line.lowercase()
                    require(section == "[interface]" || section == "[peer]") { "Unknown section $line" }
                    return@forEach
                }
                val key = line.substringBefore('=').trim().lowercase()
                val value = line.substringAfter('=', "").trim()
                // Keys other than PrivateKey and PublicKey are skipped unchecked, unlike the
                // library, which parses each attribute and throws BadConfigException for an
                // unknown or invalid one.
                when {
                    section == "[interface]" && key == "privatekey" -> privateKey = Key.fromBase64(value)
                    section == "[peer]" && key == "publickey" -> peers.add(Peer(Key.fromBase64(value)))
                }
            }
            requireNotNull(privateKey) { "The [Interface] section has no PrivateKey" }
            return Config(peers)
        }
    }
}
