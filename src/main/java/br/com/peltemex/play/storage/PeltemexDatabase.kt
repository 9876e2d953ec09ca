package br.com.peltemex.play.storage

import androidx.room.Database
import androidx.room.RoomDatabase

@Database(
    entities = [PlaylistItemEntity::class, PlaylistStateEntity::class, PlaybackEventEntity::class, AppLogEntity::class],
    version = 1,
    exportSchema = false,
)
abstract class PeltemexDatabase : RoomDatabase() {
    abstract fun playlistDao(): PlaylistDao
    abstract fun playbackDao(): PlaybackDao
    abstract fun logDao(): LogDao
}
