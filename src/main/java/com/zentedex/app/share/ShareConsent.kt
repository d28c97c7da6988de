package com.zentedex.app.share

import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.BatteryManager
import android.os.PowerManager
import org.json.JSONObject
import java.util.TimeZone

/**
 * Consent, condition and usage persistence for resource sharing.
 *
 * Opt-in, no consent by default:
 *  - consent gate: sharing is allowed only when the user has granted consent
 *    AND every condition currently holds;
 *  - conditions: Wi-Fi-only, while-charging, battery floor, idle-only, monthly
 *    usage limit;
 *  - usage: reported egress is accumulated per calendar month (local time),
 *    persisted (throttled, or on an explicit flush) and reset when the month
 *    rolls over, checked against the user's monthly data limit.
 *
 * Settings live in plain SharedPreferences.
 */
object ShareConsent {

    private const val PREFS = "root_share_prefs"
    private const val K_CONSENT_GRANTED = "consent_granted"
    private const val K_CONSENT_VERSION = "consent_version"
    private const val K_WIFI_ONLY = "cond_wifi_only"
    private const val K_WHILE_CHARGING = "cond_while_charging"
    private const val K_BATTERY_FLOOR = "cond_battery_floor_pct"
    private const val K_IDLE_ONLY = "cond_idle_only"
    private const val K_MONTHLY_LIMIT_MB = "cond_monthly_limit_mb"
    private const val K_USAGE_MONTH = "usage_month"
    private const val K_USAGE_BYTES = "usage_bytes"
    private const val K_COORDINATOR_URL = "cfg_coordinator_url"
    private const val K_PEER_TOKEN = "cfg_peer_token"

    // Conservative defaults: the heaviest mitigations ON by default, no monthly
    // data cap, a 20% battery floor.
    private const val DEFAULT_WIFI_ONLY = true
    private const val DEFAULT_WHILE_CHARGING = true
    private const val DEFAULT_BATTERY_FLOOR = 20
    private const val DEFAULT_IDLE_ONLY = true
    private const val DEFAULT_MONTHLY_LIMIT_MB = 0

    /** Flush the usage counter at most every this many egress bytes. */
    private const val USAGE_FLUSH_BYTES = 256L * 1024L

    /**
     * Using the application context keeps every caller on the same preferences file whatever
     * Context is passed.
     */
    private fun prefs(ctx: Context): SharedPreferences =
        ctx.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    // ---- consent ----------------------------------------------------------

    fun isConsentGranted(ctx: Context): Boolean =
        prefs(ctx).getBoolean(K_CONSENT_GRANTED, false)

    fun consentVersion(ctx: Context): String =
        prefs(ctx).getString(K_CONSENT_VERSION, "") ?: ""

    fun setConsent(ctx: Context, granted: Boolean, version: String?) {
        prefs(ctx).edit()
            .putBoolean(K_CONSENT_GRANTED, granted)
            .putString(K_CONSENT_VERSION, if (granted) (version ?: "") else "")
            .apply()
    }

    // ---- conditions -------------------------------------------------------

    data class Conditions(
        val wifiOnly: Boolean,
        val whileCharging: Boolean,
        val batteryFloorPct: Int,
        val idleOnly: Boolean,
        val monthlyLimitMb: Int,
    )

    fun conditions(ctx: Context): Conditions {
        val p = prefs(ctx)
        return Conditions(
            wifiOnly = p.getBoolean(K_WIFI_ONLY, DEFAULT_WIFI_ONLY),
            whileCharging = p.getBoolean(K_WHILE_CHARGING, DEFAULT_WHILE_CHARGING),
            batteryFloorPct = p.getInt(K_BATTERY_FLOOR, DEFAULT_BATTERY_FLOOR),
            idleOnly = p.getBoolean(K_IDLE_ONLY, DEFAULT_IDLE_ONLY),
            monthlyLimitMb = p.getInt(K_MONTHLY_LIMIT_MB, DEFAULT_MONTHLY_LIMIT_MB),
        )
    }

    fun setConditions(ctx: Context, patch: JSONObject) {
        val e = prefs(ctx).edit()
        // A wrongly typed value throws before apply(), so none of the patch is written.
        if (patch.has("wifiOnly")) e.putBoolean(K_WIFI_ONLY, patch.getBoolean("wifiOnly"))
        if (patch.has("whileCharging")) e.putBoolean(K_WHILE_CHARGING, patch.getBoolean("whileCharging"))
        // A floor of 0 never trips, because the evaluated battery level is never below 0.
        if (patch.has("batteryFloorPct")) e.putInt(K_BATTERY_FLOOR, patch.getInt("batteryFloorPct").coerceIn(0, 100))
        if (patch.has("idleOnly")) e.putBoolean(K_IDLE_ONLY, patch.getBoolean("idleOnly"))
        if (patch.has("monthlyLimitMb")) {
            // A null or negative limit is stored as 0, the same value as the default.
            val v = if (patch.isNull("monthlyLimitMb")) 0 else patch.getInt("monthlyLimitMb").coerceAtLeast(0)
            e.putInt(K_MONTHLY_LIMIT_MB, v)
        }
        e.apply()
    }

