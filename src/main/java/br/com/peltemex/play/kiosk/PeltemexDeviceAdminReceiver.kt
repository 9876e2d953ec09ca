package br.com.peltemex.play.kiosk

import android.app.admin.DeviceAdminReceiver

/**
 * The admin component (xml/device_admin) that makes this app a Device Owner for the dedicated
 * kiosk.
 */
class PeltemexDeviceAdminReceiver : DeviceAdminReceiver()
