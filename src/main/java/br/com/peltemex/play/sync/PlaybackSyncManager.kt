/*
 * Stores playback events locally and later sends the pending ones to the API with the current
 * session token. `queue` only inserts into the DAO. `flushPending` reads the pending events and
 * posts them one at a time, marking each sent on success or on a 409. It stops early on a 401/403,
 * after clearing the session, or on an I/O error, leaving the remaining events queued.
 */
package br.com.peltemex.play.sync

import br.com.peltemex.play.api.ApiException
import br.com.peltemex.play.api.PlaybackEventPayload
import br.com.peltemex.play.api.PeltemexApi
import br.com.peltemex.play.storage.DeviceSessionStore
import br.com.peltemex.play.storage.LocalSettings
import br.com.peltemex.play.storage.PlaybackDao
import br.com.peltemex.play.storage.PlaybackEventEntity
import java.io.IOException

class PlaybackSyncManager(
    private val api: PeltemexApi,
    private val playbackDao: PlaybackDao,
    private val settings: LocalSettings,
    private val sessionStore: DeviceSessionStore,
) {
    suspend fun queue(event: PlaybackEventEntity) {
        playbackDao.insert(event)
    }

    suspend fun flushPending() {
        // Without a session nothing is sent and events stay queued.
        val token = sessionStore.current()?.token ?: return
        playbackDao.pending().forEach { event ->
            try {
                api.playback(
                    settings.baseUrl,
                    token,
                    PlaybackEventPayload(
                        eventUuid = event.eventUuid,
                        mediaId = event.mediaId,
                        startedAt = event.startedAt,
                        finishedAt = event.finishedAt,
                        durationSeconds = event.durationSeconds,
                    ),
                )
                playbackDao.markSent(event.eventUuid)
            } catch (error: ApiException) {
                // A conflict means the server already has this event.
                if (error.code == 409) playbackDao.markSent(event.eventUuid)
                // Other API error codes leave this event pending and the loop moves on to the next
                // one. 401 or 403 stops the whole flush.
                if (error.code == 401 || error.code == 403) {
                    sessionStore.clear()
                    return
                }
            } catch (_: IOException) {
                // An I/O error ends the flush without throwing, so the caller sees success and the
                // remaining events wait for a later flush.
                return
            }
        }
    }
}
