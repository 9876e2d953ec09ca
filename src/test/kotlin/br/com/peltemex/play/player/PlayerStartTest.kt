/*
 * Starts PlayerActivity with no stored session and checks that it finishes itself and starts
 * PairingActivity, which shows its title when built from that intent.
 */
package br.com.peltemex.play.player

import br.com.peltemex.play.R
import br.com.peltemex.play.pairing.PairingActivity
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PlayerStartTest {
    @Test
    fun launcherWithoutSessionOpensPairing() {
        // No rule runs here, so there is no server and no paired session.
        val player = Robolectric.buildActivity(PlayerActivity::class.java).setup().get()

        val next = shadowOf(player).nextStartedActivity
        assertEquals(PairingActivity::class.java.name, next.component?.className)
        // The player finishes as soon as it hands over to pairing.
        assertTrue(player.isFinishing)

        // The forwarded intent is used so pairing starts exactly as the player asked.
        val pairing = Robolectric.buildActivity(PairingActivity::class.java, next).setup().get()
        assertEquals(
            pairing.getString(R.string.pairing_title),
            pairing.findViewById<TextView>(R.id.titleText).text.toString(),
        )
    }
}
