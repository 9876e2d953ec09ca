/*
 * A back-press handler for pairing that is enabled from construction.
 */
package br.com.peltemex.play.pairing

import androidx.activity.OnBackPressedCallback

class PairingOnBackPressedCallback : OnBackPressedCallback(true) {
    /**
     * Because the callback is enabled and does nothing, back presses are consumed and the pairing
     * screen stays open.
     */
    override fun handleOnBackPressed() {
        // Ignora o botão voltar.
    }
}
