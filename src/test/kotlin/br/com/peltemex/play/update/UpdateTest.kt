package br.com.peltemex.play.update

import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import android.widget.Button
import android.widget.TextView
import br.com.peltemex.play.PeltemexApplication
import br.com.peltemex.play.R
import br.com.peltemex.play.StandInRule
import br.com.peltemex.play.answerDialog
import br.com.peltemex.play.latestDialog
import br.com.peltemex.play.settings.AdminSettingsActivity
import br.com.peltemex.play.waitUntil
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import standin.SignageStandIn.UpdateRelease

@RunWith(RobolectricTestRunner::class)
class UpdateTest {
    @get:Rule
    val standIn = StandInRule()

    private val app get() = RuntimeEnvironment.getApplication() as PeltemexApplication
    private val updates get() = File(app.cacheDir, "app-updates")

    private fun publish(versionCode: Int, versionName: String): File {
        val apk = File(standIn.media.parentFile, "release.apk").apply { writeBytes(ByteArray(64 * 1024) { (it % 251).toByte() }) }
        standIn.server.release = UpdateRelease(apk, versionCode, versionName, "ab:".repeat(32))
        return apk
    }

    @Test
    fun newerReleaseIsOfferedDownloadedAndHandedToTheInstaller() {
        publish(6, "1.2.0")
        app.settings.setPin("2468")
        val admin = standIn.launch(AdminSettingsActivity::class.java)
        answerDialog("2468")
        val status = admin.findViewById<TextView>(R.id.updateStatusText)

        admin.findViewById<Button>(R.id.updateButton).performClick()
        waitUntil { status.text == admin.getString(R.string.update_available, "1.2.0") }
        assertEquals(status.text, app.settings.lastUpdateStatus)
        assertTrue(app.settings.lastUpdateCheckAtEpochMs > 0)
        assertEquals(admin.getString(R.string.update_download_confirm), shadowOf(latestDialog()).message)

        // Robolectric's package manager reads the archive's package and version but cannot collect
        // its signers, so verification stops there on this host and nothing is kept.
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitUntil { status.text == admin.getString(R.string.update_failed) }
        assertEquals(emptyList<String>(), updates.list()!!.toList())

        val manifest = app.siteUpdateManager.check()
        val verified = VerifiedUpdate(manifest, File(updates, "acme-app-1.2.0.apk").apply { writeText("apk") })
        val permission = app.siteUpdateManager.installationAction(verified) as InstallationAction.PermissionRequired
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, permission.intent.action)
        assertEquals(Uri.parse("package:${app.packageName}"), permission.intent.data)

        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        val install = (app.siteUpdateManager.installationAction(verified) as InstallationAction.Install).intent
        assertEquals(Intent.ACTION_VIEW, install.action)
        assertEquals("content://br.com.peltemex.play.fileprovider/app_updates/acme-app-1.2.0.apk", install.data.toString())
        assertEquals("application/vnd.android.package-archive", install.type)
        assertTrue(install.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
    }

    @Test
    fun sameVersionIsLatestAndATamperedDownloadLeavesNoFile() {
        publish(5, "1.1.0")
        assertTrue(!UpdatePolicy.isUpdateAvailable(5, app.siteUpdateManager.check()))

        val apk = publish(6, "1.2.0")
        val manifest = app.siteUpdateManager.check()
        apk.appendBytes(byteArrayOf(1))
        val tampered = assertThrows(IllegalArgumentException::class.java) { app.siteUpdateManager.downloadAndVerify(manifest) {} }
        assertEquals("Integridade SHA-256 inválida", tampered.message)
        assertEquals(emptyList<String>(), updates.list()!!.toList())

        val progress = mutableListOf<Int>()
        val unreadable = assertThrows(IllegalArgumentException::class.java) {
            app.siteUpdateManager.downloadAndVerify(app.siteUpdateManager.check()) { progress += it }
        }
        assertEquals("APK inválido ou incompatível", unreadable.message)
        assertEquals(100, progress.last())
    }
}
