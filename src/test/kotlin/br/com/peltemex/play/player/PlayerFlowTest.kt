/*
 * Runs PlayerActivity on a paired session against StandInRule's server. Its dispatch is overridden
 * so a test can answer 503 to the player API or replace every media response. It checks image and
 * video play order, heartbeats and playback events on the server, start-up diagnostics, the local
 * log, the admin shortcuts, token revocation, and the error panel with its retry. The boot count
 * is set to 1 before each test, so every start-up event of a test belongs to one boot.
 */
package br.com.peltemex.play.player

import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.os.Looper
import android.provider.Settings
import android.view.KeyEvent
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import android.widget.VideoView
import br.com.peltemex.play.PeltemexApplication
import br.com.peltemex.play.R
import br.com.peltemex.play.StandInRule
import br.com.peltemex.play.deviceOnline
import br.com.peltemex.play.pairing.PairingActivity
import br.com.peltemex.play.settings.AdminSettingsActivity
import br.com.peltemex.play.util.StartupEventType
import br.com.peltemex.play.waitUntil
import java.io.File
import java.time.Duration
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import standin.SignageStandIn

@RunWith(RobolectricTestRunner::class)
class PlayerFlowTest {
    /** While set, the server answers 503 to the player API. */
    private var serverDown = false

    /** Media requests answered this way instead of with the file. */
    private var brokenMedia: MockResponse? = null

    @get:Rule
    val standIn = StandInRule { media ->
        object : SignageStandIn(media) {
            // serverDown is checked first, so with both set, API calls get 503 and media requests
            // get brokenMedia; everything else goes to the parent.
            override fun dispatch(request: RecordedRequest): MockResponse {
                val path = request.path.orEmpty()
                // Only paths containing player-api fail; media paths are still served.
                if (serverDown && path.contains("player-api")) return MockResponse().setResponseCode(503)
                brokenMedia?.let { if (path.contains("/media/")) return it }
                return super.dispatch(request)
            }
        }
    }

    private val app get() = RuntimeEnvironment.getApplication() as PeltemexApplication

    @Before
    fun device() {
        deviceOnline()
        // StartupDiagnostics.currentBoot reads BOOT_COUNT, so with 1 every event falls under
        // "count:1".
        Settings.Global.putInt(app.contentResolver, Settings.Global.BOOT_COUNT, 1)
    }

