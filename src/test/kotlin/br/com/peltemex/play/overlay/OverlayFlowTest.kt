/*
 * Drives OverlayPlaybackService and the accessibility service through Robolectric, with
 * StandInRule's server behind them. It checks the overlay window, its foreground notification, the
 * status text kept in settings and the process-wide PlaybackOwnership. Every service intent goes
 * through deliver, which reuses one created service controller, so repeated commands reach the
 * same instance. The tests move ownership between ACTIVITY, OVERLAY and NONE, so the After step
 * releases both owners whatever the outcome.
 */
package br.com.peltemex.play.overlay

import android.app.Notification
import android.content.Intent

import android.view.WindowManager
import android.view.accessibility.AccessibilityEvent
import android.widget.FrameLayout
import android.widget.ImageView
import br.com.peltemex.play.PeltemexApplication
import br.com.peltemex.play.R
import br.com.peltemex.play.StandInRule
import br.com.peltemex.play.deviceOnline
import br.com.peltemex.play.player.PlayerActivity
import br.com.peltemex.play.settings.AdminSettingsActivity
import br.com.peltemex.play.waitUntil
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowWindowManagerImpl

@RunWith(RobolectricTestRunner::class)
class OverlayFlowTest {
    @get:Rule
    val standIn = StandInRule()

    private val app get() = RuntimeEnvironment.getApplication() as PeltemexApplication
    /** The overlay windows on screen (the activities' own windows left out). */
    private val windows
        get() = Shadow.extract<ShadowWindowManagerImpl>(app.getSystemService(WindowManager::class.java)).views
            .filter { (it.layoutParams as WindowManager.LayoutParams).type == WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY }
    /**
     * Every service controller created by deliver, kept so the After step can destroy it.
     */
    private val services = mutableListOf<ServiceController<OverlayPlaybackService>>()
    /**
     * Players built here directly, not through standIn.launch, are kept for the same teardown.
     */
    private val players = mutableListOf<ActivityController<PlayerActivity>>()

    @Before
    fun device() {
        // Each test starts online, with overlay permission granted and overlay playback on; the
        // refusal test then takes these away one at a time.
        deviceOnline()
        ShadowSettings.setCanDrawOverlays(true)
        app.settings.overlayPlaybackEnabled = true
    }

    /** Ownership is process-wide: a failed test must not leave it held for the next. */
    @After
    fun stopServices() {
        // runCatching lets every teardown step run even when a controller is already destroyed or
        // a test stopped midway.
        services.forEach { runCatching { it.destroy() } }
        players.forEach { runCatching { it.pause().stop().destroy() } }
        PlaybackOwnership.release(PlaybackOwner.ACTIVITY)
        PlaybackOwnership.release(PlaybackOwner.OVERLAY)
    }

    @Test
    fun overlayPlaysInTheForegroundOverOtherAppsUntilPaused() {
        // Pairing first gives the service a session; without one, the show request is refused with
        // NEEDS_SESSION.
        val screenId = standIn.pair(app).screenId

        val service = deliver(Intent(OverlayPlaybackService.ACTION_SHOW))

        // The notification carries two actions, maintenance then stop, in that order.
        val notification = shadowOf(service).lastForegroundNotification
        assertEquals(app.getString(R.string.overlay_notification_title), notification.extras.getString(Notification.EXTRA_TITLE))
        assertEquals(
            listOf(app.getString(R.string.overlay_notification_maintenance), app.getString(R.string.overlay_notification_stop)),
            notification.actions.map { it.title.toString() },
        )
        // Polls until exactly one overlay window holds an image as its first child and the server
        // has a heartbeat from this screen.
        waitUntil { (windows.singleOrNull() as? FrameLayout)?.getChildAt(0) is ImageView && standIn.server.heartbeats(screenId).isNotEmpty() }
        assertEquals("Ativo sobre outros aplicativos", app.settings.overlayPlaybackStatus)
        assertEquals(PlaybackOwner.OVERLAY, PlaybackOwnership.current())

        // The pause removes the window, gives up ownership and stores the maintenance status.
        deliver(Intent(OverlayPlaybackService.ACTION_PAUSE))
        assertTrue(windows.isEmpty())
        assertEquals(PlaybackOwner.NONE, PlaybackOwnership.current())
        assertEquals("Pausado para manutenção", app.settings.overlayPlaybackStatus)
    }

