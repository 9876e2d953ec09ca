package br.com.peltemex.play.storage

import android.content.Context
import java.io.IOException

/**
 * Primary pairing storage: the token is kept through SecureTokenStore (Android keystore), the
 * screen identity in private preferences beside it.
 */
class KeystorePairingStore(context: Context) : PairingSessionStorage {
    override val mode: PairingStorageMode = PairingStorageMode.ANDROID_KEYSTORE
    private val tokens = SecureTokenStore(context)
    private val preferences =
        context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    override fun save(session: DeviceSession) {
        tokens.save(session.token)
        val persisted = preferences.edit()
            .putLong(KEY_SCREEN_ID, session.screenId)
            .putString(KEY_SCREEN_NAME, session.screenName)
            .commit()
        if (!persisted) throw IOException("Unable to persist keystore pairing session.")
    }

    override fun read(): DeviceSession? {
        val screenId = preferences.getLong(KEY_SCREEN_ID, 0L).takeIf { it > 0 } ?: return null
        val token = tokens.read()?.takeIf(String::isNotBlank) ?: return null
        return DeviceSession(token, screenId, preferences.getString(KEY_SCREEN_NAME, "").orEmpty(), mode)
    }

    override fun clear() {
        tokens.clear()
        if (!preferences.edit().clear().commit()) {
            throw IOException("Unable to clear keystore pairing session.")
        }
    }

    private companion object {
        const val PREFS_NAME = "peltemex_pairing_keystore"
        const val KEY_SCREEN_ID = "screen_id"
        const val KEY_SCREEN_NAME = "screen_name"
    }
}
