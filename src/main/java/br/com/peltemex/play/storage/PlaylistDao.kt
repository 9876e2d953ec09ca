/*
 * Room access to playlist items grouped by playlistVersion and to a single state row with id 0
 * that names the active version.
 */
package br.com.peltemex.play.storage

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction

@Dao
interface PlaylistDao {
    @Query("SELECT * FROM playlist_state WHERE id = 0")
    suspend fun state(): PlaylistStateEntity?

    @Query("SELECT * FROM playlist_items WHERE playlistVersion = :version ORDER BY position ASC")
    suspend fun itemsForVersion(version: Int): List<PlaylistItemEntity>

    /**
     * Returns an empty list when no state row exists, because the subquery then yields NULL and no
     * version equals NULL.
     */
    @Query("SELECT * FROM playlist_items WHERE playlistVersion = (SELECT activePlaylistVersion FROM playlist_state WHERE id = 0) ORDER BY position ASC")
    suspend fun activeItems(): List<PlaylistItemEntity>

    /**
     * Covers items of every stored version, not only the active one.
     */
    @Query("SELECT localPath FROM playlist_items WHERE localPath IS NOT NULL")
    suspend fun allReferencedPaths(): List<String>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertItems(items: List<PlaylistItemEntity>)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertState(state: PlaylistStateEntity)

    @Query("DELETE FROM playlist_items WHERE playlistVersion = :version")
    suspend fun deleteItemsForVersion(version: Int)

    /**
     * Runs as one transaction: it deletes the old rows for state.playlistVersion, inserts the new
     * items, then writes the state row, with REPLACE overwriting an existing id 0. Other readers
     * therefore never see the version half replaced.
     */
    @Transaction
    suspend fun activate(state: PlaylistStateEntity, items: List<PlaylistItemEntity>) {
        deleteItemsForVersion(state.playlistVersion)
        insertItems(items)
        upsertState(state)
    }
}
