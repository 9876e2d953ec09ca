/*
 * Runs the in-app update flow from the admin screen: the screen checks the update site's manifest,
 * downloads the offered APK, verifies it and hands it to the installer. installedSignedWith sets
 * the signer of the installed package, so a release signed by SigningKey.release with the same key
 * passes and one signed with another key fails. A release is published by assigning
 * standIn.server.release, and the two shadows in @Config are registered for the APK signature
 * reading done during verification.
 */
package br.com.peltemex.play.update

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.Signature
import android.content.pm.SigningInfo
import android.net.Uri
import android.provider.Settings
import android.widget.Button
import android.widget.TextView
import androidx.core.content.FileProvider
import br.com.peltemex.play.PeltemexApplication
import br.com.peltemex.play.R
import br.com.peltemex.play.StandInRule
import br.com.peltemex.play.answerDialog
import br.com.peltemex.play.latestDialog
import br.com.peltemex.play.settings.AdminSettingsActivity
import br.com.peltemex.play.waitUntil
import java.io.File
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import standin.ShadowArchiveSigningInfo
import standin.ShadowMemoryMappedFileDataSource
import standin.SigningKey

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowMemoryMappedFileDataSource::class, ShadowArchiveSigningInfo::class])
class UpdateTest {
    @get:Rule
    val standIn = StandInRule()

    private val app get() = RuntimeEnvironment.getApplication() as PeltemexApplication
    private val updates get() = File(app.cacheDir, "app-updates")
    /**
     * Signing keys and built releases are written to the parent of the media folder.
     */
    private val folder get() = standIn.media.parentFile!!

    /** The device's part: the installed app is signed with [key]. */
    private fun installedSignedWith(key: SigningKey) {
        // The signing info is replaced in Robolectric's own package record, so the app reads these
        // signatures when it looks up its own package.
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).signingInfo =
            SigningInfo().also { shadowOf(it).setSignatures(arrayOf(Signature(key.certificate))) }
    }

    private fun openAdmin(): AdminSettingsActivity {
        app.settings.setPin("2468")
        return standIn.launch(AdminSettingsActivity::class.java).also { answerDialog("2468") }
    }

    /** Presses "Verificar atualização" and waits for the status line to read [expected]. */
    private fun checkForUpdate(admin: AdminSettingsActivity, expected: String) {
        admin.findViewById<Button>(R.id.updateButton).performClick()
        // The status line changes after the click returns, so it is polled.
        waitUntil { admin.findViewById<TextView>(R.id.updateStatusText).text == expected }
    }

    @Test
    fun newerSignedReleaseIsVerifiedThenInstalledOnceTheUserAllowsIt() {
        val key = SigningKey(File(folder, "app.p12"))
        installedSignedWith(key)
        val release = key.release(folder, 6, "1.2.0")
        standIn.server.release = release
        val admin = openAdmin()
        val status = admin.findViewById<TextView>(R.id.updateStatusText)

        // After the check, the screen names the offered version and the dialog asks to confirm the
        // download.
        checkForUpdate(admin, admin.getString(R.string.update_available, "1.2.0"))
        assertEquals(admin.getString(R.string.update_download_confirm), shadowOf(latestDialog()).message)
        // Confirming starts the download, and the status reads ready only once the APK is kept
        // under its versioned name.
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitUntil { status.text == admin.getString(R.string.update_ready) }
        assertEquals(listOf("acme-app-1.2.0.apk"), updates.list()!!.toList())

        // The latest dialog is now the ready dialog, and its positive button starts installation,
        // which first needs install permission.
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitUntil { status.text == admin.getString(R.string.update_unknown_sources) }
        // The app opens the unknown-sources settings page for its own package, started for a
        // result.
        val permission = shadowOf(admin).nextStartedActivityForResult.intent
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, permission.action)
        assertEquals(Uri.parse("package:${app.packageName}"), permission.data)

        // Permission is granted before the result is delivered, so the app's check on return
        // passes and it starts the install intent.
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        shadowOf(admin).receiveResult(permission, Activity.RESULT_OK, null)
        val install = shadowOf(admin).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, install.action)
        // The APK is shared through the FileProvider app_updates path with read permission, not as
        // a file path.
        assertEquals("content://br.com.peltemex.play.fileprovider/app_updates/acme-app-1.2.0.apk", install.data.toString())
        assertEquals("application/vnd.android.package-archive", install.type)
        assertTrue(install.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        // Registering the provider lets the test open the content URI and compare its bytes with
        // the published APK.
        Robolectric.setupContentProvider(FileProvider::class.java)
        assertArrayEquals(release.apk.readBytes(), app.contentResolver.openInputStream(install.data!!)!!.use { it.readBytes() })
    }

    @Test
    fun anotherSignerOrATamperedDownloadKeepsNoFileAndTheSameVersionIsLatest() {
        installedSignedWith(SigningKey(File(folder, "app.p12")))
        val otherKey = SigningKey(File(folder, "other.p12"))
        val release = otherKey.release(folder, 6, "1.2.0")
        standIn.server.release = release
        val admin = openAdmin()
        checkForUpdate(admin, admin.getString(R.string.update_available, "1.2.0"))
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // A release signed by another key fails verification after download and leaves no file
        // behind.
        waitUntil { admin.findViewById<TextView>(R.id.updateStatusText).text == admin.getString(R.string.update_failed) }
        assertEquals(emptyList<String>(), updates.list()!!.toList())

        // The manifest is fetched before the APK changes, so its sha256 still matches the original
        // bytes and the appended byte makes the download mismatch.
        val manifest = app.siteUpdateManager.check()
        release.apk.appendBytes(byteArrayOf(1))
        val tampered = assertThrows(IllegalArgumentException::class.java) { app.siteUpdateManager.downloadAndVerify(manifest) {} }
        assertEquals("Integridade SHA-256 inválida", tampered.message)
        // The rejected download leaves no file either.
        assertEquals(emptyList<String>(), updates.list()!!.toList())

        // An offered version code 5 is reported as no update.
        standIn.server.release = otherKey.release(folder, 5, "1.1.0")
        checkForUpdate(admin, admin.getString(R.string.update_latest))

        // An installed version 6 makes the offered version 6 no update, on the screen and in the download.
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).longVersionCode = 6
        standIn.server.release = release
        checkForUpdate(admin, admin.getString(R.string.update_latest))
        val same = assertThrows(IllegalArgumentException::class.java) { app.siteUpdateManager.downloadAndVerify(app.siteUpdateManager.check()) {} }
        assertEquals("A versão informada não é mais recente", same.message)
    }
}
