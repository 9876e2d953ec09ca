package br.com.peltemex.play.kiosk

import android.app.Activity
import android.app.ActivityManager
import android.app.admin.DevicePolicyManager
import android.app.role.RoleManager
import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.provider.Settings
import br.com.peltemex.play.util.DeviceStateLog

/**
 * Dedicated kiosk through Device Owner lock task, and the home-screen role as the way to start
 * without one.
 */
class KioskManager(private val activity: Activity) {
    enum class Mode(val label: String) {
        DEDICATED("Kiosk dedicado (Device Owner)"),
        HOME("Tela inicial do Android"),
        BOOT("Abertura após o boot"),
    }

    private val devicePolicy = activity.getSystemService(DevicePolicyManager::class.java)
    private val admin = ComponentName(activity, PeltemexDeviceAdminReceiver::class.java)

    fun isDeviceOwner(): Boolean = devicePolicy.isDeviceOwnerApp(activity.packageName)

    /**
     * Allows this app in lock task; only a Device Owner can.
     */
    fun enableDedicatedKiosk(): Boolean {
        if (!isDeviceOwner()) return false
        devicePolicy.setLockTaskPackages(admin, arrayOf(activity.packageName))
        return true
    }

    fun startLockTaskIfAllowed(activity: Activity) {
        if (!devicePolicy.isLockTaskPermitted(activity.packageName)) return
        val activityManager = activity.getSystemService(ActivityManager::class.java)
        if (activityManager.lockTaskModeState != ActivityManager.LOCK_TASK_MODE_NONE) return
        runCatching { activity.startLockTask() }.onFailure { DeviceStateLog.error("LOCK TASK = FAIL", it) }
    }

    fun isPeltemexHome(): Boolean {
        roleManager()?.let { return it.isRoleHeld(RoleManager.ROLE_HOME) }
        val home = activity.packageManager.resolveActivity(
            Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME),
            PackageManager.MATCH_DEFAULT_ONLY,
        )
        return home?.activityInfo?.packageName == activity.packageName
    }

    /**
     * The role request where the system has the home role, else the home settings screen, or null
     * when the system offers neither.
     */
    fun homeSelectionIntent(): Intent? {
        roleManager()?.let { roles ->
            return if (roles.isRoleHeld(RoleManager.ROLE_HOME)) null else roles.createRequestRoleIntent(RoleManager.ROLE_HOME)
        }
        return Intent(Settings.ACTION_HOME_SETTINGS).takeIf { it.resolveActivity(activity.packageManager) != null }
    }

    fun mode(): Mode = when {
        isDeviceOwner() -> Mode.DEDICATED
        isPeltemexHome() -> Mode.HOME
        else -> Mode.BOOT
    }

    fun statusText(): String = if (isDeviceOwner()) {
        val lockTask = if (devicePolicy.isLockTaskPermitted(activity.packageName)) "liberado" else "não liberado"
        "Kiosk: Device Owner, lock task $lockTask"
    } else {
        "Kiosk: sem Device Owner"
    }

    fun autostartGuidance(): String = when (mode()) {
        Mode.DEDICATED -> "O app fica fixado na tela e volta sozinho após reinícios."
        Mode.HOME -> "Como tela inicial, o Android abre o app sozinho após reinícios."
        Mode.BOOT -> "O app abre após o boot; alguns fabricantes exigem liberar a inicialização automática nas configurações."
    }

    private fun roleManager(): RoleManager? {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return null
        return activity.getSystemService(RoleManager::class.java)?.takeIf { it.isRoleAvailable(RoleManager.ROLE_HOME) }
    }
}
