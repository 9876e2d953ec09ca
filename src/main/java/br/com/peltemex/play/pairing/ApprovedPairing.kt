/*
 * Holds the token and screen identity that result from an approved pairing.
 */
package br.com.peltemex.play.pairing

data class ApprovedPairing(
    val token: String,
    val screenId: Long,
    val screenName: String
)
