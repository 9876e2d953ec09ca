/*
 * Gives the player the active playlist items, with any read failure logged and turned into an
 * empty list.
 */
package br.com.peltemex.play.player

import br.com.peltemex.play.storage.PlaylistItemEntity
import br.com.peltemex.play.util.DeviceStateLog

internal suspend fun PlayerActivity.activeItemsOrEmpty(): List<PlaylistItemEntity> {
    return runCatching { app.playlistSync.activeItems() }
        .onFailure { DeviceStateLog.error("ACTIVE PLAYLIST READ = FAIL", it) }
        .getOrElse { emptyList() }
}
