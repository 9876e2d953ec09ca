/*
 * Reads the active playlist state and then its items as one pair, returning null instead of
 * throwing if either read fails.
 */
package br.com.peltemex.play.player

import br.com.peltemex.play.storage.PlaylistItemEntity
import br.com.peltemex.play.storage.PlaylistStateEntity

internal suspend fun PlayerActivity.cachedActiveState(): Pair<PlaylistStateEntity?, List<PlaylistItemEntity>>? {
    return runCatching {
        val state = app.playlistSync.activeState()
        state to app.playlistSync.activeItems()
    }.getOrNull()
}
