/*
 * Checks a pairing status response before anything is stored. It rejects a null or blank token, a
 * missing screen, or a screen id of zero or less; otherwise it returns the token, screen id and
 * name as an ApprovedPairing.
 */
package br.com.peltemex.play.pairing

import br.com.peltemex.play.api.PairingStatusResponse

/**
 * Validates the API pairing approval before local credentials are stored.
 */
internal object PairingApprovalValidator {
    fun validate(response: PairingStatusResponse): PairingValidation {
        // A whitespace-only token counts as missing.
        val token = response.token?.takeIf(String::isNotBlank)
            ?: return PairingValidation.Invalid("token ausente")
        val screen = response.screen
            ?: return PairingValidation.Invalid("tela ausente")

        if (screen.id <= 0L) return PairingValidation.Invalid("id da tela inválido")

        return PairingValidation.Valid(
            ApprovedPairing(
                token = token,
                screenId = screen.id,
                screenName = screen.name,
            ),
        )
    }
}
