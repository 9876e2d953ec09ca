/*
 * Counts active playlist items, returning 0 if the lookup fails.
 */
package br.com.peltemex.play.pairing

class PairingPlaylistCount(
    private val activity: PairingActivity
) {
    suspend fun count(): Int {
        return runCatching { activity.app.playlistSync.activeItems().size }.getOrDefault(0)
    }
}
