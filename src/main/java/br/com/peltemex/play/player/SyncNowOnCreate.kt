/*
 * Delegates directly to the activity's syncNow and suspends until it returns.
 */
package br.com.peltemex.play.player

internal suspend fun PlayerActivity.syncNowOnCreate() = syncNow()
