/*
 * Identifier and display name of the screen a playlist belongs to.
 */
package br.com.peltemex.play.api

data class ScreenDto(
    val id: Long,
    val name: String,
)
