package br.com.peltemex.play.kiosk

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import br.com.peltemex.play.PeltemexApplication
import br.com.peltemex.play.player.PlayerActivity
import br.com.peltemex.play.util.DeviceStateLog

/**
 * Records the boot signal and opens the player, so the screen plays again after the device starts.
 */
class BootReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != Intent.ACTION_BOOT_COMPLETED) return
        val settings = (context.applicationContext as PeltemexApplication).settings
        settings.recordBootSignal(intent.action.orEmpty())
        DeviceStateLog.detail("BOOT SIGNAL = ${intent.action}")
        runCatching {
            context.startActivity(Intent(context, PlayerActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        }.onSuccess {
            settings.recordBootRecovery()
        }.onFailure { DeviceStateLog.error("BOOT RECOVERY = FAIL", it) }
    }
}
