package br.com.peltemex.play.pairing

import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import org.robolectric.RuntimeEnvironment
import br.com.peltemex.play.PeltemexApplication
import br.com.peltemex.play.R
import br.com.peltemex.play.StandInRule
import br.com.peltemex.play.player.PlayerActivity
import br.com.peltemex.play.storage.PairingStorageMode
import br.com.peltemex.play.waitUntil
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PairingFlowTest {
    @get:Rule
    val standIn = StandInRule()

    private val app get() = RuntimeEnvironment.getApplication() as PeltemexApplication

    @Test
    fun newScreenIsApprovedSyncedAndPlaysItsFirstMedia() {
        val launcher = Robolectric.buildActivity(PlayerActivity::class.java).setup().get()
        val pairing = Robolectric.buildActivity(PairingActivity::class.java, shadowOf(launcher).nextStartedActivity).setup().get()
        val code = pairing.findViewById<TextView>(R.id.codeText)
        waitUntil { code.text.matches(Regex("\\d{6}")) }
        assertEquals(pairing.getString(R.string.pairing_waiting), pairing.findViewById<TextView>(R.id.statusText).text)

        standIn.approve(code.text, "Recepção")

        waitUntil { shadowOf(pairing).peekNextStartedActivity() != null }
        val session = app.sessionStore.current()!!
        assertEquals("Recepção", session.screenName)
        assertEquals(PairingStorageMode.PRIVATE_FALLBACK, session.storageMode)
        assertEquals("3 mídias prontas", pairing.findViewById<TextView>(R.id.loadingMediaText).text)

        val player = Robolectric.buildActivity(PlayerActivity::class.java, shadowOf(pairing).nextStartedActivity).setup().get()
        val host = player.findViewById<FrameLayout>(R.id.mediaHost)
        waitUntil { host.childCount == 1 && host.getChildAt(0) is ImageView }
        val shown = ((host.getChildAt(0) as ImageView).drawable as BitmapDrawable).bitmap
        assertEquals(Color.rgb(0xC0, 0x39, 0x2B), shown.getPixel(10, 10))
    }
}
