/*
 * Holds one progress snapshot of a media transfer. Its percent stays at 99 or below until complete
 * is set.
 */
package br.com.peltemex.play.sync

data class MediaTransferProgress(
    val downloadedBytes: Long,
    val totalBytes: Long?,
    val complete: Boolean = false,
    val cached: Boolean = false
) {
    val percent: Int?
        get() {
            if (complete) return 100
            val total = totalBytes ?: return null
            if (total <= 0L) return null
            // For example, 500 of 1000 bytes gives 50, while all 1000 still gives 99.
            return ((downloadedBytes * 100L) / total).coerceIn(0L, 99L).toInt()
        }
}
