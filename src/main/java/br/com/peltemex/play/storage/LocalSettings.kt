/*
 * Keeps the player's settings and status markers in a private SharedPreferences file, each
 * property mapped to its own key with a default when the key is unset. Most setters use apply(),
 * which writes in the background, while saveScreenIdentity and clearScreenIdentity use commit() so
 * the caller learns whether the grouped edit was written. The server URL goes through
 * ServerUrl.normalize on both read and write. The admin PIN is stored only as a hex SHA-256
 * digest, which verifyPin compares against.
 */
package br.com.peltemex.play.storage

import android.content.Context
import android.content.SharedPreferences
import br.com.peltemex.play.api.PeltemexUrlNormalizer
import br.com.peltemex.play.api.ServerUrl
import java.security.MessageDigest

class LocalSettings(context: Context) {
    private val prefs: SharedPreferences = context.getSharedPreferences("peltemex_settings", Context.MODE_PRIVATE)

    var baseUrl: String
        // Falls back to the default URL when the stored value is blank or cannot be normalized.
        get() = runCatching {
            ServerUrl.normalize(prefs.getString("base_url", null).orEmpty().ifBlank { PeltemexUrlNormalizer.OFFICIAL_BASE_URL })
        }.getOrDefault(PeltemexUrlNormalizer.OFFICIAL_BASE_URL)
        set(value) {
            val normalized = ServerUrl.normalize(value)
            if (normalized.isBlank()) {
                prefs.edit().remove("base_url").apply()
            } else {
                prefs.edit().putString("base_url", normalized).apply()
            }
        }

    /**
     * Unset reads as 0; clearScreenIdentity removes this key, so after unpairing it reads 0 again.
     */
    var playlistVersion: Int
        get() = prefs.getInt("playlist_version", 0)
        set(value) = prefs.edit().putInt("playlist_version", value).apply()

    var screenId: Long
        get() = prefs.getLong("screen_id", 0L)
        set(value) = prefs.edit().putLong("screen_id", value).apply()

    var screenName: String
        get() = prefs.getString("screen_name", "").orEmpty()
        set(value) = prefs.edit().putString("screen_name", value).apply()

    var lastSuccessfulSyncAtEpochMs: Long
        get() = prefs.getLong("last_successful_sync_at", 0L)
        set(value) = prefs.edit().putLong("last_successful_sync_at", value).apply()

    var lastHeartbeatAtEpochMs: Long
        get() = prefs.getLong("last_heartbeat_at", 0L)
        set(value) = prefs.edit().putLong("last_heartbeat_at", value).apply()

    /**
     * The setters of the three boot fields are private, so they change only through
     * recordBootSignal and recordBootRecovery.
     */
    var lastBootSignalAtEpochMs: Long
        get() = prefs.getLong("last_boot_signal_at", 0L)
        private set(value) = prefs.edit().putLong("last_boot_signal_at", value).apply()

    var lastBootAction: String
        get() = prefs.getString("last_boot_action", "").orEmpty()
        private set(value) = prefs.edit().putString("last_boot_action", value).apply()

    var lastBootRecoveryAtEpochMs: Long
        get() = prefs.getLong("last_boot_recovery_at", 0L)
        private set(value) = prefs.edit().putLong("last_boot_recovery_at", value).apply()

    var lastUpdateCheckAtEpochMs: Long
        get() = prefs.getLong("last_update_check_at", 0L)
        set(value) = prefs.edit().putLong("last_update_check_at", value).apply()

    var lastUpdateStatus: String
        get() = prefs.getString("last_update_status", "Ainda não verificado").orEmpty()
        set(value) = prefs.edit().putString("last_update_status", value).apply()

    var homeLauncherPromptShown: Boolean
        get() = prefs.getBoolean("home_launcher_prompt_shown", false)
        set(value) = prefs.edit().putBoolean("home_launcher_prompt_shown", value).apply()

    var overlayPlaybackEnabled: Boolean
        get() = prefs.getBoolean("overlay_playback_enabled", false)
        set(value) = prefs.edit().putBoolean("overlay_playback_enabled", value).apply()

    var overlayPlaybackStatus: String
        get() = prefs.getString("overlay_playback_status", "Desativado").orEmpty()
        set(value) = prefs.edit().putString("overlay_playback_status", value).apply()

    var overlayCurrentMediaId: Long
        get() = prefs.getLong("overlay_current_media_id", 0L)
        set(value) = prefs.edit().putLong("overlay_current_media_id", value).apply()

    /**
     * Action and timestamp go into one edit, so a reader never sees a new action paired with the
     * previous signal time.
     */
    fun recordBootSignal(action: String, atEpochMs: Long = System.currentTimeMillis()) {
        prefs.edit()
            .putString("last_boot_action", action)
            .putLong("last_boot_signal_at", atEpochMs)
            .apply()
    }

    fun recordBootRecovery(atEpochMs: Long = System.currentTimeMillis()) {
        lastBootRecoveryAtEpochMs = atEpochMs
    }

    /**
     * commit() writes before returning and gives true only if the id and name were both saved.
     */
    fun saveScreenIdentity(screenId: Long, screenName: String): Boolean = prefs.edit()
        .putLong("screen_id", screenId)
        .putString("screen_name", screenName)
        .commit()

    /**
     * playlist_version is cleared together with the identity, so a newly paired screen starts
     * again from version 0.
     */
    fun clearScreenIdentity(): Boolean = prefs.edit()
        .remove("screen_id")
        .remove("screen_name")
        .remove("playlist_version")
        .commit()

    /**
     * Null means no PIN has been set; assigning null removes the key, because SharedPreferences
     * treats a null putString as a removal.
     */
    var adminPinHash: String?
        get() = prefs.getString("admin_pin_hash", null)
        set(value) = prefs.edit().putString("admin_pin_hash", value).apply()

    /**
     * With no stored hash every PIN is rejected, so setPin must run before any check can succeed.
     */
    fun verifyPin(pin: String): Boolean {
        val stored = adminPinHash ?: return false
        return sha256(pin) == stored
    }

    fun setPin(pin: String) {
        adminPinHash = sha256(pin)
    }

    /**
     * Each byte becomes two lowercase hex digits, so a 0x0A byte gives "0a" and the 32-byte digest
     * gives a 64-character string.
     */
    private fun sha256(value: String): String {
        val bytes = MessageDigest.getInstance("SHA-256").digest(value.toByteArray(Charsets.UTF_8))
        return bytes.joinToString("") { "%02x".format(it) }
    }
}
