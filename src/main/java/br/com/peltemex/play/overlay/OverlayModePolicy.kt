/*
 * Turns four readiness flags into a single OverlayModeDecision for whether overlay playback may
 * start.
 */
package br.com.peltemex.play.overlay

object OverlayModePolicy {
    fun decide(
        enabled: Boolean,
        canDrawOverlays: Boolean,
        hasSession: Boolean,
        maintenanceVisible: Boolean
    ): OverlayModeDecision {
        // Gates are checked in a fixed order and the first failing one wins. For example,
        // enabled=false with canDrawOverlays=false gives DISABLED, not NEEDS_OVERLAY_PERMISSION.
        // START is reached only when all four checks pass.
        if (!enabled) return OverlayModeDecision.DISABLED
        if (!canDrawOverlays) return OverlayModeDecision.NEEDS_OVERLAY_PERMISSION
        if (!hasSession) return OverlayModeDecision.NEEDS_SESSION
        if (maintenanceVisible) return OverlayModeDecision.PAUSED_FOR_MAINTENANCE
        return OverlayModeDecision.START
    }
}
