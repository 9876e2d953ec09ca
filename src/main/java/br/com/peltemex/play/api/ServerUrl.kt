/*
 * Normalizes base URLs with custom hosts disallowed, then joins an endpoint path onto the
 * normalized base with one slash.
 */
package br.com.peltemex.play.api

object ServerUrl {
    fun normalize(value: String): String {
        val input = value.trim().ifBlank { PeltemexUrlNormalizer.OFFICIAL_BASE_URL }
        return PeltemexUrlNormalizer.normalizeBaseUrl(input, allowCustomHost = false)
    }

    fun resolve(baseUrl: String, path: String): String =
        "${normalize(baseUrl)}/${path.trim()}"
}
