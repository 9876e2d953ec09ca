/*
 * Parsed pairing code reply; expiresAt is empty when the server omits it.
 */
package br.com.peltemex.play.api

data class PairingCodeResponse(
    val code: String,
    val sessionId: String,
    val expiresAt: String,
)
