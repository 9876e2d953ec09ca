/*
 * Room access to app_logs: recent returns the newest rows first, and trim deletes every row
 * outside the newest keep rows (default 300) by createdAtEpochMs.
 */
package br.com.peltemex.play.storage

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query

@Dao
interface LogDao {
    @Insert
    suspend fun insert(log: AppLogEntity)

    @Query("SELECT * FROM app_logs ORDER BY createdAtEpochMs DESC LIMIT :limit")
    suspend fun recent(limit: Int = 100): List<AppLogEntity>

    @Query("DELETE FROM app_logs WHERE id NOT IN (SELECT id FROM app_logs ORDER BY createdAtEpochMs DESC LIMIT :keep)")
    suspend fun trim(keep: Int = 300)
}
