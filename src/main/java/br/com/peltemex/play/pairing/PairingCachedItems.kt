/*
 * Reads the active playlist items for the pairing screen.
 */
package br.com.peltemex.play.pairing

import br.com.peltemex.play.storage.PlaylistItemEntity

class PairingCachedItems(
    private val activity: PairingActivity
) {
    suspend fun load(): List<PlaylistItemEntity> {
        // Any failure from the sync layer is swallowed and gives an empty list, so callers cannot
        // tell "no items" from "error".
        return runCatching { activity.app.playlistSync.activeItems() }.getOrDefault(emptyList())
    }
}
