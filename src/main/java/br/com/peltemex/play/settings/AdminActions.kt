package br.com.peltemex.play.settings

import br.com.peltemex.play.sync.SyncResult
import br.com.peltemex.play.update.UpdateManifest
import br.com.peltemex.play.update.VerifiedUpdate
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Runs one playlist sync from the admin screen, says how it went and refreshes the status.
 */
internal suspend fun syncNow(activity: AdminSettingsActivity) {
    val result = withContext(Dispatchers.IO) { activity.app.playlistSync.syncOnce() }
    activity.toast(
        when (result) {
            is SyncResult.Updated -> "Playlist ${result.version} sincronizada: ${result.itemCount} mídia(s)."
            is SyncResult.NotModified -> "Playlist ${result.version} já está atualizada."
            is SyncResult.Failed -> "Falha na sincronização: ${result.error.message ?: result.error.javaClass.simpleName}"
            SyncResult.Unauthorized -> "O servidor recusou a sessão. Vincule a tela novamente."
            SyncResult.NoToken -> "Dispositivo não vinculado."
        },
    )
    activity.refreshStatus()
}

/**
 * Removes cached media that no playlist version references, temporary downloads and downloaded
 * update files.
 */
internal suspend fun clearCache(activity: AdminSettingsActivity) {
    val app = activity.app
    withContext(Dispatchers.IO) {
        app.mediaDownloads.cleanup(app.database.playlistDao().allReferencedPaths().toSet())
        app.mediaDownloads.deleteTemporaryFiles()
        File(activity.cacheDir, "app-updates").listFiles()?.forEach { it.deleteRecursively() }
    }
    activity.toast("Cache limpo: mídias sem uso, downloads temporários e atualizações baixadas.")
    activity.refreshStatus()
}

internal suspend fun countMediaItems(activity: AdminSettingsActivity): Int =
    activity.app.playlistSync.activeItems().size

internal fun fetchUpdateManifest(activity: AdminSettingsActivity): UpdateManifest =
    activity.app.siteUpdateManager.check()

/**
 * Downloads and verifies the update, advancing the progress bar as the file arrives.
 */
internal fun verifyUpdate(activity: AdminSettingsActivity, manifest: UpdateManifest): VerifiedUpdate =
    activity.app.siteUpdateManager.downloadAndVerify(manifest) { percent ->
        activity.runOnUiThread { activity.binding.updateProgress.progress = percent }
    }
