/*
 * Sends the boot-completed broadcast to the application. It checks that PlayerActivity opens in a
 * new task and that the app's settings keep the boot action, the signal time and the recovery
 * time.
 */
package br.com.peltemex.play.kiosk

import android.content.Intent
import android.os.Looper
import br.com.peltemex.play.PeltemexApplication
import br.com.peltemex.play.player.PlayerActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BootTest {
    private val app get() = RuntimeEnvironment.getApplication() as PeltemexApplication

    @Test
    fun bootRecordsTheSignalAndTheRecoveryAndOpensThePlayer() {
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        // Idling the main looper delivers the broadcast and runs its receiver before the started
        // activity is read.
        shadowOf(Looper.getMainLooper()).idle()

        val started = shadowOf(app).nextStartedActivity
        assertEquals(PlayerActivity::class.java.name, started.component?.className)
        // FLAG_ACTIVITY_NEW_TASK is needed because the start comes from a context that is not an
        // activity.
        assertTrue(started.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)
        assertEquals(Intent.ACTION_BOOT_COMPLETED, app.settings.lastBootAction)
        assertTrue(app.settings.lastBootSignalAtEpochMs > 0)
        // Recovery is stamped no earlier than the signal, so the signal is handled first.
        assertTrue(app.settings.lastBootRecoveryAtEpochMs >= app.settings.lastBootSignalAtEpochMs)
    }
}
