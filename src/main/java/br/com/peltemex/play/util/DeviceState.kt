package br.com.peltemex.play.util

/**
 * The stages a device moves through, written to the log on each transition.
 */
enum class DeviceState {
    STARTING,
    NETWORK_CHECK,
    SERVER_CHECK,
    PLAYLIST_SYNC,
    MEDIA_DOWNLOAD,
    MEDIA_VERIFY,
    READY,
    PLAYBACK,
    PAIRING,
    PAIRING_SUCCESS,
    ERROR,
}
