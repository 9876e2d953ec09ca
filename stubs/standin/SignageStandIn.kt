// Stand-in for the signage server (portal.example) and the update site (acme.example), which
// cannot be reached here. Written from what the app sends and parses; it keeps its state in memory
// and is served over HTTPS by OkHttp's MockWebServer on 127.0.0.1:443 with its own certificate.
package standin

import java.io.File
import java.net.InetAddress
import java.security.KeyStore
import java.security.MessageDigest
import java.time.Instant
import java.util.UUID
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate
import okio.Buffer
import org.json.JSONArray
import org.json.JSONObject

/**
 * The portal's player API (pairing, playlist, heartbeat, playback), the media files of [mediaDir],
 * the operator's approve and revoke calls, and the update site serving [release].
 */
open class SignageStandIn(private val mediaDir: File) : Dispatcher() {
    /** An APK the update site offers; the manifest's sha256 is computed from the file. */
    data class UpdateRelease(val apk: File, val versionCode: Int, val versionName: String, val certificateSha256: String)

    data class Screen(val id: Long, val name: String, val token: String, var revoked: Boolean = false)

    private class PairingSession(val code: String, val expiresAtMs: Long, var screen: Screen? = null)

    /** What the update site offers; none until a release is published. */
    @Volatile
    var release: UpdateRelease? = null
    private val imageDurationSeconds = 10
    var pairingCodeTtlMs = 10 * 60_000L

    private val server = MockWebServer()
    private val sessions = mutableMapOf<String, PairingSession>()
    private val screens = mutableListOf<Screen>()
    private val mediaIds = mutableMapOf<String, Long>()
    private var playlistSignature = ""
    private var playlistVersion = 0
    private val heartbeats = mutableMapOf<Long, MutableList<JSONObject>>()
    private val playbackEvents = mutableMapOf<Long, MutableList<JSONObject>>()

    fun start(port: Int = 443): SignageStandIn {
        server.useHttps(serverCertificates.sslSocketFactory(), false)
        server.dispatcher = this
        server.start(InetAddress.getByName("127.0.0.1"), port)
        println("[stand-in] listening on https://127.0.0.1:$port for portal.example and acme.example, media from $mediaDir")
        return this
    }

    fun stop() = server.shutdown()

    @Synchronized
    fun heartbeats(screenId: Long): List<JSONObject> = heartbeats[screenId].orEmpty().toList()

    @Synchronized
    fun playbackEvents(screenId: Long): List<JSONObject> = playbackEvents[screenId].orEmpty().toList()

    /** The operator approves a code shown on a screen: the screen and its token are created. */
    @Synchronized
    fun approve(code: String, screenName: String): Screen? {
        val session = sessions.values.firstOrNull {
            it.code == code && it.screen == null && System.currentTimeMillis() < it.expiresAtMs
        } ?: return null
        val screen = Screen(screens.size + 1L, screenName, UUID.randomUUID().toString().replace("-", ""))
        screens += screen
        session.screen = screen
        return screen
    }

    /** The operator revokes a screen's token; the player API then answers 401 to it. */
    @Synchronized
    fun revoke(screenId: Long): Boolean {
        val screen = screens.firstOrNull { it.id == screenId } ?: return false
        screen.revoked = true
        return true
    }

    override fun dispatch(request: RecordedRequest): MockResponse {
        val response = synchronized(this) { route(request) }
        println("[stand-in] ${request.method} ${host(request)}${request.path} -> ${response.status.substringAfter(' ')}")
        return response
    }

    private fun route(request: RecordedRequest): MockResponse {
        val host = host(request).substringBefore(':')
        val url = request.requestUrl ?: return status(400)
        val path = url.encodedPath
        if (host == "acme.example" || host == "www.acme.example") return updateSite(path)
        if (host != "portal.example") return status(421)
        return when {
            path == "/public/player-api/pairing-code" -> issueCode()
            path == "/public/player-api/pairing-status" -> pairingStatus(url.queryParameter("session_id"))
            path == "/public/player-api/playlist" -> screenFor(request)?.let(::playlist) ?: status(401)
            path == "/public/player-api/heartbeat" && request.method == "POST" ->
                screenFor(request)?.let { record(heartbeats, it, JSONObject(request.body.readUtf8())) } ?: status(401)
            path == "/public/player-api/playback" && request.method == "POST" ->
                screenFor(request)?.let { playback(it, JSONObject(request.body.readUtf8())) } ?: status(401)
            path.startsWith("/public/media/") -> file(File(mediaDir, path.substringAfterLast('/')))
            path == "/stub/approve" && request.method == "POST" -> {
                val body = JSONObject(request.body.readUtf8())
                approve(body.getString("code"), body.optString("screen_name", "Tela"))
                    ?.let { json(JSONObject().put("screen_id", it.id).put("name", it.name)) } ?: status(404)
            }
            path == "/stub/revoke" && request.method == "POST" ->
                if (revoke(JSONObject(request.body.readUtf8()).getLong("screen_id"))) status(204) else status(404)
            else -> status(404)
        }
    }

    /** HTTP/1.1 names the host in Host, HTTP/2 in :authority. */
    private fun host(request: RecordedRequest) = request.getHeader("Host") ?: request.getHeader(":authority").orEmpty()

    private fun issueCode(): MockResponse {
        val code = (100_000..999_999).random().toString()
        val sessionId = UUID.randomUUID().toString()
        val expiresAt = System.currentTimeMillis() + pairingCodeTtlMs
        sessions[sessionId] = PairingSession(code, expiresAt)
        return json(
            JSONObject().put("code", code).put("session_id", sessionId)
                .put("expires_at", Instant.ofEpochMilli(expiresAt).toString()),
        )
    }

