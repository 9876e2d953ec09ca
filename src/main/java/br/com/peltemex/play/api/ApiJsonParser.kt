/*
 * Turns server JSON bodies into the pairing and playlist data classes using org.json. Required
 * fields are read with get* calls, which throw JSONException when a key is missing or has the
 * wrong type, so one bad field fails the whole parse. Optional text uses optString, which returns
 * an empty string for an absent key. Token, code, mime type and orientation turn that blank into
 * null, while status, name, type and expiresAt stay empty strings.
 */
package br.com.peltemex.play.api

import org.json.JSONArray
import org.json.JSONObject

object ApiJsonParser {
    fun pairingCode(body: String): PairingCodeResponse {
        val json = JSONObject(body)
        return PairingCodeResponse(
            code = json.getString("code"),
            sessionId = json.getString("session_id"),
            expiresAt = json.optString("expires_at"),
        )
    }

    fun pairingStatus(body: String): PairingStatusResponse {
        val json = JSONObject(body)
        // A missing or non-object screen gives null rather than throwing.
        val screen = json.optJSONObject("screen")
        return PairingStatusResponse(
            status = json.optString("status"),
            token = json.optString("token").takeIf { it.isNotBlank() },
            screen = screen?.let {
                ScreenDto(
                    id = it.getLong("id"),
                    name = it.optString("name"),
                )
            },
            code = json.optString("code").takeIf { it.isNotBlank() },
        )
    }

    fun playlist(body: String): PlaylistResponse {
        val json = JSONObject(body)
        val screen = json.getJSONObject("screen")
        // A missing items array parses as an empty playlist.
        val items = json.optJSONArray("items") ?: JSONArray()

        return PlaylistResponse(
            screen = ScreenDto(
                id = screen.getLong("id"),
                name = screen.optString("name"),
            ),
            playlistVersion = json.getInt("playlist_version"),
            items = items(items),
        )
    }

    private fun items(items: JSONArray): List<PlaylistItemDto> = buildList {
        for (index in 0 until items.length()) {
            // A non-object entry throws, which rejects the entire playlist.
            val item = items.getJSONObject(index)
            add(
                PlaylistItemDto(
                    id = item.getLong("id"),
                    name = item.optString("name"),
                    type = item.optString("type"),
                    mimeType = item.optString("mime_type").takeIf { it.isNotBlank() },
                    orientation = item.optString("orientation").takeIf { it.isNotBlank() },
                    url = item.getString("url"),
                    durationSeconds = if (item.isNull("duration_seconds")) null else item.optInt("duration_seconds"),
                ),
            )
        }
    }
}
