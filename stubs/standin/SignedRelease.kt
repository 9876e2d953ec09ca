// Builds the update site's release for the stand-in: a real APK of the app with a given version,
// packaged by Debian's aapt and signed by apksigner with a key that keytool makes.
package standin

import java.io.File
import java.security.KeyStore
import java.security.MessageDigest
import standin.SignageStandIn.UpdateRelease

/** A new signing key in the PKCS12 key store [store]; [certificate] is its certificate's DER bytes. */
class SigningKey(private val store: File) {
    init {
        execute("keytool", "-genkeypair", "-keystore", store.path, "-storetype", "PKCS12", "-storepass", PASSWORD,
            "-alias", ALIAS, "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650", "-dname", "CN=${store.nameWithoutExtension}")
    }

    val certificate: ByteArray = KeyStore.getInstance("PKCS12").apply { store.inputStream().use { load(it, PASSWORD.toCharArray()) } }
        .getCertificate(ALIAS).encoded

    /** An APK of the app's package with this version, signed with this key, as the site publishes it. */
    fun release(folder: File, versionCode: Int, versionName: String): UpdateRelease {
        val manifest = File(folder, "AndroidManifest.xml").apply {
            writeText(
                """<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="br.com.peltemex.play" """ +
                    """android:versionCode="$versionCode" android:versionName="$versionName" />""",
            )
        }
        val unsigned = File(folder, "release-unsigned.apk")
        val apk = File(folder, "release.apk")
        execute("aapt", "package", "-f", "-M", manifest.path, "-I", FRAMEWORK_RES, "-F", unsigned.path)
        execute("apksigner", "sign", "--ks", store.path, "--ks-pass", "pass:$PASSWORD", "--out", apk.path, unsigned.path)
        val digest = MessageDigest.getInstance("SHA-256").digest(certificate).joinToString("") { "%02x".format(it) }
        return UpdateRelease(apk, versionCode, versionName, digest)
    }

    private companion object {
        const val PASSWORD = "stand-in"
        const val ALIAS = "release"
        const val FRAMEWORK_RES = "/usr/share/android-framework-res/framework-res.apk"

        fun execute(vararg command: String) {
            val process = ProcessBuilder(*command).redirectErrorStream(true).start()
            val output = process.inputStream.bufferedReader().readText()
            check(process.waitFor() == 0) { "${command[0]} failed: $output" }
        }
    }
}
