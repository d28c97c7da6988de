/*
 * Reports whether config text has a non-empty PrivateKey entry, matching the key name
 * case-insensitively and dropping anything after '#' on each line.
 */
package com.zentedex.app

object WireGuardConfigBoundary {
    fun containsPrivateKey(conf: String): Boolean = conf.lineSequence()
        .map { it.substringBefore('#').trim() }
        .mapNotNull { line ->
            val index = line.indexOf('=')
            if (index < 0) null else line.substring(0, index).trim() to line.substring(index + 1).trim()
        }
        .any { (key, value) -> key.equals("PrivateKey", ignoreCase = true) && value.isNotEmpty() }
}
