/*
 * Stages of a sync run, listed from CHECKING_PLAYLIST through COMPLETE.
 */
package br.com.peltemex.play.sync

enum class SyncStage { CHECKING_PLAYLIST, DOWNLOADING, VERIFYING, ACTIVATING, COMPLETE }