    private fun pairingStatus(sessionId: String?): MockResponse {
        val session = sessions[sessionId] ?: return status(404)
        val screen = session.screen
        return json(
            when {
                screen != null -> JSONObject().put("status", "paired").put("token", screen.token)
                    .put("screen", JSONObject().put("id", screen.id).put("name", screen.name))
                System.currentTimeMillis() >= session.expiresAtMs -> JSONObject().put("status", "expired")
                else -> JSONObject().put("status", "waiting").put("code", session.code)
            },
        )
    }

    private fun screenFor(request: RecordedRequest): Screen? {
        val token = request.getHeader("Authorization")?.removePrefix("Bearer ") ?: return null
        return screens.firstOrNull { it.token == token && !it.revoked }
    }

    /** The items are the media files; the version moves on whenever that set of files changes. */
    private fun playlist(screen: Screen): MockResponse {
        val files = mediaDir.listFiles { file -> file.isFile }.orEmpty().sortedBy { it.name }
        val digests = files.map { sha256(it) }
        val signature = files.zip(digests).joinToString { (file, digest) -> "${file.name}:$digest" }
        if (signature != playlistSignature) {
            playlistSignature = signature
            playlistVersion += 1
        }
        val items = JSONArray()
        files.zip(digests).forEach { (file, digest) ->
            val video = file.extension.lowercase() == "mp4"
            items.put(
                JSONObject()
                    .put("id", mediaIds.getOrPut(file.name) { mediaIds.size + 1L })
                    .put("name", file.nameWithoutExtension)
                    .put("type", if (video) "video" else "image")
                    .put("mime_type", mimeType(file))
                    .put("url", "media/${file.name}?v=${digest.take(12)}")
                    .put("duration_seconds", if (video) JSONObject.NULL else imageDurationSeconds),
            )
        }
        return json(
            JSONObject().put("screen", JSONObject().put("id", screen.id).put("name", screen.name))
                .put("playlist_version", playlistVersion).put("items", items),
        )
    }

    private fun record(into: MutableMap<Long, MutableList<JSONObject>>, screen: Screen, body: JSONObject): MockResponse {
        into.getOrPut(screen.id) { mutableListOf() } += body
        return json(JSONObject().put("ok", true))
    }

    private fun playback(screen: Screen, event: JSONObject): MockResponse {
        val uuid = event.getString("event_uuid")
        if (playbackEvents.values.any { events -> events.any { it.getString("event_uuid") == uuid } }) return status(409)
        return record(playbackEvents, screen, event)
    }

    private fun updateSite(path: String): MockResponse {
        val release = release ?: return status(404)
        val apkName = "acme-app-${release.versionName}.apk"
        return when (path) {
            "/download/android/acme-app.json" -> json(
                JSONObject().put("version_code", release.versionCode).put("version_name", release.versionName)
                    .put("apk_url", "https://acme.example/download/android/$apkName")
                    .put("sha256", sha256(release.apk)).put("certificate_sha256", release.certificateSha256),
            )
            "/download/android/$apkName" -> file(release.apk)
            else -> status(404)
        }
    }

    private fun file(file: File): MockResponse {
        if (!file.isFile) return status(404)
        return MockResponse().setHeader("Content-Type", mimeType(file)).setBody(Buffer().write(file.readBytes()))
    }

    private fun json(body: JSONObject) =
        MockResponse().setHeader("Content-Type", "application/json").setBody(body.toString())

    private fun status(code: Int) = MockResponse().setResponseCode(code)

    private fun mimeType(file: File) = when (file.extension.lowercase()) {
        "png" -> "image/png"
        "jpg", "jpeg" -> "image/jpeg"
        "webp" -> "image/webp"
        "mp4" -> "video/mp4"
        "apk" -> "application/vnd.android.package-archive"
        else -> "application/octet-stream"
    }

    private fun sha256(file: File): String =
        MessageDigest.getInstance("SHA-256").digest(file.readBytes()).joinToString("") { "%02x".format(it) }

    companion object {
        /**
         * One certificate per JVM for both hosts. It is written to the trust store that
         * javax.net.ssl.trustStore names, so that the app's default client trusts it.
         */
        private val serverCertificates: HandshakeCertificates by lazy {
            val certificate = HeldCertificate.Builder()
                .commonName("portal.example")
                .addSubjectAlternativeName("portal.example")
                .addSubjectAlternativeName("acme.example")
                .addSubjectAlternativeName("www.acme.example")
                .build()
            System.getProperty("javax.net.ssl.trustStore")?.let { path ->
                val trustStore = KeyStore.getInstance("PKCS12").apply { load(null, null) }
                trustStore.setCertificateEntry("stand-in", certificate.certificate)
                File(path).apply { parentFile?.mkdirs() }.outputStream().use {
                    trustStore.store(it, System.getProperty("javax.net.ssl.trustStorePassword", "").toCharArray())
                }
            }
            HandshakeCertificates.Builder().heldCertificate(certificate).build()
        }

        /** Runs on its own: `SignageStandIn <media folder> [port]`. */
        @JvmStatic
        fun main(args: Array<String>) {
            SignageStandIn(File(args.getOrElse(0) { "stubs/media" })).start(args.getOrElse(1) { "443" }.toInt())
        }
    }
}
