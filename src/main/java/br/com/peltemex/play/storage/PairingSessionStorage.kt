/*
 * Defines how a DeviceSession is stored, read and removed. read has a nullable result, so callers
 * must handle the case where no session exists. The @Throws lists make the keystore, cipher and
 * I/O exceptions from save, and the IOException from clear, visible as checked exceptions to Java
 * callers. Kotlin callers are not forced to catch them.
 */
package br.com.peltemex.play.storage

import java.io.IOException
import java.security.InvalidAlgorithmParameterException
import java.security.InvalidKeyException
import java.security.KeyStoreException
import java.security.NoSuchAlgorithmException
import java.security.NoSuchProviderException
import java.security.UnrecoverableKeyException
import java.security.cert.CertificateException
import javax.crypto.BadPaddingException
import javax.crypto.IllegalBlockSizeException
import javax.crypto.NoSuchPaddingException

/**
 * Persists the paired device session; mode reports which backing store is in use.
 */
interface PairingSessionStorage {
    val mode: PairingStorageMode
    fun read(): DeviceSession?

    @Throws(
        IOException::class,
        InvalidAlgorithmParameterException::class,
        InvalidKeyException::class,
        KeyStoreException::class,
        NoSuchAlgorithmException::class,
        NoSuchProviderException::class,
        UnrecoverableKeyException::class,
        CertificateException::class,
        BadPaddingException::class,
        IllegalBlockSizeException::class,
        NoSuchPaddingException::class,
    )
    fun save(session: DeviceSession)

    @Throws(IOException::class)
    fun clear()
}
