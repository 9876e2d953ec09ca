/*
 * One media entry of a playlist; mime type, orientation and duration are nullable.
 */
package br.com.peltemex.play.api

data class PlaylistItemDto(
    val id: Long,
    val name: String,
    val type: String,
    val mimeType: String?,
    val orientation: String?,
    val url: String,
    val durationSeconds: Int?,
)
