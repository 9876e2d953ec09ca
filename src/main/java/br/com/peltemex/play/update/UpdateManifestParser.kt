/*
 * Turns the manifest JSON into an UpdateManifest and throws unless every field passes its check. A
 * missing key or a wrong type fails in JSONObject, and a bad value fails a require. The downloader
 * reuses the host check on the URL it reached after redirects.
 */
package br.com.peltemex.play.update

import java.net.URI
import java.util.Locale
import org.json.JSONObject

object UpdateManifestParser {
    /**
     * Matches a normalized digest: exactly 64 uppercase hex characters.
     */
    private val Sha256Pattern = Regex("[0-9A-F]{64}")
    private val VersionNamePattern = Regex("[0-9A-Za-z._-]{1,32}")

    fun parse(json: String): UpdateManifest {
        val document = JSONObject(json)
        val manifest = UpdateManifest(
            versionCode = document.getInt("version_code"),
            versionName = document.getString("version_name").trim(),
            apkUrl = document.getString("apk_url").trim(),
            sha256 = normalizeDigest(document.getString("sha256")),
            certificateSha256 = normalizeDigest(document.getString("certificate_sha256"))
        )

        require(manifest.versionCode > 0) { "version_code inválido" }
        require(manifest.versionName.matches(VersionNamePattern)) { "version_name inválido" }
        require(isOfficialHttpsUrl(manifest.apkUrl)) { "apk_url não pertence ao domínio oficial" }
        // Ignores the query string, so a URL ending .apk?x=1 passes but one ending .apk.txt fails.
        require(manifest.apkUrl.substringBefore('?').endsWith(".apk", ignoreCase = true)) {
            "apk_url não aponta para APK"
        }
        require(manifest.sha256.matches(Sha256Pattern)) { "sha256 inválido" }
        require(manifest.certificateSha256.matches(Sha256Pattern)) { "certificate_sha256 inválido" }
        return manifest
    }

    /**
     * Drops separators such as colons or spaces and uppercases the rest, so ab:cd becomes ABCD.
     * Non-hex letters survive and then fail Sha256Pattern.
     */
    fun normalizeDigest(value: String): String =
        value.filter(Char::isLetterOrDigit).uppercase(Locale.ROOT)

    /**
     * A malformed URI throws and yields false. A missing scheme or host compares as null and also
     * fails.
     */
    fun isOfficialHttpsUrl(value: String): Boolean = try {
        val uri = URI(value)
        uri.scheme.equals("https", ignoreCase = true) &&
            (uri.host.equals("acme.example", ignoreCase = true) ||
                uri.host.equals("www.acme.example", ignoreCase = true))
    } catch (e: Throwable) {
        false
    }
}
