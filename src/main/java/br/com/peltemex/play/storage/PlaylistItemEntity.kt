/*
 * Room table row for one media entry of a playlist, tagged with the playlist version it belongs to
 * and its place in that playlist's order.
 */
package br.com.peltemex.play.storage

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "playlist_items")
data class PlaylistItemEntity(
    @PrimaryKey(autoGenerate = true) val uid: Long = 0,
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
