/*
 * Wraps a failure to prepare a named media item as an IOException and keeps the original cause.
 */
package br.com.peltemex.play.sync

import java.io.IOException

class MediaPreparationException(
    val mediaName: String,
    cause: Throwable
) : IOException("Unable to prepare media: $mediaName", cause)
