/*
 * Tests how the pairing session and its token are kept. SecurePairingStore combines a
 * KeystorePairingStore with a private fallback store, and SecureTokenStore writes a token through
 * an EncryptedTokenBackend. The tests check which store is used when Robolectric offers no Android
 * Keystore, what a save does when its write cannot be read back, and which write failures make the
 * token store drop its key and try again.
 */
package br.com.peltemex.play.storage

import java.security.KeyStoreException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class SessionStoreTest {
    private val context = RuntimeEnvironment.getApplication()

    /** A store that reports every write as done but keeps none of them. */
    private class ForgetfulStorage(override val mode: PairingStorageMode, var held: DeviceSession? = null) :
        PairingSessionStorage {
        // read returns only the session given at construction or null after clear, so no save ever
        // shows up here.
        override fun read() = held
        override fun save(session: DeviceSession) = Unit
        override fun clear() {
            held = null
        }
    }

    @Test
    fun withoutAndroidKeystoreTheSessionIsKeptInThePrivateFallback() {
        // The token and name are padded with spaces so the test can see save trim them.
        val saved = SecurePairingStore(KeystorePairingStore(context), PrivatePairingStore(context))
            .save(" token-1 ", 7, " Loja ").getOrThrow()

        assertEquals(PairingStorageMode.PRIVATE_FALLBACK, saved.storageMode)
        // New stores over new backends must find the session on disk, not in memory.
        val reopened = SecurePairingStore(KeystorePairingStore(context), PrivatePairingStore(context))
        assertEquals(DeviceSession("token-1", 7, "Loja", PairingStorageMode.PRIVATE_FALLBACK), reopened.current())
    }

    @Test
    fun aWriteThatDoesNotReadBackFailsTheSaveAndClearsBothStores() {
        // The fallback starts with an old session, so the test can see that a failed save wipes it
        // as well.
        val fallback = ForgetfulStorage(PairingStorageMode.PRIVATE_FALLBACK, DeviceSession("old", 3, "Antiga"))
        val store = SecurePairingStore(KeystorePairingStore(context), fallback)

        // A save that cannot be read back is reported as a failed Result rather than a thrown
        // exception.
        assertTrue(store.save("token-2", 8, "Nova").isFailure)
        assertNull(fallback.held)
        assertNull(store.current())
        assertNull(store.storageMode())
    }

    @Test
    fun onlyKeystoreFailuresAreRetriedAfterDroppingTheKey() {
        val calls = mutableListOf<String>()
        var failure: Throwable? = KeyStoreException("key invalidated")
        val backend = object : EncryptedTokenBackend {
            override fun write(token: String) {
                calls += "write"
                // The pending failure is thrown once and then cleared, so a retried write
                // succeeds.
                failure?.let { failure = null; throw it }
            }
            override fun read(): String? = null
            override fun clearEncryptedValue() { calls += "clear" }
            override fun deleteAlias() { calls += "delete" }
        }

        SecureTokenStore(backend).save("token")
        // A KeyStoreException on write makes save clear the stored value, delete the key alias and
        // write again, in that order.
        assertEquals(listOf("write", "clear", "delete", "write"), calls)

        calls.clear()
        failure = IllegalStateException("not a keystore failure")
        // Any other exception passes straight through, with no clear, delete or retry.
        assertThrows(IllegalStateException::class.java) { SecureTokenStore(backend).save("token") }
        assertEquals(listOf("write"), calls)
    }
}
