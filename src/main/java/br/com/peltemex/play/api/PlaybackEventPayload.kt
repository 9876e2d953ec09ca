/*
 * Playback report fields that PeltemexApi.playback writes under snake_case JSON keys.
 */
package br.com.peltemex.play.api

data class PlaybackEventPayload(
    val eventUuid: String,
    val mediaId: Long,
    val startedAt: String,
    val finishedAt: String,
    val durationSeconds: Int,
)
