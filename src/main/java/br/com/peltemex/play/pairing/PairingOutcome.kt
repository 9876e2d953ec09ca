/*
 * Final results of waitForApproval: a stored session, expiry, a rejected approval with its reason,
 * or a failed save.
 */
package br.com.peltemex.play.pairing

import br.com.peltemex.play.storage.DeviceSession

sealed interface PairingOutcome {
    data class Approved(val session: DeviceSession) : PairingOutcome
    data object Expired : PairingOutcome
    data class InvalidResponse(val reason: String) : PairingOutcome
    data class StorageFailure(val error: Throwable) : PairingOutcome
}
