/*
 * Requests a new pairing code and returns any exception as a failed Result instead of throwing it.
 */
package br.com.peltemex.play.pairing

import br.com.peltemex.play.api.PairingCodeResponse

class PairingCodeIssuer(
    private val activity: PairingActivity
) {
    fun issue(): Result<PairingCodeResponse> {
        return runCatching { activity.manager.issueCode() }
    }
}
