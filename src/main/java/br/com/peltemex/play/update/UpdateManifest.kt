/*
 * Holds the update fields that UpdateManifestParser validates from JSON.
 */
package br.com.peltemex.play.update

data class UpdateManifest(
    val versionCode: Int,
    val versionName: String,
    val apkUrl: String,
    val sha256: String,
    val certificateSha256: String
)
