/*
 * Runs one playlist sync pass. It fetches the remote playlist with the stored session token and
 * stops early when the version matches the stored state. Otherwise it downloads every item in
 * order, activates them together in the DAO, copies version and screen into settings, and then
 * cleans up files. Progress goes through an optional callback, and failures become SyncResult
 * values: 401 or 403 clears the session, while cancellation is rethrown.
 */
package br.com.peltemex.play.sync

import android.content.Context
import br.com.peltemex.play.api.ApiException
import br.com.peltemex.play.api.PlaylistItemDto
import br.com.peltemex.play.api.PeltemexApi
import br.com.peltemex.play.storage.DeviceSessionStore
import br.com.peltemex.play.storage.LocalSettings
import br.com.peltemex.play.storage.PlaylistDao
import br.com.peltemex.play.storage.PlaylistItemEntity
import br.com.peltemex.play.storage.PlaylistStateEntity
import br.com.peltemex.play.util.DeviceState
import br.com.peltemex.play.util.DeviceStateLog
import java.io.IOException
import java.util.concurrent.CancellationException

class PlaylistSyncManager(
    private val context: Context,
    private val api: PeltemexApi,
    private val downloads: MediaDownloadManager,
    private val playlistDao: PlaylistDao,
    private val settings: LocalSettings,
    private val sessionStore: DeviceSessionStore,
) {
    suspend fun syncOnce(onProgress: ((SyncProgress) -> Unit)? = null): SyncResult {
        // With no session token the method returns before any API call, state transition or
        // progress report.
        val token = sessionStore.current()?.token ?: return SyncResult.NoToken
        return try {
            DeviceStateLog.transition(DeviceState.PLAYLIST_SYNC)
            onProgress?.invoke(SyncProgress(SyncStage.CHECKING_PLAYLIST, percent = 0))
            val remote = api.playlist(settings.baseUrl, token)
            val current = playlistDao.state()
            // The comparison uses the DAO state, not settings.playlistVersion, and any difference
            // triggers a full download, including a lower remote version.
            if (!PlaylistVersionPolicy.shouldDownload(current?.playlistVersion, remote.playlistVersion)) {
                // A matching version still counts as a successful sync for the timestamp.
                settings.lastSuccessfulSyncAtEpochMs = System.currentTimeMillis()
                onProgress?.invoke(SyncProgress(SyncStage.COMPLETE, percent = 100))
                return SyncResult.NotModified(remote.playlistVersion)
            }

            // Items download one after another in remote order. The first failure aborts the whole
            // map, so nothing is activated and the previous playlist stays in place.
            val prepared = remote.items.mapIndexed { index, item ->
                try {
                    DeviceStateLog.transition(DeviceState.MEDIA_DOWNLOAD)
                    // Each transfer callback folds the item's own percent into the overall figure,
                    // using the index as the count of items already finished.
                    val file = downloads.download(settings.baseUrl, item.url, item.id) { transfer ->
                        onProgress?.invoke(
                            SyncProgress(
                                stage = SyncStage.DOWNLOADING,
                                mediaName = item.name,
                                currentItem = index + 1,
                                totalItems = remote.items.size,
                                percent = PlaylistProgress.overallPercent(index, transfer.percent, remote.items.size),
                                mediaPercent = transfer.percent,
                                downloadedBytes = transfer.downloadedBytes,
                                totalBytes = transfer.totalBytes,
                                cached = transfer.cached,
                            )
                        )
                    }

                    DeviceStateLog.transition(DeviceState.MEDIA_VERIFY)
                    // Passing index + 1 with no transfer percent marks this item as fully done in
                    // the overall figure.
                    val completedPercent = PlaylistProgress.overallPercent(index + 1, null, remote.items.size)
                    onProgress?.invoke(
                        SyncProgress(
                            stage = SyncStage.VERIFYING,
                            mediaName = item.name,
                            currentItem = index + 1,
                            totalItems = remote.items.size,
                            percent = completedPercent,
                            preparedItems = index + 1,
                        )
                    )
                    // Positions are stored 1-based, matching currentItem in progress reports.
                    item.toEntity(remote.playlistVersion, index + 1, file.absolutePath)
                } catch (e: CancellationException) {
                    // This is rethrown before the generic catch so cancellation is not wrapped as
                    // a media failure.
                    throw e
                } catch (e: Exception) {
                    // The wrapper records which item failed, and the outer catches turn it into a
                    // Failed result.
                    throw MediaPreparationException(item.name, e)
                }
            }

            onProgress?.invoke(
                SyncProgress(
                    stage = SyncStage.ACTIVATING,
                    totalItems = remote.items.size,
                    percent = 100,
                )
            )
            // Activation runs only after every item is prepared, so the stored state and items
            // share one version.
            playlistDao.activate(
                state = PlaylistStateEntity(
                    playlistVersion = remote.playlistVersion,
                    screenId = remote.screen.id,
                    screenName = remote.screen.name,
                    activatedAtEpochMs = System.currentTimeMillis(),
                ),
                items = prepared,
            )
            // Settings are written after the DAO activation succeeds, so they never describe a
            // playlist that was not stored.
            settings.playlistVersion = remote.playlistVersion
            settings.screenId = remote.screen.id
            settings.screenName = remote.screen.name
            settings.lastSuccessfulSyncAtEpochMs = System.currentTimeMillis()
            // Cleanup receives the set of paths the DAO still references after activation, so it
            // runs only once the new items are stored.
            downloads.cleanup(playlistDao.allReferencedPaths().toSet())
            onProgress?.invoke(
                SyncProgress(
                    stage = SyncStage.COMPLETE,
                    totalItems = prepared.size,
                    percent = 100,
                )
            )
            SyncResult.Updated(remote.playlistVersion, prepared.size)
        } catch (e: ApiException) {
            DeviceStateLog.transition(DeviceState.ERROR)
            // Both 401 and 403 clear the session, so later calls return NoToken until a new
            // session is stored.
            if (e.code == 401 || e.code == 403) {
                sessionStore.clear()
                SyncResult.Unauthorized
            } else {
                SyncResult.Failed(e)
            }
        } catch (e: IOException) {
            DeviceStateLog.transition(DeviceState.ERROR)
            // Partial downloads are removed on I/O failure, but unlike the generic path nothing is
            // logged.
            downloads.deleteTemporaryFiles()
            SyncResult.Failed(e)
        } catch (e: CancellationException) {
            // Cancellation reaches the caller's coroutine instead of a Failed result, and
            // temporary files are left as they are.
            throw e
        } catch (e: Exception) {
            DeviceStateLog.transition(DeviceState.ERROR)
            downloads.deleteTemporaryFiles()
            DeviceStateLog.error("PLAYLIST SYNC = FAIL", e)
            SyncResult.Failed(e)
        }
    }

    suspend fun activeItems(): List<PlaylistItemEntity> = playlistDao.activeItems()
    suspend fun activeState(): PlaylistStateEntity? = playlistDao.state()

    /**
     * Builds the stored row, tagged with the playlist version, its 1-based position and the
     * downloaded file's path.
     */
    private fun PlaylistItemDto.toEntity(version: Int, position: Int, localPath: String) = PlaylistItemEntity(
        playlistVersion = version,
        position = position,
        mediaId = id,
        name = name,
        type = type,
        mimeType = mimeType,
        orientation = orientation,
        remoteUrl = url,
        localPath = localPath,
        durationSeconds = durationSeconds,
    )
}
