/*
 * Wraps the Android settings calls the overlay feature depends on. It checks the draw-over-apps
 * permission, builds intents that open the overlay and accessibility settings screens, and tests
 * whether a given accessibility service is enabled.
 */
package br.com.peltemex.play.overlay

import android.accessibilityservice.AccessibilityService
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings

object OverlayPermissionHelper {
    fun canDrawOverlays(context: Context): Boolean = Settings.canDrawOverlays(context)

    /**
     * The package: URI points the settings screen at this app's own entry instead of the full
     * list.
     */
    fun overlaySettingsIntent(context: Context): Intent = Intent(
        Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
        Uri.parse("package:${context.packageName}")
    )

    fun accessibilitySettingsIntent(): Intent = Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS)

    fun isAccessibilityEnabled(context: Context, serviceClass: Class<out AccessibilityService>): Boolean {
        // The service is identified by its flattened package/class component name, the same form
        // the secure setting stores.
        val expected = ComponentName(context, serviceClass).flattenToString()
        val enabled = Settings.Secure.getString(
            context.contentResolver,
            Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES
        ).orEmpty()
        // The setting holds colon-separated component names. The service counts as enabled only if
        // one entry equals the expected name, ignoring case.
        return enabled.split(':').any { it.equals(expected, ignoreCase = true) }
    }
}
