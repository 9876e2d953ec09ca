/*
 * Exercises the sync side of the app against the SignageStandIn server kept by StandInRule. It
 * covers playlist sync with its media cache, the queue of playback events, the worker that flushes
 * that queue, and single media downloads. The rule here builds a subclass that answers two extra
 * media paths badly. Tests that call the player API pair the device first, and suspend calls run
 * in runBlocking so each step ends before its result is checked.
 */
package br.com.peltemex.play.sync

import br.com.peltemex.play.PeltemexApplication
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import br.com.peltemex.play.StandInRule
import br.com.peltemex.play.api.PlaybackEventPayload
import br.com.peltemex.play.storage.PlaybackEventEntity
import br.com.peltemex.play.waitUntil
import java.io.File
import java.io.IOException
import java.util.UUID
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import standin.SignageStandIn

@RunWith(RobolectricTestRunner::class)
class SyncTest {
    /** Two media paths the real server never serves: a body shorter than its length, and a huge one. */
    @get:Rule
    val standIn = StandInRule { media ->
        object : SignageStandIn(media) {
            // The two added paths are answered here, and every other request goes to the normal
            // dispatch.
            override fun dispatch(request: RecordedRequest): MockResponse = when {
                // The response declares 10 bytes but sends 5, so the body ends before its promised
                // length.
                request.path.orEmpty().endsWith("/media/short.png") ->
                    MockResponse().setBody("12345").setHeader("Content-Length", 10)
                // The response sends 5 bytes but declares Long.MAX_VALUE / 2, which is far beyond
                // any free space; the download test expects that number back.
                request.path.orEmpty().endsWith("/media/huge.png") ->
                    MockResponse().setBody("12345").setHeader("Content-Length", Long.MAX_VALUE / 2)
                else -> super.dispatch(request)
            }
        }
    }

    private val app get() = RuntimeEnvironment.getApplication() as PeltemexApplication
    /**
     * This is where downloaded playlist media are kept, inside the app's private files.
     */
    private val cache get() = File(app.filesDir, "peltemex-media")

    @Test
    fun unchangedPlaylistIsNotDownloadedAgainAndAChangedOneGetsItsNewFiles() {
        standIn.pair(app)
        // The server numbers its first playlist 1 and lists the three media files in its folder.
        assertEquals(SyncResult.Updated(1, 3), runBlocking { app.playlistSync.syncOnce() })
        // The modified time is set to a marked value, so a later rewrite of this file would be
        // noticed.
        val kept = cache.listFiles()!!.single { it.name.startsWith("1-") }.apply { setLastModified(1_000) }
        // The name matches no playlist item, so the test can see when unreferenced media are
        // removed.
        val orphan = File(cache, "9-000000000000.png").apply { writeText("no version references me") }

        // The server keeps version 1 while its files are unchanged, and an unchanged playlist
        // leaves even unreferenced files in place.
        assertEquals(SyncResult.NotModified(1), runBlocking { app.playlistSync.syncOnce() })
        assertTrue(orphan.exists())

        // The server derives its version from the names and digests of its files, so a fourth file
        // makes the next playlist version 2.
        File(standIn.media, "02-ofertas.png").copyTo(File(standIn.media, "04-novidades.png"))
        val stages = mutableListOf<SyncProgress>()
        assertEquals(SyncResult.Updated(2, 4), runBlocking { app.playlistSync.syncOnce { stages += it } })
        assertEquals(listOf("01-boas-vindas", "02-ofertas", "03-avisos", "04-novidades"), runBlocking { app.playlistSync.activeItems() }.map { it.name })
        // The first file keeps its marked time, so it was reused and not downloaded again.
        assertEquals(1_000, kept.lastModified())
        // Exactly one progress report covers the new item at 100 percent, and it has counted some
        // bytes.
        assertTrue(stages.single { it.stage == SyncStage.DOWNLOADING && it.mediaName == "04-novidades" && it.mediaPercent == 100 }.downloadedBytes > 0)
        // The orphan is removed only when a changed playlist is applied.
        assertFalse(orphan.exists())
        assertEquals(2, app.settings.playlistVersion)
    }

    @Test
    fun playbackEventsAreSentOnceAndKeptWhileTheServerCannotTakeThem() {
        val session = standIn.pair(app)
        val dao = app.database.playbackDao()
        val alreadyThere = event()
        // Posting the event directly first means the server already holds its event_uuid when the
        // flush sends it. The server answers 409, yet the queue still empties.
        app.api.playback(app.settings.baseUrl, session.token, PlaybackEventPayload(alreadyThere.eventUuid, 1, "a", "b", 1))
        runBlocking {
            app.playbackSync.queue(alreadyThere)
            app.playbackSync.flushPending()
        }
        assertEquals(emptyList<PlaybackEventEntity>(), runBlocking { dao.pending() })

        // With the server stopped, the flush fails on the network; the event stays pending and the
        // session is kept.
        standIn.server.stop()
        runBlocking {
            app.playbackSync.queue(event())
            app.playbackSync.flushPending()
        }
        assertEquals(1, runBlocking { dao.pending() }.size)
        assertNotNull(app.sessionStore.current())

        // After the restart the flush is refused and the app drops its session, while both events
        // stay queued.
        standIn.restart()
        runBlocking {
            app.playbackSync.queue(event())
            app.playbackSync.flushPending()
        }
        assertEquals(2, runBlocking { dao.pending() }.size)
        assertNull(app.sessionStore.current())
    }

    @Test
    fun playbackSyncWorkerFlushesQueuedEvents() {
        val screenId = standIn.pair(app).screenId
        val queued = event()
        runBlocking { app.playbackSync.queue(queued) }

        // The worker is run through WorkManager, and the test polls the server until the event
        // arrives.
        WorkManager.getInstance(app).enqueue(OneTimeWorkRequest.Builder(PlaybackSyncWorker::class.java).build())

        waitUntil { standIn.server.playbackEvents(screenId).isNotEmpty() }
        // The server holds exactly the queued event under this screen.
        assertEquals(queued.eventUuid, standIn.server.playbackEvents(screenId).single().getString("event_uuid"))
    }

    @Test
    fun downloadsKeepOnlyWholeFilesThatFitAndReuseTheCache() {
        val downloads = app.mediaDownloads
        val base = app.settings.baseUrl
        // A body shorter than its declared length fails with IOException and leaves nothing in the
        // cache, not even a partial file.
        assertThrows(IOException::class.java) { downloads.download(base, "media/short.png", 5) }
        assertEquals(emptyList<String>(), cache.list()!!.toList())

        // The exception carries the declared length as requiredBytes.
        val tooBig = assertThrows(InsufficientStorageException::class.java) { downloads.download(base, "media/huge.png", 6) }
        assertEquals(Long.MAX_VALUE / 2, tooBig.requiredBytes)

        val first = downloads.download(base, "media/01-boas-vindas.png", 1)
        val reports = mutableListOf<MediaTransferProgress>()
        // A second download of the same media returns the same file and reports a single step,
        // marked complete and cached, with the file length as both counts.
        assertEquals(first, downloads.download(base, "media/01-boas-vindas.png", 1) { reports += it })
        assertEquals(listOf(MediaTransferProgress(first.length(), first.length(), complete = true, cached = true)), reports)
    }

    /**
     * Each call gets a random UUID, so each event carries an event_uuid the server has not seen.
     */
    private fun event() = PlaybackEventEntity(UUID.randomUUID().toString(), 1, "2026-12-12T20:00:00Z", "2026-12-12T20:00:10Z", 10, "pending", System.currentTimeMillis())
}
