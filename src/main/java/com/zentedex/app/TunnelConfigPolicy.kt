/*
 * Checks an INI-style tunnel config, with [Interface] and [Peer] sections, and throws
 * IllegalArgumentException if it breaks the policy. A single pass over the lines tracks the
 * current section and sets flags for addresses, default routes and DNS. A non-numeric DNS entry or
 * an application list throws during the pass. The whole-config checks run only after every line
 * has been read.
 */
package com.zentedex.app

import java.io.IOException

object TunnelConfigPolicy {
    @Throws(IOException::class)
    fun validate(config: String) {
        var peers = 0
        var ipv4Address = false
        var ipv6Address = false
        var ipv4Route = false
        var ipv6Route = false
        var tunnelDns = false
        var section = ""

        config.lineSequence().forEach { rawLine ->
            val line = rawLine.substringBefore('#').trim()
            if (line.isBlank()) {
                return@forEach
            }

            if (line.startsWith("[") && line.endsWith("]")) {
                // Section names are lowercased, so "[Peer]" and "[PEER]" both count toward the
                // peer total.
                section = line.substring(1, line.length - 1).trim().lowercase()
                if (section == "peer") {
                    peers++
                }
                return@forEach
            }

            val separator = line.indexOf('=')
            // Lines with no '=' are skipped, and so are lines that start with '=' (separator 0).
            if (separator <= 0) {
                return@forEach
            }

            // Only letters and digits are kept, then lowercased, so "Allowed IPs" and "AllowedIPs"
            // both become "allowedips".
            val key = line.substring(0, separator).filter { it.isLetterOrDigit() }.lowercase()
            // Empty pieces are dropped, so "a, ,b" yields ["a", "b"].
            val values = line.substring(separator + 1).split(',').map { it.trim() }.filter { it.isNotEmpty() }

            when {
                section == "interface" && key == "address" ->
                    values.forEach { address ->
                        val host = address.substringBefore('/').trim()
                        ipv4Address = ipv4Address || host.contains('.')
                        ipv6Address = ipv6Address || host.contains(':')
                    }
                section == "interface" && key == "dns" -> {
                    // A single hostname among the entries rejects the whole line, and so does an
                    // empty "DNS =".
                    if (values.isEmpty() || !values.all(::isNumericIpLiteral)) {
                        reject("numeric tunnel DNS servers are required")
                    }
                    tunnelDns = true
                }
                section == "interface" && (key == "excludedapplications" || key == "includedapplications") ->
                    reject("application exclusions are not permitted")
                section == "peer" && key == "allowedips" ->
                    values.forEach { route ->
                        ipv4Route = ipv4Route || route == "0.0.0.0/0"
                        ipv6Route = ipv6Route || route == "::/0"
                    }
            }
        }

        // The checks run in this order, and the first one that fails throws.
        if (peers != 1) reject("exactly one peer is required")
        if (!ipv4Address || !ipv6Address) reject("dual-stack interface addresses are required")
        if (!ipv4Route || !ipv6Route) reject("dual-stack default routes are required")
        if (!tunnelDns) reject("tunnel DNS is required")
    }

    /**
     * The Nothing return type lets reject end a branch without needing a value.
     */
    private fun reject(reason: String): Nothing =
        throw IllegalArgumentException("Unsafe tunnel configuration: $reason")

    private fun isNumericIpLiteral(value: String): Boolean {
        if (value.contains(':')) {
            return value.all { character ->
                character.isDigit() || character in 'a'..'f' || character in 'A'..'F' ||
                    character == ':' || character == '.'
            }
        }
        val octets = value.split('.')
        return octets.size == 4 && octets.all { octet ->
            octet.isNotEmpty() && octet.all { it.isDigit() } &&
                octet.toIntOrNull()?.let { it in 0..255 } == true
        }
    }
}
