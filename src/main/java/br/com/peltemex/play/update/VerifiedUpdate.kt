package br.com.peltemex.play.update

import java.io.File

/**
 * An APK whose digest, package, version and signer matched the manifest.
 */
data class VerifiedUpdate(
    val manifest: UpdateManifest,
    val file: File,
)
