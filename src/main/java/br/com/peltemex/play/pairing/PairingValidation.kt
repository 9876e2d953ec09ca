/*
 * Result of PairingApprovalValidator: an ApprovedPairing or a rejection reason.
 */
package br.com.peltemex.play.pairing

sealed interface PairingValidation {
    data class Valid(val pairing: ApprovedPairing) : PairingValidation
    data class Invalid(val reason: String) : PairingValidation
}