    /** Coordinator URL and peer token, stored in the app's private prefs. */
    fun setConfig(ctx: Context, coordinatorUrl: String?, peerToken: String?) {
        prefs(ctx).edit()
            .putString(K_COORDINATOR_URL, coordinatorUrl ?: "")
            .putString(K_PEER_TOKEN, peerToken ?: "")
            .apply()
    }

    fun coordinatorUrl(ctx: Context): String =
        prefs(ctx).getString(K_COORDINATOR_URL, "") ?: ""

    fun peerToken(ctx: Context): String =
        prefs(ctx).getString(K_PEER_TOKEN, "") ?: ""

    // ---- monthly usage ----------------------------------------------------

    private var usage: ShareUsage.Month? = null
    private var usagePersistedBytes: Long = 0L
    private val usageLock = Any()

    private fun usageLocked(ctx: Context): ShareUsage.Month {
        var m = usage
        if (m == null) {
            val p = prefs(ctx)
            m = ShareUsage.Month(p.getString(K_USAGE_MONTH, "") ?: "", p.getLong(K_USAGE_BYTES, 0L))
            // The flush threshold is measured from what is already on disk, so loading does not
            // count as unpersisted usage.
            usagePersistedBytes = m.bytes
        }
        // The month key comes from local time, so a time-zone change can move the rollover. A
        // rolled month is persisted at once, so a reset counter is not overwritten on restart by
        // last month's stored bytes.
        val rolled = ShareUsage.roll(
            m, ShareUsage.monthKey(System.currentTimeMillis(), TimeZone.getDefault())
        )
        usage = rolled
        if (rolled.key != m.key) persistUsageLocked(ctx, rolled) // month rolled
        return rolled
    }

    private fun persistUsageLocked(ctx: Context, m: ShareUsage.Month) {
        prefs(ctx).edit()
            .putString(K_USAGE_MONTH, m.key)
            .putLong(K_USAGE_BYTES, m.bytes)
            .apply()
        usagePersistedBytes = m.bytes
    }

    /** Current month's accumulated egress bytes (reset on rollover). */
    fun monthBytes(ctx: Context): Long = synchronized(usageLock) { usageLocked(ctx).bytes }

    /** Account [n] egress bytes. Returns true exactly when this addition is the
     *  one that crossed the monthly limit. */
    fun addUsage(ctx: Context, n: Long): Boolean = synchronized(usageLock) {
        val before = usageLocked(ctx)
        // before.key has already been rolled to the current month, so the bytes land in this
        // month.
        val after = ShareUsage.add(before, before.key, n)
        usage = after
        // The limit is reread on each call, so a changed limit applies to the next addition.
        val limit = conditions(ctx).monthlyLimitMb
        // Comparing the totals before and after the addition makes this true only for the addition
        // that crosses the limit. Later additions in the same month return false.
        val crossed = !ShareUsage.limitReached(before.bytes, limit) &&
            ShareUsage.limitReached(after.bytes, limit)
        // A crossing is written immediately so it survives a restart. Otherwise writes wait until
        // 256 KiB is unpersisted. For example, persisted 1,000,000 and after 1,262,144 gives a
        // difference of 262,144, which triggers a write.
        if (crossed || after.bytes - usagePersistedBytes >= USAGE_FLUSH_BYTES) {
            persistUsageLocked(ctx, after)
        }
        crossed
    }

    /** Flush any unpersisted usage. */
    fun flushUsage(ctx: Context) {
        synchronized(usageLock) {
            // A null here means usage was never loaded, so there is nothing to write.
            usage?.let { if (it.bytes != usagePersistedBytes) persistUsageLocked(ctx, it) }
        }
    }

    // ---- device evaluation + the consent gate -----------------------------

    /** A live evaluation of every gate input, with the reasons for any unmet
     *  condition. */
    data class ConditionState(
        val wifiOnly: Boolean,
        val whileCharging: Boolean,
        val batteryFloorPct: Int,
        val idleOnly: Boolean,
        val monthlyLimitMb: Int,
        val onWifi: Boolean,
        val metered: Boolean,
        val charging: Boolean,
        val batteryPct: Int,
        val idle: Boolean,
        val monthBytes: Long,
        val met: Boolean,
        val reasons: List<String>,
    )

