/*
 * Validates and rewrites server and media URLs. Both public functions go through parseHttpUrl,
 * which accepts only http or https, and then compare the lowercased host with OFFICIAL_HOST. Base
 * URLs are reduced to scheme, host, optional port and a path with player endpoint suffixes
 * removed. Media URLs must be on the official host and are placed under the public path.
 */
package br.com.peltemex.play.api

import java.net.URI
import java.util.Locale

object PeltemexUrlNormalizer {
    const val OFFICIAL_BASE_URL = "https://portal.example/public"
    const val OFFICIAL_HOST = "portal.example"
    const val OFFICIAL_ORIGIN = "https://portal.example"

    fun normalizeBaseUrl(value: String, allowCustomHost: Boolean): String {
        val raw = value.trim().ifBlank { OFFICIAL_BASE_URL }
        val uri = parseHttpUrl(raw)
        val host = uri.host?.lowercase(Locale.ROOT) ?: throw IllegalArgumentException("URL sem host válido")
        val official = host == OFFICIAL_HOST
        if (!official && !allowCustomHost) {
            throw IllegalArgumentException("O build Release aceita somente portal.example")
        }

        val scheme = if (official) "https" else uri.scheme.lowercase(Locale.ROOT)
        val authority = if (uri.port == -1 || official) host else "$host:${uri.port}"
        val path = normalizedBasePath(uri.path.orEmpty(), official)
        return "$scheme://$authority$path"
    }

    fun normalizeOfficialMediaUrl(value: String): String {
        val uri = parseHttpUrl(value)
        val host = uri.host?.lowercase(Locale.ROOT) ?: throw IllegalArgumentException("URL de mídia sem host válido")
        if (host != OFFICIAL_HOST) throw IllegalArgumentException("Mídia externa não permitida no build Release")

        val rawPath = uri.rawPath?.takeIf { it.isNotBlank() } ?: "/"
        // Example: /media/a.mp4 becomes /public/media/a.mp4, while /public and /public/b.png stay
        // as they are. The raw query is appended unchanged.
        val publicPath = when {
            rawPath == "/public" || rawPath.startsWith("/public/") -> rawPath
            rawPath.startsWith('/') -> "/public$rawPath"
            else -> "/public/$rawPath"
        }
        val query = uri.rawQuery?.let { "?$it" }.orEmpty()
        return "$OFFICIAL_ORIGIN$publicPath$query"
    }

    private fun parseHttpUrl(value: String): URI {
        val uri = runCatching { URI(value.trim()) }.getOrElse {
            throw IllegalArgumentException("URL inválida", it)
        }
        val scheme = uri.scheme?.lowercase(Locale.ROOT)
        if (scheme != "http" && scheme != "https") throw IllegalArgumentException("A URL deve usar HTTP ou HTTPS")
        return uri
    }

    // Strips player endpoint suffixes so only the server base path remains.
    private fun normalizedBasePath(rawPath: String, official: Boolean): String {
        var path = rawPath.trim()
        // Example: /app/player-api/playlist is cut at /player-api, leaving /app. The match ignores
        // case, and everything from the first match onward is dropped.
        listOf("/player-api", "/api/player").forEach { endpointPath ->
            val index = path.indexOf(endpointPath, ignoreCase = true)
            if (index >= 0) path = path.substring(0, index)
        }
        if (path.endsWith("/player", ignoreCase = true)) {
            path = path.dropLast("/player".length)
        }
        if (official) return "/public"
        return when {
            // Blank or root paths become empty, so the base has no trailing slash.
            path.isBlank() || path == "/" -> ""
            else -> path
        }
    }
}
