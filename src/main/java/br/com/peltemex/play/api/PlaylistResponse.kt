/*
 * Playlist result with its screen, version number and media items.
 */
package br.com.peltemex.play.api

data class PlaylistResponse(
    val screen: ScreenDto,
    val playlistVersion: Int,
    val items: List<PlaylistItemDto>,
)
