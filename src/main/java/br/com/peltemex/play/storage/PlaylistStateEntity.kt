/*
 * Room table row recording which playlist version is active, for which screen, and when it was
 * activated.
 */
package br.com.peltemex.play.storage

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "playlist_state")
data class PlaylistStateEntity(
    @PrimaryKey val id: Int = 0,
    @ColumnInfo(name = "activePlaylistVersion") val playlistVersion: Int,
    val screenId: Long,
    val screenName: String,
    val activatedAtEpochMs: Long,
)
