/*
 * Wraps an ApiClient with the player endpoints: pairing-code issuance, pairing-status polling,
 * playlist fetch, heartbeat and playback reporting. Every call takes the server base URL, and the
 * playlist, heartbeat and playback calls also take a token. Replies to the pairing and playlist
 * calls are parsed by ApiJsonParser. Heartbeat and playback build their bodies with org.json and
 * ignore the reply.
 */
package br.com.peltemex.play.api

import java.io.IOException
import java.net.URLEncoder
import org.json.JSONException
import org.json.JSONObject

class PeltemexApi(
    private val client: ApiClient
) {
    // Falls back to POST when the GET request fails.
    @Throws(IOException::class, JSONException::class)
    fun issuePairingCode(baseUrl: String): PairingCodeResponse = try {
        ApiJsonParser.pairingCode(client.get(baseUrl, "player-api/pairing-code"))
    } catch (ignored: IOException) {
        // The retry sends an empty JSON object and lets its own IOException propagate. A
        // JSONException from parsing the GET reply is not caught, so malformed JSON does not
        // trigger the POST.
        ApiJsonParser.pairingCode(client.post(baseUrl, "player-api/pairing-code", "{}"))
    }

    @Throws(IOException::class, JSONException::class)
    fun pairingStatus(baseUrl: String, sessionId: String): PairingStatusResponse =
        ApiJsonParser.pairingStatus(
            client.get(
                baseUrl,
                "player-api/pairing-status?session_id=${URLEncoder.encode(sessionId, "UTF-8")}"
            )
        )

    fun playlist(baseUrl: String, token: String): PlaylistResponse =
        ApiJsonParser.playlist(client.get(baseUrl, "player-api/playlist", token))

    @Throws(IOException::class, JSONException::class)
    fun heartbeat(baseUrl: String, token: String, payload: HeartbeatPayload) {
        val json = JSONObject()
            .put("player_version", payload.playerVersion)
            .put("resolution", payload.resolution)
        // A null current media id leaves the key out rather than sending JSON null.
        payload.currentMediaId?.let { json.put("current_media_id", it) }
        client.post(baseUrl, "player-api/heartbeat", json.toString(), token)
    }

    @Throws(IOException::class)
    fun playback(baseUrl: String, token: String, payload: PlaybackEventPayload) {
        val json = JSONObject()
            .put("event_uuid", payload.eventUuid)
            .put("media_id", payload.mediaId)
            .put("started_at", payload.startedAt)
            .put("finished_at", payload.finishedAt)
            .put("duration_seconds", payload.durationSeconds)
        client.post(baseUrl, "player-api/playback", json.toString(), token)
    }

    fun lastExchange(): ApiExchange? = client.lastExchange()
}
