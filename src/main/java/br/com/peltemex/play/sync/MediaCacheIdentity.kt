/*
 * Builds a cache file name from the media id, the first 6 bytes of the SHA-256 of the final URL as
 * 12 hex digits, and the extension. A changed URL therefore yields a new file.
 */
package br.com.peltemex.play.sync

import java.security.MessageDigest

object MediaCacheIdentity {
    fun fileName(mediaId: Long, finalUrl: String, extension: String): String {
        val digest = MessageDigest.getInstance("SHA-256").digest(finalUrl.toByteArray(Charsets.UTF_8))
        val fingerprint = digest.take(6).joinToString(separator = "") { "%02x".format(it) }
        return "$mediaId-$fingerprint$extension"
    }
}
