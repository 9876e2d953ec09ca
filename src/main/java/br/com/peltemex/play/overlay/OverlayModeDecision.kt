/*
 * Lists the possible outcomes of OverlayModePolicy.decide, one for each gate it checks plus START.
 */
package br.com.peltemex.play.overlay

enum class OverlayModeDecision {
    DISABLED,
    NEEDS_OVERLAY_PERMISSION,
    NEEDS_SESSION,
    PAUSED_FOR_MAINTENANCE,
    START
}
