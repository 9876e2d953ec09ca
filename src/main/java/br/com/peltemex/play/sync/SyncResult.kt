/*
 * Closed set of sync outcomes, so a when expression over SyncResult can cover every case without
 * an else branch.
 */
package br.com.peltemex.play.sync

sealed class SyncResult {
    data class Updated(val version: Int, val itemCount: Int) : SyncResult()
    data class NotModified(val version: Int) : SyncResult()
    data class Failed(val error: Throwable) : SyncResult()
    data object Unauthorized : SyncResult()
    data object NoToken : SyncResult()
}
