/*
 * Checks UpdateManifestParser.parse on JSON manifests built by manifest, which fills in valid
 * defaults and lets a test replace the APK URL or version name.
 */
package br.com.peltemex.play.update

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class UpdateManifestParserTest {
    private fun manifest(url: String = "https://acme.example/download/android/app.apk", name: String = "1.2.0") =
        JSONObject().put("version_code", 6).put("version_name", name).put("apk_url", url)
            .put("sha256", "ab:".repeat(31) + "ab").put("certificate_sha256", "CD ".repeat(32)).toString()

    @Test
    fun acceptsOnlyOfficialHttpsApkUrlsAndNormalisesDigests() {
        val parsed = UpdateManifestParser.parse(manifest("https://www.acme.example/download/android/app.apk?v=6"))
        assertEquals("AB".repeat(32), parsed.sha256)
        assertEquals("CD".repeat(32), parsed.certificateSha256)
        // Refused in turn are plain http, a subdomain other than www, and a path that is not an
        // APK even though its query ends in .apk.
        for (url in listOf("http://acme.example/app.apk", "https://cdn.acme.example/app.apk", "https://acme.example/app.zip?f=.apk")) {
            assertThrows(url, IllegalArgumentException::class.java) { UpdateManifestParser.parse(manifest(url)) }
        }
        // A version name with a space and letters is rejected as well.
        assertThrows(IllegalArgumentException::class.java) { UpdateManifestParser.parse(manifest(name = "1.2 beta")) }
    }
}
