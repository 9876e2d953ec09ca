/*
 * Runs the application's playback flush as background work, reporting success when `flushPending`
 * returns and asking for a retry when it throws.
 */
package br.com.peltemex.play.sync

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import br.com.peltemex.play.PeltemexApplication

class PlaybackSyncWorker(
    context: Context,
    params: WorkerParameters,
) : CoroutineWorker(context, params) {
    override suspend fun doWork(): Result {
        val app = applicationContext as PeltemexApplication
        // I/O failures are handled inside `flushPending`, so they end in success rather than a
        // retry.
        return runCatching { app.playbackSync.flushPending() }
            .fold(
                onSuccess = { Result.success() },
                onFailure = { Result.retry() },
            )
    }
}
