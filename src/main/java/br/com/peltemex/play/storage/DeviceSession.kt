package br.com.peltemex.play.storage

/**
 * The paired screen's credentials; storageMode says which store returned them.
 */
data class DeviceSession(
    val token: String,
    val screenId: Long,
    val screenName: String,
    val storageMode: PairingStorageMode? = null,
)