    @Test
    fun playsImagesAndVideoInOrderAndReportsHeartbeatAndPlayback() {
        // The third slot becomes a video: the image is deleted and a 4096-byte file is written in
        // its place, and its playback is finished by hand below.
        File(standIn.media, "03-avisos.png").delete()
        File(standIn.media, "03-chegada.mp4").writeBytes(ByteArray(4096) { it.toByte() })
        val screenId = standIn.pair(app).screenId

        val player = standIn.launch(PlayerActivity::class.java)
        val host = player.findViewById<FrameLayout>(R.id.mediaHost)
        waitUntil { host.getChildAt(0) is ImageView }
        assertEquals(Color.rgb(0xC0, 0x39, 0x2B), pixel(host))
        waitUntil { standIn.server.heartbeats(screenId).isNotEmpty() }
        // The first heartbeat reports media id 1 as current.
        assertEquals(1L, standIn.server.heartbeats(screenId)[0].getLong("current_media_id"))

        // Advancing the main-looper clock ten seconds moves playback to the second image, and ten
        // more to the video.
        idle(10)
        assertEquals(Color.rgb(0x27, 0xAE, 0x60), pixel(host))
        idle(10)
        val video = host.getChildAt(0) as VideoView
        // The video plays from a local file named by media id 3 and a twelve-hex-digit suffix in
        // the peltemex-media folder.
        assertTrue(shadowOf(video).videoURIString, shadowOf(video).videoURIString.matches(Regex("file:.*/peltemex-media/3-[0-9a-f]{12}\\.mp4")))
        // The test fires the prepared and completion listeners itself, which moves playback on to
        // the next image.
        shadowOf(video).onPreparedListener.onPrepared(null)
        shadowOf(video).onCompletionListener.onCompletion(null)
        // The wait ends after three playback events, for ids 1, 2 and 3 in that order.
        waitUntil { host.getChildAt(0) is ImageView && standIn.server.playbackEvents(screenId).size == 3 }
        assertEquals(listOf(1L, 2L, 3L), standIn.server.playbackEvents(screenId).map { it.getLong("media_id") })
        // Only one PLAYBACK_STARTED event is kept, though three media played in this boot.
        assertEquals(1, app.startupDiagnostics.recent(20).count { it.type == StartupEventType.PLAYBACK_STARTED })
        assertTrue(runBlocking { app.database.logDao().recent() }.any { it.level == "STATE" && it.message == "PLAYBACK" })

        // Both a long press of DPAD center and a long click on the root open the admin settings.
        player.dispatchKeyEvent(KeyEvent.changeFlags(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER), KeyEvent.FLAG_LONG_PRESS))
        assertEquals(AdminSettingsActivity::class.java.name, shadowOf(player).nextStartedActivity.component?.className)
        player.findViewById<View>(R.id.playerRoot).performLongClick()
        assertEquals(AdminSettingsActivity::class.java.name, shadowOf(player).nextStartedActivity.component?.className)
    }

    @Test
    fun revokedTokenSendsTheScreenBackToPairing() {
        // The token is revoked right after pairing, so the player's first call with it is refused.
        standIn.revoke(standIn.pair(app).screenId)

        val player = standIn.launch(PlayerActivity::class.java)

        waitUntil { shadowOf(player).peekNextStartedActivity() != null }
        assertEquals(PairingActivity::class.java.name, shadowOf(player).nextStartedActivity.component?.className)
        // The refused token also clears the stored session.
        assertNull(app.sessionStore.current())
    }

    @Test
    fun serverFailureWithoutCacheOffersRetryThatThenPlays() {
        standIn.pair(app)
        // Set after pairing, so pairing works but the player API answers 503 and there is no cache
        // to fall back on.
        serverDown = true
        val player = standIn.launch(PlayerActivity::class.java)
        val title = player.findViewById<TextView>(R.id.stateTitleText)
        waitUntil { title.text == player.getString(R.string.error_server_title) }
        val retry = player.findViewById<View>(R.id.stateRetryButton)
        assertEquals(View.VISIBLE, retry.visibility)

        serverDown = false
        // Once the flag is cleared, retry loads content and hides the state panel.
        retry.performClick()

        val host = player.findViewById<FrameLayout>(R.id.mediaHost)
        waitUntil { host.getChildAt(0) is ImageView }
        assertEquals(View.GONE, player.findViewById<View>(R.id.statePanel).visibility)
    }

    @Test
    fun mediaThatCannotBeFetchedOrStoredIsNamedInTheErrorPanel() {
        standIn.pair(app)
        // Every media file answers 404, and the panel names the first file, 01-boas-vindas.
        brokenMedia = MockResponse().setResponseCode(404)
        val player = standIn.launch(PlayerActivity::class.java)
        val message = player.findViewById<TextView>(R.id.stateText)
        waitUntil { message.text == player.getString(R.string.error_media_message, "01-boas-vindas") }
        assertEquals(player.getString(R.string.error_media_title), player.findViewById<TextView>(R.id.stateTitleText).text)

        // The next answer declares a Content-Length of Long.MAX_VALUE / 2 bytes with a one-byte
        // body, so the storage check fails and the panel shows needed and available MB.
        brokenMedia = MockResponse().setBody("x").setHeader("Content-Length", Long.MAX_VALUE / 2)
        player.findViewById<View>(R.id.stateRetryButton).performClick()

        val title = player.findViewById<TextView>(R.id.stateTitleText)
        waitUntil { title.text == player.getString(R.string.error_storage_title) }
        assertTrue(message.text.toString(), message.text.matches(Regex("Necessário: \\d+ MB\\. Disponível: \\d+ MB\\.")))
    }

    /**
     * Advances the main looper's clock by the given seconds and runs whatever falls due.
     */
    private fun idle(seconds: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))

    /**
     * Colour of the pixel at (10, 10) of the image now shown.
     */
    private fun pixel(host: FrameLayout) = ((host.getChildAt(0) as ImageView).drawable as BitmapDrawable).bitmap.getPixel(10, 10)
}
