/*
 * Names the two backing stores that a PairingSessionStorage reports through mode.
 */
package br.com.peltemex.play.storage

enum class PairingStorageMode {
    ANDROID_KEYSTORE,
    PRIVATE_FALLBACK,
}
