/*
 * Queues playback events until they are sent. insert ignores a repeated eventUuid, and pending
 * returns the oldest pending rows first, up to limit. markSent marks one row as sent.
 * deleteSentOlderThan removes only sent rows created before the cutoff, so unsent events are kept.
 */
package br.com.peltemex.play.storage

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface PlaybackDao {
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    suspend fun insert(event: PlaybackEventEntity)

    @Query("SELECT * FROM playback_events WHERE status = 'pending' ORDER BY createdAtEpochMs ASC LIMIT :limit")
    suspend fun pending(limit: Int = 50): List<PlaybackEventEntity>

    @Query("UPDATE playback_events SET status = 'sent' WHERE eventUuid = :uuid")
    suspend fun markSent(uuid: String)

    @Query("DELETE FROM playback_events WHERE status = 'sent' AND createdAtEpochMs < :olderThanEpochMs")
    suspend fun deleteSentOlderThan(olderThanEpochMs: Long)
}
