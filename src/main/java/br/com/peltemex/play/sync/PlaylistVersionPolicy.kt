/*
 * Download whenever no version is stored or versions differ, even downgrades.
 */
package br.com.peltemex.play.sync

object PlaylistVersionPolicy {
    fun shouldDownload(currentVersion: Int?, incomingVersion: Int): Boolean =
        currentVersion == null || currentVersion != incomingVersion
}
