/*
 * Cycles through a playlist on the main thread, showing each image for a timed duration and each
 * video until it ends. start enters playNext, which picks the item at index modulo the list size,
 * renders it, and posts the next step on a main-looper handler; finish and every failure path also
 * post playNext. The running flag gates each step, so stop ends the loop by clearing the flag and
 * dropping queued callbacks. Callbacks report each item's start, render success, failure reason
 * and finish times, plus empty playlists.
 */
package br.com.peltemex.play.player

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.widget.FrameLayout
import br.com.peltemex.play.storage.PlaylistItemEntity
import br.com.peltemex.play.util.DeviceState
import br.com.peltemex.play.util.DeviceStateLog
import java.io.File
import java.util.concurrent.atomic.AtomicBoolean

class PlaybackEngine(
    context: Context,
    private val host: FrameLayout,
    private val onMediaStarted: (PlaylistItemEntity) -> Unit,
    private val onPlaybackStarted: (PlaylistItemEntity) -> Unit,
    private val onPlaybackFailed: (PlaylistItemEntity, String) -> Unit,
    private val onMediaFinished: (PlaylistItemEntity, Long, Long) -> Unit,
    private val onEmpty: () -> Unit,
) {
    private val imageRenderer = ImageRenderer(context)
    /**
     * The renderer is lazy, so it is built only when a video first plays; stop and release check
     * the delegate so they do not create it.
     */
    private val videoRendererDelegate = lazy { VideoRenderer(context) }
    private val videoRenderer by videoRendererDelegate
    private val handler = Handler(Looper.getMainLooper())
    private var items: List<PlaylistItemEntity> = emptyList()
    /**
     * The index keeps growing across passes, and playNext reduces it modulo the size, so a shorter
     * replacement list still gives a valid slot.
     */
    private var index = 0
    private var currentStartedAt = 0L
    private val running = AtomicBoolean(false)

    fun replacePlaylist(next: List<PlaylistItemEntity>, preferredMediaId: Long? = null) {
        items = next
        // A preferred media id moves the cursor only while stopped; a running loop keeps its index
        // and picks up the new list on its next step.
        if (!running.get() && preferredMediaId != null) {
            index = preferredPlaylistIndex(next, preferredMediaId)
        }
        if (!running.get()) {
            start()
        }
    }

    fun start() {
        // compareAndSet lets repeated start calls begin only one loop.
        if (!running.compareAndSet(false, true)) return
        playNext()
    }

    fun stop() {
        running.set(false)
        handler.removeCallbacksAndMessages(null)
        if (videoRendererInitialized) videoRenderer.stop()
    }

    fun release() {
        stop()
        if (videoRendererInitialized) videoRenderer.release()
    }

    private val videoRendererInitialized: Boolean
        get() = videoRendererDelegate.isInitialized()

    private fun playNext() {
        if (!running.get()) return
        if (items.isEmpty()) {
            onEmpty()
            // With nothing to play, the engine retries every five seconds until items arrive or it
            // stops.
            handler.postDelayed({ playNext() }, 5_000)
            return
        }

        val item = items[index % items.size]
        index += 1
        val file = File(item.localPath)
        if (!file.exists() || file.length() <= 0L) {
            onPlaybackFailed(item, "FILE_MISSING_OR_EMPTY")
            handler.post { playNext() }
            return
        }

        currentStartedAt = System.currentTimeMillis()
        onMediaStarted(item)
        DeviceStateLog.transition(DeviceState.PLAYBACK)

        if (item.type == "video") {
            try {
                videoRenderer.render(
                    host,
                    file,
                    { finish(item) },
                    {
                        onPlaybackFailed(item, "VIDEO_RENDER_ERROR")
                        handler.post { playNext() }
                    },
                )
                onPlaybackStarted(item)
            } catch (e: RuntimeException) {
                onPlaybackFailed(item, "VIDEO_RENDER_EXCEPTION")
                handler.post { playNext() }
            }
        } else {
            try {
                imageRenderer.render(host, file)
                onPlaybackStarted(item)
                // A missing duration means 10 seconds and values below 1 become 1: null gives
                // 10000 ms, and 0 gives 1000 ms.
                val durationMs = (item.durationSeconds ?: 10).coerceAtLeast(1) * 1000L
                handler.postDelayed({ finish(item) }, durationMs)
            } catch (e: RuntimeException) {
                onPlaybackFailed(item, "IMAGE_RENDER_EXCEPTION")
                handler.post { playNext() }
            }
        }
    }

    private fun finish(item: PlaylistItemEntity) {
        onMediaFinished(item, currentStartedAt, System.currentTimeMillis())
        handler.post { playNext() }
    }
}

/** Index of the item with the given media id, or 0 when absent or not given. */
fun preferredPlaylistIndex(items: List<PlaylistItemEntity>, preferredMediaId: Long?): Int {
    if (preferredMediaId == null) return 0
    // indexOfFirst returns -1 when no item matches, which falls back to 0.
    return items.indexOfFirst { it.mediaId == preferredMediaId }.takeIf { it >= 0 } ?: 0
}
