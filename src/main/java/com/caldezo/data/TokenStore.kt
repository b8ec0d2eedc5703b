/*
 * Keeps two API tokens in one encrypted preferences file, under a master key built from the
 * application context. Both token properties treat blank as absent: getters return null for a
 * blank stored value, and setters remove the entry for null or blank input.
 */
package com.caldezo.data

import android.content.Context
import android.content.SharedPreferences
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey

/**
 * Securely persists the user's Real-Debrid API token + SubSource API key using Jetpack Security (EncryptedSharedPreferences).
 */
class TokenStore(context: Context) {

    private val masterKey = MasterKey.Builder(context.applicationContext)
        .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
        .build()

    /**
     * Key names use AES256-SIV, which encrypts the same name the same way each time so entries can
     * be looked up; values use AES256-GCM.
     */
    private val prefs: SharedPreferences = EncryptedSharedPreferences.create(
        context.applicationContext,
        "basicplayer_rd_token",
        masterKey,
        EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
        EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
    )

    var apiToken: String?
        get() = prefs.getString(KEY_TOKEN, null)?.takeIf { it.isNotBlank() }
        set(value) = prefs.edit().apply {
            // Example: setting "  abc " stores "abc", while setting "   " removes the entry, so
            // the getter returns null.
            if (value.isNullOrBlank()) remove(KEY_TOKEN) else putString(KEY_TOKEN, value.trim())
        }.apply()

    var subsourceToken: String?
        get() = prefs.getString(KEY_SUBSOURCE_TOKEN, null)?.takeIf { it.isNotBlank() }
        set(value) = prefs.edit().apply {
            if (value.isNullOrBlank()) remove(KEY_SUBSOURCE_TOKEN) else putString(KEY_SUBSOURCE_TOKEN, value.trim())
        }.apply()

    companion object {
        private const val KEY_TOKEN = "real_debrid_api_token"
        private const val KEY_SUBSOURCE_TOKEN = "subsource_api_token"
    }
}
