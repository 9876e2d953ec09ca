package br.com.peltemex.play.storage

data class PlaylistStateEntity(
    val id: Int = 1,
    val playlistVersion: Int,
    val screenId: Long,
    val screenName: String,
    val activatedAtEpochMs: Long,
)