    fun evaluate(ctx: Context): ConditionState {
        val c = conditions(ctx)
        val onWifi = isOnWifi(ctx)
        /**
         * The metered value is only reported and is not a gate input.
         */
        val metered = isMetered(ctx)
        val (charging, battery) = batteryState(ctx)
        val idle = isDeviceIdle(ctx)
        /**
         * Reading the month total may persist a rollover as a side effect.
         */
        val month = monthBytes(ctx)
        val reasons = ArrayList<String>()
        if (c.wifiOnly && !onWifi) reasons.add("not-on-wifi")
        if (c.whileCharging && !charging) reasons.add("not-charging")
        /**
         * The floor is checked without any enabling flag, unlike the other conditions.
         */
        if (battery < c.batteryFloorPct) reasons.add("battery-below-floor")
        if (c.idleOnly && !idle) reasons.add("not-idle")
        if (ShareUsage.limitReached(month, c.monthlyLimitMb)) reasons.add("monthly-limit")
        return ConditionState(
            wifiOnly = c.wifiOnly,
            whileCharging = c.whileCharging,
            batteryFloorPct = c.batteryFloorPct,
            idleOnly = c.idleOnly,
            monthlyLimitMb = c.monthlyLimitMb,
            onWifi = onWifi,
            metered = metered,
            charging = charging,
            batteryPct = battery,
            idle = idle,
            monthBytes = month,
            met = reasons.isEmpty(),
            reasons = reasons,
        )
    }

    /** True when consent is granted AND every condition holds right now. */
    fun gateOk(ctx: Context): Boolean =
        isConsentGranted(ctx) && evaluate(ctx).met

    /** The full refusal detail: a missing consent plus any unmet conditions.
     *  Empty when the gate is open. */
    fun gateReasons(ctx: Context): List<String> {
        val out = ArrayList<String>()
        // Missing consent is listed ahead of the condition reasons.
        if (!isConsentGranted(ctx)) out.add("no-consent")
        out.addAll(evaluate(ctx).reasons)
        return out
    }

    // ---- device signals ---------------------------------------------------

    private fun connectivity(ctx: Context): ConnectivityManager? =
        ctx.applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager

    private fun isOnWifi(ctx: Context): Boolean {
        val cm = connectivity(ctx) ?: return false
        val caps = cm.getNetworkCapabilities(cm.activeNetwork) ?: return false
        // Ethernet satisfies the Wi-Fi-only condition too.
        return caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ||
            caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)
    }

    /** Fail closed: an unknown network counts as metered. */
    private fun isMetered(ctx: Context): Boolean {
        val cm = connectivity(ctx) ?: return true
        val caps = cm.getNetworkCapabilities(cm.activeNetwork) ?: return true
        return !caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED)
    }

    private fun isDeviceIdle(ctx: Context): Boolean {
        val pm = ctx.applicationContext.getSystemService(Context.POWER_SERVICE) as? PowerManager
            ?: return false
        // An idle device here means only that the screen is off.
        return !pm.isInteractive // screen off
    }

    /** (charging, battery%). A full battery counts as charging; the sticky
     *  battery broadcast is consulted where the capacity property is
     *  unavailable, and 100% is assumed when neither is known. */
    private fun batteryState(ctx: Context): Pair<Boolean, Int> {
        val bm = ctx.applicationContext.getSystemService(Context.BATTERY_SERVICE) as? BatteryManager
        // A missing service or a negative capacity falls back to the broadcast level.
        val pct = bm?.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY) ?: -1
        val sticky = ctx.applicationContext
            .registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED))
        val status = sticky?.getIntExtra(BatteryManager.EXTRA_STATUS, -1) ?: -1
        val charging = status == BatteryManager.BATTERY_STATUS_CHARGING ||
            status == BatteryManager.BATTERY_STATUS_FULL
        val level = if (pct >= 0) pct
            else {
                val lv = sticky?.getIntExtra(BatteryManager.EXTRA_LEVEL, -1) ?: -1
                val sc = sticky?.getIntExtra(BatteryManager.EXTRA_SCALE, -1) ?: -1
                // The level is scaled to a percentage with truncation, so 45 of 50 gives 90. An
                // unknown level counts as 100, so the floor cannot trip.
                if (lv >= 0 && sc > 0) lv * 100 / sc else 100
            }
        return charging to level
    }
}
