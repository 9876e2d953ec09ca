/*
 * Waits for the pairing session to be approved and returns the outcome. While it waits, any code
 * updates are shown on screen.
 */
package br.com.peltemex.play.pairing

import br.com.peltemex.play.api.PairingCodeResponse

class PairingOutcomeWaiter(
    private val activity: PairingActivity,
    private val pairing: PairingCodeResponse
) {
    suspend fun await(): PairingOutcome {
        return activity.manager.waitForApproval(pairing.sessionId) { updated ->
            if (updated.isNotBlank()) {
                activity.runOnUiThread {
                    activity.binding.codeText.setText(updated)
                }
            }
        }
    }
}
