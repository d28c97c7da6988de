package com.zentedex.app

import android.util.Log

import okhttp3.CertificatePinner
import okhttp3.OkHttpClient

/**
 * OkHttp client wiring for JS `fetch` (same stack as `Networking`).
 *
 * The API apex host and its subdomains are pinned to the ISRG X1 / X2
 * intermediates and the ISRG Root YE key.
 */
object RootCertPinning {
    private const val WILDCARD = "*.tunnel-service.example"
    private const val APEX = "tunnel-service.example"

    const val PIN_ISRG_X1 = "sha256/C5+lpZ7tcVwmwQIMcRtPbsQtWLABXhQzejna0wHFr8M="
    const val PIN_ISRG_ROOT_YE = "sha256/sCkq5UWXjg+7mKu9lMhhYF5bGLsy7VI/UNW3tccdR7w="

    const val PIN_ISRG_X2 = "sha256/diGVwiVYbubAI3RW4hB9xU8e/CH2GnkuvVFZE8zmgzI="

    /**
     * The apex is listed on its own because OkHttp's "*." pattern matches exactly one extra label
     * and never the bare host. A chain passes when any of its certificates matches one of the
     * three pins.
     */
    val pinner: CertificatePinner = CertificatePinner.Builder()
        .add(
            APEX,
            PIN_ISRG_X1,
            PIN_ISRG_X2,
            PIN_ISRG_ROOT_YE,
        )
        .add(
            WILDCARD,
            PIN_ISRG_X1,
            PIN_ISRG_X2,
            PIN_ISRG_ROOT_YE,
        )
        .build()

    /** Debug escape hatch for pinning; always off, so pinning is always applied. */
    private fun debugPinningDisabled(): Boolean {
        return false
    }

    fun apply(builder: OkHttpClient.Builder): OkHttpClient.Builder {
        if (debugPinningDisabled()) {
            Log.w(
                "RootCertPinning",
                "DEBUG: TLS pinning disabled via debug.zentedex.nopin",
            )
            return builder
        }
        // This sets the pinner on the builder, replacing any pinner set on it earlier.
        return builder.certificatePinner(pinner)
    }
}
