/*
 * Runs PairingActivity against StandInRule's server. A code is issued, the operator approves it
 * over HTTP, and the app stores a session, syncs media and hands over to PlayerActivity. The
 * server is subclassed so that, while dropToken is set, pairing-status answers lose their token
 * field. Other tests cover an expiring code, a token-less approval, and a stopped server followed
 * by a retry.
 */
package br.com.peltemex.play.pairing

import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import br.com.peltemex.play.PeltemexApplication
import br.com.peltemex.play.R
import br.com.peltemex.play.StandInRule
import br.com.peltemex.play.deviceOnline
import br.com.peltemex.play.player.PlayerActivity
import br.com.peltemex.play.storage.PairingStorageMode
import br.com.peltemex.play.waitUntil
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import standin.SignageStandIn

@RunWith(RobolectricTestRunner::class)
class PairingFlowTest {
    /** When set, the server's "paired" answers lose their token, as a broken portal would send. */
    private var dropToken = false

    @get:Rule
    val standIn = StandInRule { media ->
        object : SignageStandIn(media) {
            // The parent builds each response first; only on pairing-status paths while dropToken
            // is set is the body rewritten without its token key.
            override fun dispatch(request: RecordedRequest): MockResponse {
                val response = super.dispatch(request)
                val body = response.getBody()?.readUtf8()
                if (!dropToken || body == null || request.path?.contains("pairing-status") != true) return response
                return response.setBody(JSONObject(body).apply { remove("token") }.toString())
            }
        }
    }

    private val app get() = RuntimeEnvironment.getApplication() as PeltemexApplication

    @Test
    fun newScreenIsApprovedSyncedAndPlaysItsFirstMedia() {
        deviceOnline()
        // With no session, the launcher starts pairing, and its intent is passed on so
        // PairingActivity starts as the system would start it.
        val launcher = standIn.launch(PlayerActivity::class.java)
        val pairing = standIn.launch(PairingActivity::class.java, shadowOf(launcher).nextStartedActivity)
        val code = pairing.findViewById<TextView>(R.id.codeText)
        // A six-digit code on screen means code issuance has finished.
        waitUntil { code.text.matches(Regex("\\d{6}")) }
        assertEquals(pairing.getString(R.string.pairing_waiting), pairing.findViewById<TextView>(R.id.statusText).text)
        // Back presses are ignored while waiting for approval, so the activity does not finish.
        pairing.onBackPressedDispatcher.onBackPressed()
        assertFalse(pairing.isFinishing)

        // The operator approves the code read from the screen.
        standIn.approve(code.text, "Recepção")

        // A started activity is the sign that pairing and media sync are done.
        waitUntil { shadowOf(pairing).peekNextStartedActivity() != null }
        val session = app.sessionStore.current()!!
        assertEquals("Recepção", session.screenName)
        // The session here is stored in PRIVATE_FALLBACK mode.
        assertEquals(PairingStorageMode.PRIVATE_FALLBACK, session.storageMode)
        // The loading text counts the media synced before the handover.
        assertEquals("3 mídias prontas", pairing.findViewById<TextView>(R.id.loadingMediaText).text)

        // The player opens from the intent pairing started.
        val player = standIn.launch(PlayerActivity::class.java, shadowOf(pairing).nextStartedActivity)
        val host = player.findViewById<FrameLayout>(R.id.mediaHost)
        waitUntil { host.childCount == 1 && host.getChildAt(0) is ImageView }
        val shown = ((host.getChildAt(0) as ImageView).drawable as BitmapDrawable).bitmap
        // The pixel at (10, 10) must match the colour of the first media image, the same check
        // PlayerFlowTest makes.
        assertEquals(Color.rgb(0xC0, 0x39, 0x2B), shown.getPixel(10, 10))
    }

    @Test
    fun expiredCodeIsReplacedByANewOne() {
        // A one-second lifetime makes the code expire during the wait; waitUntil advances the main
        // looper 50 ms a turn and also sleeps real time.
        standIn.server.pairingCodeTtlMs = 1_000
        val pairing = standIn.launch(PairingActivity::class.java)
        val code = pairing.findViewById<TextView>(R.id.codeText)
        waitUntil { code.text.matches(Regex("\\d{6}")) }
        val first = code.text.toString()

        // While a code is being replaced, the text may not be six digits, hence both checks.
        waitUntil { code.text.matches(Regex("\\d{6}")) && code.text.toString() != first }
        assertNotEquals(first, code.text.toString())
    }

    @Test
    fun pairedAnswerWithoutTokenLeavesTheDeviceUnpaired() {
        // Set before launch, so the first pairing-status answer after approval lacks the token.
        dropToken = true
        val pairing = standIn.launch(PairingActivity::class.java)
        val code = pairing.findViewById<TextView>(R.id.codeText)
        waitUntil { code.text.matches(Regex("\\d{6}")) }

        standIn.approve(code.text, "Recepção")

        val status = pairing.findViewById<TextView>(R.id.statusText)
        // Without a token the activity reports an invalid response, shows help and retry, and
        // stores no session.
        waitUntil { status.text == pairing.getString(R.string.pairing_invalid_response) }
        assertEquals(pairing.getString(R.string.pairing_invalid_help), pairing.findViewById<TextView>(R.id.helpText).text)
        assertEquals(View.VISIBLE, pairing.findViewById<View>(R.id.retryButton).visibility)
        assertNull(app.sessionStore.current())
    }

    @Test
    fun unreachableServerShowsTheFailedRequestAndRetryGetsACode() {
        // Stopped before launch, so the code request fails with a connection error.
        standIn.server.stop()
        val pairing = standIn.launch(PairingActivity::class.java)
        val code = pairing.findViewById<TextView>(R.id.codeText)
        waitUntil { code.text == pairing.getString(R.string.code_error) }
        assertEquals(pairing.getString(R.string.pairing_code_failed), pairing.findViewById<TextView>(R.id.statusText).text)
        val diagnostic = pairing.findViewById<TextView>(R.id.diagnosticText)
        assertEquals(View.VISIBLE, diagnostic.visibility)
        // The diagnostic names the method and full URL of the failed request and ends with the
        // exception class name.
        assertTrue(diagnostic.text.toString(), diagnostic.text.startsWith("POST https://portal.example/public/player-api/pairing-code"))
        assertTrue(diagnostic.text.toString(), diagnostic.text.endsWith("ConnectException"))
        val retry = pairing.findViewById<View>(R.id.retryButton)

        // A new server is running before the retry click, so the next code request succeeds.
        standIn.restart()
        retry.performClick()

        waitUntil { code.text.matches(Regex("\\d{6}")) }
        // A successful code hides both retry and the diagnostic.
        assertEquals(View.GONE, retry.visibility)
        assertEquals(View.GONE, diagnostic.visibility)
    }
}
