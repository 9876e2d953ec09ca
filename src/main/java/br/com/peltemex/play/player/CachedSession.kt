/*
 * Reads the active playlist state and then its items, and returns the pair or the failure wrapped
 * in a Result so callers can inspect the error.
 */
package br.com.peltemex.play.player

import br.com.peltemex.play.storage.PlaylistItemEntity
import br.com.peltemex.play.storage.PlaylistStateEntity

internal suspend fun PlayerActivity.cachedSession(): Result<Pair<PlaylistStateEntity?, List<PlaylistItemEntity>>> {
    return runCatching {
        val state = app.playlistSync.activeState()
        val items = app.playlistSync.activeItems()
        state to items
    }
}
