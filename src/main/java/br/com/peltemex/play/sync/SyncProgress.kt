/*
 * Immutable sync progress snapshot: only stage and percent must be given, while the other counters
 * default to zero, false or null.
 */
package br.com.peltemex.play.sync

data class SyncProgress(
    val stage: SyncStage,
    val mediaName: String? = null,
    val currentItem: Int = 0,
    val totalItems: Int = 0,
    val percent: Int,
    val mediaPercent: Int? = null,
    val downloadedBytes: Long = 0,
    val totalBytes: Long? = null,
    val cached: Boolean = false,
    val preparedItems: Int = 0
)
