package com.zentedex.app.share

import java.util.Calendar
import java.util.GregorianCalendar
import java.util.Locale
import java.util.TimeZone

/**
 * Per-member traffic accounting and monthly limit math for the share-with-peer
 * feature: month rollover, byte accrual and limit checks.
 *
 * A "month key" is the `YYYY-MM` of the instant in the given timezone, so the counter
 * resets when the calendar month in that timezone changes.
 */
object ShareUsage {

    /**
     * Binary megabytes: a 5 MB limit caps at 5,242,880 bytes.
     */
    const val BYTES_PER_MB: Long = 1024L * 1024L

    /** `YYYY-MM` bucket for [epochMs] in [tz]. */
    fun monthKey(epochMs: Long, tz: TimeZone): String {
        val cal = GregorianCalendar(tz).apply { timeInMillis = epochMs }
        // Calendar.MONTH is zero-based, hence the +1. Locale.ROOT keeps ASCII digits, so keys stay
        // comparable under any device locale; epoch 0 in UTC gives "1970-01".
        return String.format(Locale.ROOT, "%04d-%02d", cal.get(Calendar.YEAR), cal.get(Calendar.MONTH) + 1)
    }

    data class Month(val key: String, val bytes: Long)

    /** Roll a stored month over if the calendar month changed. */
    fun roll(stored: Month, nowKey: String): Month =
        if (stored.key == nowKey) stored else Month(nowKey, 0L)

    /** Add [n] bytes to the current bucket (auto-rolling on month change). */
    fun add(stored: Month, nowKey: String, n: Long): Month {
        val rolled = roll(stored, nowKey)
        /**
         * Negative byte counts add nothing, so a bucket's total never decreases.
         */
        return rolled.copy(bytes = rolled.bytes + n.coerceAtLeast(0L))
    }

    /**
     * The byte cap for a monthly limit, or null when limiting is off
     * ([limitMb] <= 0 means "no limit / limiting disabled").
     */
    fun limitBytes(limitMb: Int): Long? =
        if (limitMb <= 0) null else limitMb.toLong() * BYTES_PER_MB

    /** True when accrued [bytes] have reached/exceeded a positive [limitMb]. */
    fun limitReached(bytes: Long, limitMb: Int): Boolean {
        // When limiting is off, no byte count ever counts as reached.
        val cap = limitBytes(limitMb) ?: return false
        return bytes >= cap
    }
}
