/*
 * Offers an update only for a strictly higher manifest versionCode.
 */
package br.com.peltemex.play.update

object UpdatePolicy {
    fun isUpdateAvailable(currentVersionCode: Int, manifest: UpdateManifest): Boolean =
        manifest.versionCode > currentVersionCode
}
