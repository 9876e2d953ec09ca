package br.com.peltemex.play.sync

import br.com.peltemex.play.api.PeltemexUrlNormalizer
import br.com.peltemex.play.api.ServerUrl
import java.io.IOException
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

object MediaUrlResolver {
    fun resolve(
        baseUrl: String,
        remoteUrl: String,
        allowExternalHosts: Boolean = false
    ): String {
        // Absolute URLs on the official host are normalized; other hosts are rejected unless
        // allowExternalHosts is set, and then returned as they are.
        remoteUrl.toHttpUrlOrNull()?.let { absolute ->
            if (absolute.host.equals(PeltemexUrlNormalizer.OFFICIAL_HOST, ignoreCase = true)) {
                return try {
                    PeltemexUrlNormalizer.normalizeOfficialMediaUrl(absolute.toString())
                } catch (exception: IllegalArgumentException) {
                    // Normalization errors are rethrown as IOException so callers handle a single
                    // failure type.
                    throw IOException(exception.message, exception)
                }
            }
            if (!allowExternalHosts) {
                throw IOException("External media host is not allowed")
            }
            return absolute.toString()
        }
        val normalizedBase = try {
            ServerUrl.normalize(baseUrl)
        } catch (exception: IllegalArgumentException) {
            throw IOException(exception.message, exception)
        }
        // A trailing slash is forced so that relative paths resolve under the base path instead of
        // replacing its last segment.
        val base = "${normalizedBase.trimEnd('/')}/".toHttpUrlOrNull()
            ?: throw IOException("Invalid media base URL")
        val resolved = base.resolve(remoteUrl) ?: throw IOException("Invalid media URL")
        // A scheme-relative URL ("//host/path") names its own host, which gets the same rule.
        if (!allowExternalHosts && !resolved.host.equals(base.host, ignoreCase = true)) {
            throw IOException("External media host is not allowed")
        }
        return resolved.toString()
    }
}
