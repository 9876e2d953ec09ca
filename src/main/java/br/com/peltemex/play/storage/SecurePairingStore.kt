/*
 * Coordinates two pairing storages, preferring the primary and labelling its sessions
 * ANDROID_KEYSTORE, with the other used as a fallback. save wipes both, writes to the primary and
 * reads the data back, and writes to the fallback only if that fails; any failure leaves both
 * cleared. current prefers a primary session, deletes a leftover fallback copy, and tries once to
 * migrate a fallback session into the primary. Every method that reads or changes activeMode or
 * migrationAttempted is synchronized.
 */
package br.com.peltemex.play.storage

open class SecurePairingStore(
    private val primary: PairingSessionStorage,
    private val fallback: PairingSessionStorage,
    private val reportMode: (PairingStorageMode) -> Unit = {},
) {
    // Last mode reported; null when no session is stored, or after a clear or failed save.
    private var activeMode: PairingStorageMode? = null
    // Reset by clear and save, so each new session gets one migration attempt.
    private var migrationAttempted = false

    @Synchronized
    open fun save(token: String, screenId: Long, screenName: String): Result<DeviceSession> =
        runCatching {
            val session = validatedSession(token, screenId, screenName)
            clearForReplacement()
            val primaryResult = runCatching { persistAndVerify(primary, session) }
            if (primaryResult.isSuccess) {
                markActive(PairingStorageMode.ANDROID_KEYSTORE)
                session.withStorageMode(PairingStorageMode.ANDROID_KEYSTORE)
            } else {
                // Removes a partial primary write, so that current does not later prefer it over
                // the fallback copy.
                runCatching { primary.clear() }
                persistAndVerify(fallback, session)
                markActive(PairingStorageMode.PRIVATE_FALLBACK)
                session.withStorageMode(PairingStorageMode.PRIVATE_FALLBACK)
            }
        }.onFailure {
            // Any failure, including a rejected token or screen id, leaves neither storage holding
            // a session.
            runCatching { primary.clear() }
            runCatching { fallback.clear() }
            activeMode = null
        }

    @Synchronized
    open fun current(): DeviceSession? {
        // A read error counts as no session, so a broken primary falls through to the fallback.
        val primarySession = runCatching { primary.read() }.getOrNull()
        if (primarySession != null) {
            if (runCatching { fallback.read() }.getOrNull() != null) {
                runCatching { fallback.clear() }
            }
            markActive(PairingStorageMode.ANDROID_KEYSTORE)
            return primarySession.withStorageMode(PairingStorageMode.ANDROID_KEYSTORE)
        }

        val fallbackSession = runCatching { fallback.read() }.getOrNull() ?: run {
            activeMode = null
            return null
        }
        // Try once per session to move a fallback session into the primary storage.
        if (!migrationAttempted) {
            migrationAttempted = true
            // If migration fails, the session stays in the fallback and is not retried until clear
            // or save.
            if (runCatching { persistAndVerify(primary, fallbackSession) }.isSuccess) {
                runCatching { fallback.clear() }
                markActive(PairingStorageMode.ANDROID_KEYSTORE)
                return fallbackSession.withStorageMode(PairingStorageMode.ANDROID_KEYSTORE)
            }
        }
        markActive(PairingStorageMode.PRIVATE_FALLBACK)
        return fallbackSession.withStorageMode(PairingStorageMode.PRIVATE_FALLBACK)
    }

    @Synchronized
    open fun clear() {
        runCatching { primary.clear() }
        runCatching { fallback.clear() }
        activeMode = null
        migrationAttempted = false
    }

    @Synchronized
    fun storageMode(): PairingStorageMode? = activeMode

    private fun validatedSession(token: String, screenId: Long, screenName: String): DeviceSession {
        require(token.isNotBlank()) { "Pairing token cannot be blank." }
        require(screenId > 0) { "Screen id must be positive." }
        // Values are stored trimmed; for example " abc " becomes "abc".
        return DeviceSession(token.trim(), screenId, screenName.trim())
    }

    private fun persistAndVerify(storage: PairingSessionStorage, session: DeviceSession) {
        storage.save(session)
        // Reading the data back catches a save that returns without storing the session; the
        // screen name is not compared.
        val persisted = storage.read()
        check(
            persisted?.token == session.token && persisted.screenId == session.screenId,
        ) { "Pairing session verification failed in ${storage.mode}." }
    }

    private fun clearForReplacement() {
        activeMode = null
        migrationAttempted = false
        primary.clear()
        fallback.clear()
    }

    private fun markActive(mode: PairingStorageMode) {
        // reportMode runs only when the mode changes, so repeated current calls do not report it
        // again.
        if (activeMode != mode) reportMode(mode)
        activeMode = mode
    }

    private fun DeviceSession.withStorageMode(mode: PairingStorageMode): DeviceSession =
        copy(storageMode = mode)
}
