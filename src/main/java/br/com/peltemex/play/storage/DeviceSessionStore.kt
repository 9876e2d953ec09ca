package br.com.peltemex.play.storage

/**
 * The session store the pairing and sync managers take: the keystore-backed store with its private
 * fallback.
 */
typealias DeviceSessionStore = SecurePairingStore
