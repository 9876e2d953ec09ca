/*
 * Parsed pairing status; token and code are null when absent or blank, and screen is null when
 * absent.
 */
package br.com.peltemex.play.api

data class PairingStatusResponse(
    val status: String,
    val token: String?,
    val screen: ScreenDto?,
    val code: String?,
)
