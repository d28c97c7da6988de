/*
 * Keeps this device's WireGuard private key in an EncryptedSharedPreferences file and derives the
 * public key from it on request. Every public method goes through prefs, which opens the encrypted
 * file once and caches it. If opening fails with a security or IO error, prefs deletes the file
 * and the keystore master key entry and then opens again. In that case any stored key is lost. On
 * API 28+ the master key first asks for StrongBox backing and retries without it.
 */
package com.zentedex.app

import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import com.wireguard.crypto.Key
import com.wireguard.crypto.KeyPair
import java.io.IOException
import java.security.GeneralSecurityException
import java.security.KeyStore

/**
 * Gerencia o keypair WireGuard do device. A chave privada é gerada localmente e
 * guardada via EncryptedSharedPreferences (Android Keystore).
 */
object WgKeys {
    private const val PREFS_NAME = "zentedex_secure_prefs"
    private const val KEY_PRIVATE = "wg_private_key"

    @Volatile
    private var cachedPrefs: SharedPreferences? = null

    @Throws(IOException::class, GeneralSecurityException::class)
    private fun prefs(context: Context): SharedPreferences {
        // The lock-free fast path serves cached calls. The second check inside the lock stops two
        // threads from both opening the file.
        cachedPrefs?.let { return it }
        synchronized(this) {
            cachedPrefs?.let { return it }
            val appContext = context.applicationContext
            val prefs = try {
                open(appContext)
            } catch (error: Exception) {
                // Only GeneralSecurityException and IOException trigger the reset. Any other
                // exception propagates unchanged.
                if (error !is GeneralSecurityException && error !is IOException) {
                    throw error
                }
                // The file and the master key are discarded together, because data written under
                // the old key cannot be read under a new one. The stored private key goes with
                // them.
                appContext.deleteSharedPreferences(PREFS_NAME)
                try {
                    val keyStore = KeyStore.getInstance("AndroidKeyStore")
                    keyStore.load(null)
                    // Removing this entry lets the second open create a fresh master key instead
                    // of reusing an unreadable one.
                    keyStore.deleteEntry("_androidx_security_master_key_")
                } catch (_: Exception) {
                    // The fresh master key replaces any unreadable entry.
                }
                // A second failure is not caught and reaches the caller.
                open(appContext)
            }
            cachedPrefs = prefs
            return prefs
        }
    }

    /**
     * Preference names are encrypted with AES256-SIV and values with AES256-GCM.
     */
    private fun open(appContext: Context): SharedPreferences =
        EncryptedSharedPreferences.create(
            appContext,
            PREFS_NAME,
            masterKey(appContext),
            EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
            EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM,
        )

    private fun buildMasterKey(context: Context, requestStrongBox: Boolean): MasterKey {
        val builder = MasterKey.Builder(context, MasterKey.DEFAULT_MASTER_KEY_ALIAS)
            .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
        // StrongBox is requested only on API 28 (P) and later.
        if (requestStrongBox && Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            builder.setRequestStrongBoxBacked(true)
        }
        return builder.build()
    }

    private fun masterKey(context: Context): MasterKey =
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            buildMasterKey(context, requestStrongBox = false)
        } else try {
            buildMasterKey(context, requestStrongBox = true)
        } catch (_: Exception) {
            // Falls back to a key without StrongBox.
            buildMasterKey(context, requestStrongBox = false)
        }

    /** Gera keypair novo, salva a privada e retorna a pública em base64. */
    @Throws(IOException::class, GeneralSecurityException::class)
    fun generateKeypair(context: Context): String {
        // Each call makes a new pair and overwrites any stored private key, so a public key handed
        // out earlier no longer matches.
        val kp = KeyPair()
        val priv = kp.privateKey.toBase64()
        val pub = kp.publicKey.toBase64()
        // commit writes synchronously and returns false on failure. The method throws rather than
        // return a public key whose private half was never stored.
        if (!prefs(context).edit().putString(KEY_PRIVATE, priv).commit()) {
            throw IllegalStateException("VPN key was not stored")
        }
        return pub
    }

    /** Retorna a chave pública armazenada, ou null se não houver. */
    @Throws(IOException::class, GeneralSecurityException::class)
    fun storedPublicKey(context: Context): String? {
        val priv = prefs(context).getString(KEY_PRIVATE, null) ?: return null
        return try {
            // The public key is recomputed from the stored private key. An unparsable stored value
            // yields null, even though hasKey still returns true.
            KeyPair(Key.fromBase64(priv)).publicKey.toBase64()
        } catch (_: Exception) {
            null
        }
    }

    @Throws(IOException::class, GeneralSecurityException::class)
    fun hasKey(context: Context): Boolean = prefs(context).getString(KEY_PRIVATE, null) != null

    @Throws(IOException::class, GeneralSecurityException::class)
    fun privateKeyBase64(context: Context): String? = prefs(context).getString(KEY_PRIVATE, null)

    @Throws(IOException::class, GeneralSecurityException::class)
    fun deleteKey(context: Context) {
        // A failed commit throws, so a false return never passes silently as a deleted key.
        if (!prefs(context).edit().remove(KEY_PRIVATE).commit()) {
            throw IllegalStateException("VPN key was not removed")
        }
    }
}
