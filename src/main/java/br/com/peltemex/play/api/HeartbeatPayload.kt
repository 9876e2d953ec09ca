/*
 * Player version, resolution and an optional current media id.
 */
package br.com.peltemex.play.api

data class HeartbeatPayload(
    val playerVersion: String,
    val resolution: String,
    val currentMediaId: Long?,
)