    @Test
    fun eachRefusalLeavesItsReasonAndNoWindow() {
        // The device is not paired yet, so the first refusal is for the session; the test then
        // changes one condition at a time.
        val refused = deliver(Intent(OverlayPlaybackService.ACTION_SHOW))
        assertEquals("NEEDS_SESSION", app.settings.overlayPlaybackStatus)
        // Started with startForegroundService, the service must enter the foreground even to stop.
        assertNotNull(shadowOf(refused).lastForegroundNotification)
        // After entering the foreground, the refused service stops itself.
        assertTrue(shadowOf(refused).isStoppedBySelf)
        standIn.pair(app)
        ShadowSettings.setCanDrawOverlays(false)
        deliver(Intent(OverlayPlaybackService.ACTION_SHOW))
        assertEquals("NEEDS_OVERLAY_PERMISSION", app.settings.overlayPlaybackStatus)
        app.settings.overlayPlaybackEnabled = false
        deliver(Intent(OverlayPlaybackService.ACTION_SHOW))
        // Overlay permission is still refused here, so DISABLED is reported ahead of
        // NEEDS_OVERLAY_PERMISSION.
        assertEquals("DISABLED", app.settings.overlayPlaybackStatus)
        // None of the three refusals left a window or took ownership.
        assertTrue(windows.isEmpty())
        assertEquals(PlaybackOwner.NONE, PlaybackOwnership.current())
    }

    @Test
    fun playerHandsPlaybackToTheOverlayWhenLeftAndTakesItBack() {
        standIn.pair(app)
        // Built directly so the test can step the lifecycle by hand.
        val player = Robolectric.buildActivity(PlayerActivity::class.java).setup().also { players += it }
        val host = player.get().findViewById<FrameLayout>(R.id.mediaHost)
        // Once the first image shows, the activity owns playback.
        waitUntil { host.getChildAt(0) is ImageView }
        assertEquals(PlaybackOwner.ACTIVITY, PlaybackOwnership.current())

        // The system creates the service between the player's pause and stop.
        player.pause()
        // Pausing the player asks for the show intent; the test delivers it before stop, matching
        // the system order noted above.
        val show = shadowOf(app).nextStartedService
        assertEquals(OverlayPlaybackService.ACTION_SHOW, show.action)
        deliver(show)
        player.stop()
        waitUntil { windows.size == 1 }

        // Coming back to the foreground asks for the overlay to pause.
        player.start().resume()
        val pause = shadowOf(app).nextStartedService
        assertEquals(OverlayPlaybackService.ACTION_PAUSE, pause.action)
        deliver(pause)
        assertTrue(windows.isEmpty())
        // After this pause, ownership returns to the activity rather than to NONE as after the
        // maintenance pause.
        assertEquals(PlaybackOwner.ACTIVITY, PlaybackOwnership.current())
    }

    @Test
    fun accessibilityShowsTheOverlayForOtherAppsAndPausesItForMaintenance() {
        // The accessibility service needs no pairing; it reacts only to the window events it is
        // given.
        val accessibility = Robolectric.setupService(PeltemexOverlayAccessibilityService::class.java)

        // A window from another package asks for the overlay.
        accessibility.onAccessibilityEvent(windowChange("com.example.other", "com.example.other.Main"))
        assertEquals(OverlayPlaybackService.ACTION_SHOW, shadowOf(app).nextStartedService.action)

        // The overlay is made owner, so the admin screen's window event below can be seen to
        // release it.
        PlaybackOwnership.claim(PlaybackOwner.OVERLAY)
        accessibility.onAccessibilityEvent(windowChange(app.packageName, AdminSettingsActivity::class.java.name))
        assertEquals(PlaybackOwner.NONE, PlaybackOwnership.current())
        // The release happens without any service intent being sent.
        assertFalse(shadowOf(app).peekNextStartedService() != null)
    }

    /** Hands the intent to the overlay service as the system would. */
    private fun deliver(intent: Intent): OverlayPlaybackService {
        // The first call builds and creates the service; later calls reuse that controller.
        val controller = services.firstOrNull() ?: Robolectric.buildService(OverlayPlaybackService::class.java).create().also { services += it }
        // The start id is services.size, which is 1 once the controller exists.
        controller.withIntent(intent).startCommand(0, services.size)
        return controller.get()
    }

    /**
     * Builds the window state change the accessibility service receives when another screen comes
     * to the front.
     */
    private fun windowChange(packageName: String, className: String) =
        AccessibilityEvent(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED).apply {
            this.packageName = packageName
            this.className = className
        }

}
