/*
 * Keeps one pairing session (token, screen id, screen name) in app-private shared preferences.
 * Writes and clears are synchronous, and a failed one is raised as an IOException so the caller
 * can react.
 */
package br.com.peltemex.play.storage

import android.content.Context
import java.io.IOException

/** Fallback pairing storage kept in private, unencrypted shared preferences. */
class PrivatePairingStore(context: Context) : PairingSessionStorage {
    override val mode: PairingStorageMode = PairingStorageMode.PRIVATE_FALLBACK
    private val preferences =
        context
            .applicationContext
            .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    override fun save(session: DeviceSession) {
        val persisted =
            preferences.edit()
                .putString(KEY_TOKEN, session.token)
                .putLong(KEY_SCREEN_ID, session.screenId)
                .putString(KEY_SCREEN_NAME, session.screenName)
                .commit()
        // commit blocks and returns false when the write fails, which is what makes this check
        // possible.
        if (!persisted) throw IOException("Unable to persist private fallback pairing session.")
    }

    override fun read(): DeviceSession? {
        // A missing or blank token, or a screen id of zero or less, counts as no session, so
        // partly written data reads as null.
        val token = preferences.getString(KEY_TOKEN, null)?.takeIf(String::isNotBlank) ?: return null
        val screenId = preferences.getLong(KEY_SCREEN_ID, 0L).takeIf { it > 0 } ?: return null
        // A missing name does not invalidate the session and reads as an empty string.
        val screenName = preferences.getString(KEY_SCREEN_NAME, "").orEmpty()
        return DeviceSession(token, screenId, screenName, mode)
    }

    override fun clear() {
        // Clears the whole preferences file, not only the three keys.
        if (!preferences.edit().clear().commit()) {
            throw IOException("Unable to clear private fallback pairing session.")
        }
    }

    private companion object {
        const val PREFS_NAME = "peltemex_pairing_fallback"
        const val KEY_TOKEN = "pairing_token"
        const val KEY_SCREEN_ID = "screen_id"
        const val KEY_SCREEN_NAME = "screen_name"
    }
}
