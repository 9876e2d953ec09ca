/*
 * Keeps a process-wide, atomically updated record of which component owns playback, so the
 * activity and the overlay do not both play at once.
 */
package br.com.peltemex.play.overlay

import java.util.concurrent.atomic.AtomicReference

object PlaybackOwnership {
    private val owner = AtomicReference(PlaybackOwner.NONE)

    fun claim(candidate: PlaybackOwner): Boolean {
        if (candidate == PlaybackOwner.NONE) return false
        // Succeeds if the candidate already owns playback or the slot is NONE. For example, with
        // OVERLAY holding, claim(ACTIVITY) returns false until the overlay releases it.
        return owner.get() == candidate || owner.compareAndSet(PlaybackOwner.NONE, candidate)
    }

    fun release(candidate: PlaybackOwner) {
        // Only clears ownership if the candidate is the current owner. A release from a non-owner
        // leaves the slot unchanged.
        owner.compareAndSet(candidate, PlaybackOwner.NONE)
    }

    fun current(): PlaybackOwner = owner.get()
}
