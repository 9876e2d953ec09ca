/*
 * Stores one token through an EncryptedTokenBackend and tries to recover from key store errors on
 * write. save writes once. If that failure, or any cause in its chain, looks like a key store or
 * security error, save reports it, clears the stored value, deletes the key alias and writes
 * again. read and clear catch their failures and pass them to reportFailure instead of throwing
 * them.
 */
package br.com.peltemex.play.storage

import android.content.Context
import java.security.GeneralSecurityException
import java.security.ProviderException

class SecureTokenStore internal constructor(
    private val backend: EncryptedTokenBackend,
    private val reportFailure: (operation: String, failure: Throwable) -> Unit = { _, _ -> }
) {
    constructor(context: Context) : this(
        backend = AndroidKeyStoreTokenBackend(context.applicationContext),
        reportFailure = { _, _ -> }
    )

    fun save(token: String) {
        require(token.isNotBlank()) { "Pairing token cannot be blank." }
        try {
            backend.write(token)
        } catch (failure: Throwable) {
            // Failures with no security-related cause, such as a plain I/O error, propagate
            // without any cleanup or retry.
            if (!failure.isRecoverableKeyStoreFailure()) throw failure
            reportFailure("write", failure)
            // Each cleanup step is wrapped separately, so a failed clear still lets the alias
            // deletion run before the retry.
            runCatching { backend.clearEncryptedValue() }.onFailure { cleanupFailure ->
                reportFailure("clear encrypted value", cleanupFailure)
            }
            runCatching { backend.deleteAlias() }.onFailure { cleanupFailure ->
                reportFailure("delete alias", cleanupFailure)
            }
            try {
                backend.write(token)
            } catch (retryFailure: Throwable) {
                // The first failure is attached as suppressed, so the caller sees both the
                // original error and the retry error.
                retryFailure.addSuppressed(failure)
                reportFailure("retry", retryFailure)
                throw retryFailure
            }
        }
    }

    fun read(): String? = runCatching { backend.read() }
        .onFailure { reportFailure("read", it) }
        .getOrNull()

    fun clear() {
        runCatching { backend.clearEncryptedValue() }
            .onFailure { reportFailure("clear encrypted value", it) }
        runCatching { backend.deleteAlias() }
            .onFailure { reportFailure("delete alias", it) }
    }

    // Walks the cause chain outward from this throwable. For example, a RuntimeException that
    // wraps a KeyStoreException matches because of its cause.
    private fun Throwable.isRecoverableKeyStoreFailure(): Boolean = sequence {
        var current: Throwable? = this@isRecoverableKeyStoreFailure
        while (current != null) {
            yield(current)
            current = current.cause
        }
    }.any { failure ->
        failure is ProviderException ||
            failure is GeneralSecurityException ||
            failure.javaClass.name.contains("KeyStore", ignoreCase = true) ||
            failure.javaClass.name.contains("KeyMint", ignoreCase = true) ||
            failure.javaClass.name.contains("StrongBox", ignoreCase = true)
    }

    private companion object {
        const val TAG = "SecureTokenStore"
    }
}
