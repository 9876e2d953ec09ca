/*
 * A playback_events row keyed by eventUuid; PlaybackDao matches status against 'pending' and
 * 'sent' and uses createdAtEpochMs for ordering.
 */
package br.com.peltemex.play.storage

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "playback_events")
data class PlaybackEventEntity(
    @PrimaryKey val eventUuid: String,
    val mediaId: Long,
    val startedAt: String,
    val finishedAt: String,
    val durationSeconds: Int,
    val status: String,
    val createdAtEpochMs: Long,
)
