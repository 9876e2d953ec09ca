/*
 * Reacts to window changes seen through accessibility. When overlay playback is enabled in
 * settings, it pauses the overlay while the app's own admin, pairing or player screens are in
 * front. When any other window comes forward and the player activity is not visible, it asks
 * OverlayPlaybackService to show the overlay. Connection and interruption are only logged.
 */
package br.com.peltemex.play.overlay

import android.accessibilityservice.AccessibilityService
import android.view.accessibility.AccessibilityEvent

import br.com.peltemex.play.PeltemexApplication
import br.com.peltemex.play.pairing.PairingActivity
import br.com.peltemex.play.player.PlayerActivity
import br.com.peltemex.play.settings.AdminSettingsActivity
import br.com.peltemex.play.util.DeviceStateLog

class PeltemexOverlayAccessibilityService : AccessibilityService() {
    override fun onServiceConnected() {
        DeviceStateLog.detail("OVERLAY ACCESSIBILITY = CONNECTED")
    }

    override fun onAccessibilityEvent(event: AccessibilityEvent?) {
        // Only window-state changes matter here. A null event also fails this check and is
        // ignored.
        if (event?.eventType != AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED) return
        val app = application as PeltemexApplication
        if (!app.settings.overlayPlaybackEnabled) return
        val packageName = event.packageName?.toString()
        val className = event.className?.toString().orEmpty()
        // The app's own settings and pairing screens take the foreground, so the overlay is paused
        // instead of shown over them.
        if (packageName == "br.com.peltemex.play" && (
                className == AdminSettingsActivity::class.java.name ||
                    className == PairingActivity::class.java.name
                )
        ) {
            OverlayPlaybackService.pause(this)
            return
        }
        // While the full-screen player is in front, the overlay is paused so playback is not
        // doubled.
        if (packageName == "br.com.peltemex.play" && className == PlayerActivity::class.java.name) {
            OverlayPlaybackService.pause(this)
            return
        }
        // Skips showing the overlay while the player activity reports itself visible, even if the
        // event came from another window.
        if (PlayerActivity.visible) return
        // Starting the overlay may throw. The error is logged and not rethrown, so one blocked
        // start does not end event handling.
        try {
            OverlayPlaybackService.show(this)
        } catch (error: Throwable) {
            DeviceStateLog.error("OVERLAY ACCESSIBILITY START = BLOCKED", error)
        }
    }

    override fun onInterrupt() {
        DeviceStateLog.detail("OVERLAY ACCESSIBILITY = INTERRUPTED")
    }
}
