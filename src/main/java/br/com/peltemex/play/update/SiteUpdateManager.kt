/*
 * Fetches an update manifest, downloads the APK it names into the app's cache and checks that APK
 * before building an install intent. check returns a validated manifest. downloadAndVerify takes
 * that manifest, streams the APK to a partial file and checks its SHA-256, package name, version
 * and signer certificates against the manifest and the installed app, then renames it.
 * installationAction turns the resulting VerifiedUpdate into a settings intent or an install
 * intent. The package lookups and signer helpers pick their platform API by SDK level.
 */
package br.com.peltemex.play.update

import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.core.content.FileProvider
import java.io.File
import java.io.IOException
import java.security.MessageDigest
import okhttp3.OkHttpClient
import okhttp3.Request

class SiteUpdateManager(private val context: Context, private val client: OkHttpClient) {
    /**
     * A non-2xx status throws IOException. A missing body is parsed as an empty string, which
     * JSONObject rejects. Failed field checks in the parser surface as IllegalArgumentException.
     */
    fun check(): UpdateManifest {
        val request = Request.Builder()
            .url("https://acme.example/download/android/acme-app.json")
            .header("Accept", "application/json").get().build()
        client.newCall(request).execute().use { response ->
            if (!response.isSuccessful) throw IOException("HTTP ${response.code}")
            return UpdateManifestParser.parse(response.body?.string().orEmpty())
        }
    }

    fun downloadAndVerify(manifest: UpdateManifest, onProgress: (Int) -> Unit): VerifiedUpdate {
        // The manifest versionCode must be strictly greater than the installed one. For example,
        // installed 12 with manifest 12 fails here before any download starts.
        require(UpdatePolicy.isUpdateAvailable(packageVersionCode(installedPackageInfo()).toInt(), manifest)) { "A versão informada não é mais recente" }
        val directory = File(context.cacheDir, "app-updates").apply { mkdirs() }
        val partial = File(directory, "acme-app-${manifest.versionCode}.download")
        val target = File(directory, "acme-app-${manifest.versionName}.apk")
        // Clears a leftover partial file from an earlier attempt.
        partial.delete()
        // Any failure in this block, including each require below, deletes the partial file and
        // rethrows.
        try {
            val request = Request.Builder().url(manifest.apkUrl).get().build()
            client.newCall(request).execute().use { response ->
                if (!response.isSuccessful) throw IOException("HTTP ${response.code}")
                // This is the final URL after redirects were followed, so a redirect off the
                // allowed hosts aborts before any bytes are written.
                if (!UpdateManifestParser.isOfficialHttpsUrl(response.request.url.toString())) {
                    throw IllegalArgumentException("O download foi redirecionado para um domínio não autorizado")
                }
                val body = response.body ?: throw IOException("APK vazio")
                val total = body.contentLength(); var copied = 0L; var last = -1
                body.byteStream().use { input -> partial.outputStream().use { output ->
                    val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
                    while (true) {
                        val read = input.read(buffer); if (read < 0) break
                        output.write(buffer, 0, read); copied += read
                        // Progress is sent only when the length is known and the percentage
                        // changes. For example, 512 of 2048 bytes gives 25. An unknown length of
                        // -1 sends nothing until the final 100.
                        if (total > 0) (((copied * 100) / total).toInt().coerceIn(0, 100)).also { if (it != last) { last = it; onProgress(it) } }
                    }
                } }
            }
            // Both values are uppercase hex: sha256 builds its string with digest, and the parser
            // normalized the manifest value.
            require(sha256(partial) == manifest.sha256) { "Integridade SHA-256 inválida" }
            val archiveInfo = archivePackageInfo(partial) ?: throw IllegalArgumentException("APK inválido ou incompatível")
            require(archiveInfo.packageName == "br.com.peltemex.play") { "Pacote do APK não corresponde ao Acme App" }
            require(packageVersionCode(archiveInfo) == manifest.versionCode.toLong()) { "versionCode do APK não corresponde ao manifesto" }
            require(archiveInfo.versionName == manifest.versionName) { "versionName do APK não corresponde ao manifesto" }
            val apkSigners = signerDigests(archiveInfo)
            // The manifest certificate must be among the APK's own signer digests.
            require(manifest.certificateSha256 in apkSigners) { "Certificado do APK não corresponde ao manifesto oficial" }
            // The downloaded APK must share at least one signer with the installed app
            require(installedSignerDigests().any { it in apkSigners }) { "Assinatura incompatível. Esta migração exige desinstalação e novo pareamento." }
            if (target.exists()) target.delete()
            // If the rename returns false, the require throws and the catch deletes the partial
            // file.
            require(partial.renameTo(target)) { "Não foi possível finalizar o APK" }
            onProgress(100)
            return VerifiedUpdate(manifest, target)
        } catch (e: Throwable) { partial.delete(); throw e }
    }

