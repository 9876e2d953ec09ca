/*
 * Drives AdminSettingsActivity under Robolectric through its PIN gate and its admin buttons, then
 * checks the results in the application's settings, session store, files and started intents. Each
 * test launches the activity with standIn.launch and answers the PIN dialog with answerDialog;
 * until a PIN is accepted, the binding's root stays INVISIBLE. Tests that need the server pair the
 * device first with standIn.pair. waitUntil polls for text or visibility that the activity sets
 * after the click or launch has returned. openWithPin stores a known PIN before launch, so the
 * first dialog checks the PIN instead of creating one.
 */
package br.com.peltemex.play.settings

import android.app.admin.DevicePolicyManager
import android.app.role.RoleManager
import android.content.ComponentName
import android.content.DialogInterface
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import br.com.peltemex.play.PeltemexApplication
import br.com.peltemex.play.R
import br.com.peltemex.play.StandInRule
import br.com.peltemex.play.answerDialog
import br.com.peltemex.play.deviceOnline
import br.com.peltemex.play.kiosk.PeltemexDeviceAdminReceiver
import br.com.peltemex.play.latestDialog
import br.com.peltemex.play.pairing.PairingActivity
import br.com.peltemex.play.player.PlayerActivity
import br.com.peltemex.play.waitUntil
import java.io.File
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class AdminFlowTest {
    /**
     * The annotation targets the getter because JUnit only sees a rule on a public field or
     * method, and a plain Kotlin property annotation would reach neither.
     */
    @get:Rule
    val standIn = StandInRule()

    /**
     * This is a getter, not a stored value, so each access reads the application that Robolectric
     * set up for the running test.
     */
    private val app get() = RuntimeEnvironment.getApplication() as PeltemexApplication

    @Test
    fun firstVisitCreatesThePinThenShowsTheDeviceStatus() {
        standIn.pair(app, "Recepção")
        val admin = standIn.launch(AdminSettingsActivity::class.java)
        assertEquals("Criar PIN administrativo", shadowOf(latestDialog()).title)

        answerDialog("12")
        assertEquals("O PIN deve ter pelo menos 4 dígitos.", ShadowToast.getTextOfLatestToast())
        assertEquals(View.INVISIBLE, admin.binding.root.visibility)

        answerDialog("2468")
        assertEquals(View.VISIBLE, admin.binding.root.visibility)
        val status = admin.findViewById<TextView>(R.id.statusText)
        waitUntil { status.text.contains("Tela: Recepção") }
        // The status text is passed as the assertion message, so a failure shows the whole status.
        assertTrue(status.text.toString(), status.text.contains("storage_mode = PRIVATE_FALLBACK"))
        assertTrue(app.settings.verifyPin("2468"))

        // Back is sent through the dispatcher, so the activity's own back callback runs as it
        // would on a device.
        admin.onBackPressedDispatcher.onBackPressed()
        assertEquals(PlayerActivity::class.java.name, shadowOf(admin).nextStartedActivity.component?.className)
        assertTrue(admin.isFinishing)
    }

    @Test
    fun wrongPinIsRefusedAndSaveChangesThePinOnlyWhenLongEnough() {
        app.settings.setPin("2468")
        val admin = standIn.launch(AdminSettingsActivity::class.java)
        answerDialog("1111")
        assertEquals("PIN inválido.", ShadowToast.getTextOfLatestToast())
        assertEquals(View.INVISIBLE, admin.binding.root.visibility)
        answerDialog("2468")
        assertEquals(View.VISIBLE, admin.binding.root.visibility)

        // Three digits is below the four-digit minimum, so Save must leave the stored PIN
        // unchanged.
        admin.findViewById<EditText>(R.id.pinInput).setText("123")
        admin.findViewById<Button>(R.id.saveButton).performClick()
        assertTrue(app.settings.verifyPin("2468"))

        admin.findViewById<EditText>(R.id.pinInput).setText("97531")
        admin.findViewById<Button>(R.id.saveButton).performClick()
        assertEquals("Configurações salvas.", ShadowToast.getTextOfLatestToast())
        assertTrue(app.settings.verifyPin("97531"))
        // Saving a new PIN must not alter the base URL.
        assertEquals("https://portal.example/public", app.settings.baseUrl)
    }

    @Test
    fun unpairNeedsThePinThenClearsTheSessionAndOpensPairing() {
        // Only a session is set up here, with no PIN, so unpair is refused with a toast and the
        // session survives.
        standIn.pair(app)
        val admin = standIn.launch(AdminSettingsActivity::class.java)
        admin.findViewById<Button>(R.id.unpairButton).performClick()
        assertEquals("Defina um PIN administrativo antes desta ação.", ShadowToast.getTextOfLatestToast())
        assertNotNull(app.sessionStore.current())

        // This answers the create-PIN dialog opened at launch; the second unpair click then asks
        // for that PIN.
        answerDialog("2468")
        admin.findViewById<Button>(R.id.unpairButton).performClick()
        answerDialog("2468")

        // A confirmed unpair leaves no session and opens PairingActivity.
        assertNull(app.sessionStore.current())
        assertEquals(PairingActivity::class.java.name, shadowOf(admin).nextStartedActivity.component?.className)
        assertTrue(admin.isFinishing)
    }

    @Test
    fun syncNowUpdatesTheVersionShownAndClearCacheKeepsOnlyReferencedMedia() {
        deviceOnline()
        standIn.pair(app)
        val admin = openWithPin()
        val status = admin.findViewById<TextView>(R.id.statusText)
        // Before any sync the status reports playlist version 0.
        waitUntil { status.text.contains("Versão playlist: 0") }

        admin.findViewById<Button>(R.id.syncNowButton).performClick()
        waitUntil { status.text.contains("Versão playlist: 1") && status.text.contains("Mídias ativas: 3") }
        // The toast repeats the version and item count that the status shows.
        assertEquals("Playlist 1 sincronizada: 3 mídia(s).", ShadowToast.getTextOfLatestToast())

        val media = File(app.filesDir, "peltemex-media")
        // The files present right after the sync are the referenced media, and they must all
        // survive the cache clear.
        val referenced = media.listFiles()!!.toSet()
        // There are three kinds of leftover: a media file that no playlist item names, a partial
        // .tmp download, and an APK under app-updates in the cache directory.
        val leftovers = listOf(File(media, "7-0123456789ab.png"), File(media, "1-0123456789ab.png.tmp"), File(app.cacheDir, "app-updates/acme-app-1.2.0.apk"))
        leftovers.forEach { it.parentFile!!.mkdirs(); it.writeText("x") }
        admin.findViewById<Button>(R.id.clearCacheButton).performClick()
        // The test polls because the files may be removed after the click returns.
        waitUntil { leftovers.none(File::exists) }
        assertEquals(referenced, media.listFiles()!!.toSet())
    }

    @Test
    fun deviceOwnerGetsLockTaskAndTheHomeRoleIsRequested() {
        val owner = ComponentName(app, PeltemexDeviceAdminReceiver::class.java)
        // The receiver must be device owner for lock task packages to be set, and the home role
        // must be available for a role request.
        shadowOf(app.getSystemService(DevicePolicyManager::class.java)).setDeviceOwner(owner)
        shadowOf(app.getSystemService(RoleManager::class.java)).addAvailableRole(RoleManager.ROLE_HOME)
        val admin = openWithPin()
        val kiosk = admin.findViewById<Button>(R.id.kioskButton)
        // The kiosk button is hidden at first, so the test waits for it to appear.
        waitUntil { kiosk.visibility == View.VISIBLE }

        kiosk.performClick()
        answerDialog("2468")
        // After the PIN, lock task is allowed for this app's package alone.
        assertArrayEquals(arrayOf(app.packageName), app.getSystemService(DevicePolicyManager::class.java).getLockTaskPackages(owner))

        admin.findViewById<Button>(R.id.launcherButton).performClick()
        answerDialog("2468")
        // The launcher button asks for the home role through RoleManager's request intent, started
        // for a result.
        assertEquals(RoleManager.ACTION_REQUEST_ROLE, shadowOf(admin).nextStartedActivityForResult.intent.action)
    }

    @Test
    fun overlayModeIsEnabledWithThePermissionAndDisabledWithThePin() {
        // The overlay permission is granted before launch, so enabling needs only a confirmation
        // and no PIN.
        ShadowSettings.setCanDrawOverlays(true)
        val admin = openWithPin()
        val overlay = admin.findViewById<TextView>(R.id.overlayStatusText)
        val button = admin.findViewById<Button>(R.id.overlayModeButton)

        button.performClick()
        assertEquals(admin.getString(R.string.overlay_enable_title), shadowOf(latestDialog()).title)
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitUntil { overlay.text.contains("Modo: ATIVADO") }
        assertTrue(app.settings.overlayPlaybackEnabled)
        // The button label flips to the disable text once the mode is on.
        assertEquals(admin.getString(R.string.overlay_disable_button), button.text)

        button.performClick()
        // Turning overlay mode off asks for the PIN, unlike turning it on.
        answerDialog("2468")
        waitUntil { overlay.text.contains("Modo: DESATIVADO") }
        assertFalse(app.settings.overlayPlaybackEnabled)
    }

    /**
     * Storing the PIN first makes launch show the check dialog, which this helper answers before
     * returning the unlocked activity.
     */
    private fun openWithPin(): AdminSettingsActivity {
        app.settings.setPin("2468")
        return standIn.launch(AdminSettingsActivity::class.java).also { answerDialog("2468") }
    }
}
