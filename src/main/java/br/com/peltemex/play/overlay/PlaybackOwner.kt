/*
 * Names who currently holds playback: nobody, the player activity, or the overlay.
 */
package br.com.peltemex.play.overlay

enum class PlaybackOwner { NONE, ACTIVITY, OVERLAY }