    fun installationAction(update: VerifiedUpdate): InstallationAction {
        // From API 26 the app needs the unknown-sources permission. Without it, the caller gets an
        // intent to that settings page for this package instead of an install intent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !context.packageManager.canRequestPackageInstalls()) {
            return InstallationAction.PermissionRequired(
                Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:${context.packageName}"))
            )
        }
        // getUriForFile throws if no provider with this authority exposes the update file's
        // directory.
        val uri = FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", update.file)
        return InstallationAction.Install(Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(uri, APK_MIME_TYPE)
            // The read grant lets the installer open the content URI. NEW_TASK allows starting it
            // from a non-activity context.
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION)
        })
    }

    @Suppress("DEPRECATION")
    private fun archivePackageInfo(file: File): PackageInfo? = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        context.packageManager.getPackageArchiveInfo(file.absolutePath, PackageManager.PackageInfoFlags.of(PackageManager.GET_SIGNING_CERTIFICATES.toLong()))
    } else {
        val flags = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) PackageManager.GET_SIGNING_CERTIFICATES else PackageManager.GET_SIGNATURES
        context.packageManager.getPackageArchiveInfo(file.absolutePath, flags)
    }

    @Suppress("DEPRECATION")
    private fun installedPackageInfo(): PackageInfo = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        context.packageManager.getPackageInfo(context.packageName, PackageManager.PackageInfoFlags.of(PackageManager.GET_SIGNING_CERTIFICATES.toLong()))
    } else {
        val flags = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) PackageManager.GET_SIGNING_CERTIFICATES else PackageManager.GET_SIGNATURES
        context.packageManager.getPackageInfo(context.packageName, flags)
    }

    private fun signerDigests(packageInfo: PackageInfo): Set<String> {
        val signers = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            val info = packageInfo.signingInfo ?: return emptySet()
            // With several signers it uses the current set. With one signer it uses the rotation
            // history, so a past certificate in that lineage also matches.
            if (info.hasMultipleSigners()) info.apkContentsSigners else info.signingCertificateHistory
        } else @Suppress("DEPRECATION") packageInfo.signatures
        // Each certificate is hashed as SHA-256 of its encoded bytes. A null array gives an empty
        // set, which fails both signer checks.
        return signers.orEmpty().mapTo(linkedSetOf()) { digest(MessageDigest.getInstance("SHA-256").digest(it.toByteArray())) }
    }

    private fun installedSignerDigests(): Set<String> = signerDigests(installedPackageInfo())
    @Suppress("DEPRECATION") private fun packageVersionCode(packageInfo: PackageInfo): Long = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
        packageInfo.longVersionCode
    } else packageInfo.versionCode.toLong()

    private fun sha256(file: File): String { val md = MessageDigest.getInstance("SHA-256"); file.inputStream().use { val b = ByteArray(DEFAULT_BUFFER_SIZE); while (true) { val n = it.read(b); if (n < 0) break; md.update(b, 0, n) } }; return digest(md.digest()) }
    /**
     * Each byte becomes two uppercase hex digits. For example, 0x0A and 0xFF give 0AFF.
     */
    private fun digest(bytes: ByteArray) = bytes.joinToString("") { "%02X".format(it) }

    private companion object {
        const val APK_MIME_TYPE = "application/vnd.android.package-archive"
    }
}
