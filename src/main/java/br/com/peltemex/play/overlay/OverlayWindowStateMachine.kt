/*
 * Tracks whether the overlay window is attached and whether playback is active. show sets both
 * flags and hide clears both, so they stay equal through these two methods. Each method returns
 * whether it changed anything.
 */
package br.com.peltemex.play.overlay

class OverlayWindowStateMachine {
    var attached: Boolean = false
        private set
    var playbackActive: Boolean = false
        private set

    fun show(): Boolean {
        // A second show while already attached is a no-op and returns false.
        if (attached) return false
        attached = true
        playbackActive = true
        return true
    }

    fun hide(): Boolean {
        // Returns true if either flag was set, so a half-set state is still cleared.
        if (!attached && !playbackActive) return false
        attached = false
        playbackActive = false
        return true
    }
}
