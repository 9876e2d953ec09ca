package br.com.peltemex.play.storage

/**
 * Position orders items within the playlist version they belong to.
 */
data class PlaylistItemEntity(
    val uid: Long = 0,
    val playlistVersion: Int,
    val position: Int,
    val mediaId: Long,
    val name: String,
    val type: String,
    val mimeType: String?,
    val orientation: String?,
    val remoteUrl: String,
    val localPath: String,
    val durationSeconds: Int?,
)
