/*
 * Downloads media into a private cache folder, reuses a non-empty cached copy when one exists, and
 * reports progress through MediaTransferProgress. download resolves the URL, derives the cache
 * name from MediaCacheIdentity and streams the body into a .tmp file. It checks that file's size
 * and only then moves it onto the final name. cleanup removes finished files that are not listed
 * in keepPaths and leaves .tmp files, which deleteTemporaryFiles removes separately.
 */
package br.com.peltemex.play.sync

import android.content.Context
import java.io.File
import java.io.IOException
import okhttp3.OkHttpClient
import okhttp3.Request

class MediaDownloadManager(context: Context, private val client: OkHttpClient) {
    private val mediaDir = File(context.filesDir, "peltemex-media").apply { mkdirs() }

    fun download(
        baseUrl: String,
        remoteUrl: String,
        mediaId: Long,
        onProgress: (MediaTransferProgress) -> Unit = {}
    ): File {
        val url = MediaUrlResolver.resolve(baseUrl, remoteUrl)
        val extension = extensionFor(remoteUrl)
        val target = File(mediaDir, MediaCacheIdentity.fileName(mediaId, url, extension))
        // A non-empty file with this name means the same id and URL were already fetched, so no
        // request is made.
        if (target.exists() && target.length() > 0) {
            onProgress(MediaTransferProgress(target.length(), target.length(), complete = true, cached = true))
            return target
        }

        val temp = File(mediaDir, "${target.name}.tmp")
        val request = Request.Builder().url(url).get().build()
        client.newCall(request).execute().use { response ->
            if (!response.isSuccessful) {
                throw IOException("Download failed ${response.code}: $remoteUrl")
            }
            val body = response.body ?: throw IOException("Empty media response: $remoteUrl")
            // The size comes from the body, or else from the header. A zero or missing value stays
            // null, which skips both the space check and the length check below.
            val totalBytes = body.contentLength().takeIf { it > 0L }
                ?: response.header("Content-Length")?.toLongOrNull()?.takeIf { it > 0L }
            if (totalBytes != null && mediaDir.usableSpace < totalBytes) {
                throw InsufficientStorageException(totalBytes, mediaDir.usableSpace)
            }
            var downloadedBytes = 0L
            var lastReportedBytes = -1L
            onProgress(MediaTransferProgress(downloadedBytes, totalBytes))
            temp.outputStream().use { output ->
                body.byteStream().use { input ->
                    val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
                    while (true) {
                        val read = input.read(buffer)
                        if (read < 0) break
                        output.write(buffer, 0, read)
                        downloadedBytes += read
                        // With a known size, a report fires about every 1% but at least 64 KiB
                        // apart. For example, 10,000,000 bytes gives a 100,000-byte step, while
                        // 1,000,000 bytes falls back to 65,536. An unknown size uses 512 KiB.
                        val step = totalBytes?.let { maxOf(it / 100, MIN_PROGRESS_STEP_BYTES) }
                            ?: MIN_UNKNOWN_PROGRESS_STEP_BYTES
                        if (downloadedBytes - lastReportedBytes >= step) {
                            onProgress(MediaTransferProgress(downloadedBytes, totalBytes))
                            lastReportedBytes = downloadedBytes
                        }
                    }
                }
            }
            if (totalBytes != null && temp.length() != totalBytes) {
                temp.delete()
                throw IOException("Incomplete download: $remoteUrl")
            }
        }
        // This catches empty bodies when the size was unknown, because the length check above is
        // skipped in that case.
        if (temp.length() <= 0) {
            temp.delete()
            throw IOException("Empty media file: $remoteUrl")
        }
        if (target.exists()) target.delete()
        // If the rename fails, the temp file is copied onto the target and then deleted.
        if (!temp.renameTo(target)) {
            temp.copyTo(target, overwrite = true)
            temp.delete()
        }
        onProgress(MediaTransferProgress(target.length(), target.length(), complete = true))
        return target
    }

    /**
     * keepPaths must hold absolute paths, because each file is matched by its absolutePath.
     */
    fun cleanup(keepPaths: Set<String>) {
        mediaDir.listFiles()?.forEach { file ->
            if (!file.name.endsWith(".tmp") && file.absolutePath !in keepPaths) {
                file.delete()
            }
        }
    }

    fun deleteTemporaryFiles() {
        mediaDir.listFiles()
            ?.filter { it.name.endsWith(".tmp") }
            ?.forEach { it.delete() }
    }

    private fun extensionFor(url: String): String {
        val raw = url.substringBefore('?')
            .substringBefore('#')
            .substringAfterLast('.', "")
            .lowercase()
        return when (raw) {
            "jpg", "jpeg", "png", "webp", "mp4" -> ".$raw"
            else -> ".bin"
        }
    }

    private companion object {
        const val MIN_PROGRESS_STEP_BYTES = 64L * 1024L
        const val MIN_UNKNOWN_PROGRESS_STEP_BYTES = 512L * 1024L
    }
}
