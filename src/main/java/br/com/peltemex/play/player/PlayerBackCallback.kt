/*
 * Consumes back presses while enabled and does nothing with them.
 */
package br.com.peltemex.play.player

import androidx.activity.OnBackPressedCallback

internal class PlayerBackCallback : OnBackPressedCallback(true) {
    override fun handleOnBackPressed() = Unit
}
