/*
 * Signals that free space is below the announced size of a download, and carries both byte counts.
 */
package br.com.peltemex.play.sync

import java.io.IOException

class InsufficientStorageException(
    val requiredBytes: Long,
    val availableBytes: Long
) : IOException("Insufficient storage: required=$requiredBytes available=$availableBytes")
