/*
 * Runs a PIN-gated admin screen for the player device. The layout stays invisible until
 * `requireAdminPin` accepts a new or existing PIN, and then `refreshStatus` fills three status
 * panels. Sensitive buttons go through `confirmCritical`, which asks for the PIN again before
 * running the action. Overlay activation hands off between `requestOverlayModeActivation`,
 * `openOverlayPermissionSettings` and the `overlayPermissionRequest` callback through the
 * `enableOverlayAfterPermission` flag. Updates run in order: `checkForUpdate`, `confirmDownload`,
 * `downloadUpdate` (which stores `verifiedUpdate`), then `requestInstallation`; the
 * unknown-sources callback retries installation with that stored value.
 */
package br.com.peltemex.play.settings

import android.app.AlertDialog
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.text.format.DateFormat
import android.view.View
import android.widget.EditText
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.content.pm.PackageInfoCompat
import androidx.lifecycle.lifecycleScope
import br.com.peltemex.play.BuildConfig
import br.com.peltemex.play.PeltemexApplication
import br.com.peltemex.play.R
import br.com.peltemex.play.api.PeltemexUrlNormalizer
import br.com.peltemex.play.databinding.ActivityAdminSettingsBinding
import br.com.peltemex.play.kiosk.KioskManager
import br.com.peltemex.play.overlay.OverlayPermissionHelper
import br.com.peltemex.play.overlay.OverlayPlaybackService
import br.com.peltemex.play.overlay.PeltemexOverlayAccessibilityService
import br.com.peltemex.play.pairing.PairingActivity
import br.com.peltemex.play.player.PlayerActivity
import br.com.peltemex.play.update.InstallationAction
import br.com.peltemex.play.update.UpdateManifest
import br.com.peltemex.play.update.UpdatePolicy
import br.com.peltemex.play.update.VerifiedUpdate
import br.com.peltemex.play.util.deviceSummary
import br.com.peltemex.play.util.enterImmersiveMode
import br.com.peltemex.play.util.isNetworkAvailable
import br.com.peltemex.play.util.resolutionText
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Overlay playback is paused on create and on every resume. Back navigation always opens
 * `PlayerActivity` and finishes this screen.
 */
class AdminSettingsActivity : AppCompatActivity() {
    /**
     * Assigned in `onCreate`; `onResume` checks `isInitialized` before touching it.
     */
    internal lateinit var binding: ActivityAdminSettingsBinding
    internal val app: PeltemexApplication by lazy { application as PeltemexApplication }
    private val kiosk: KioskManager by lazy { KioskManager(this) }
    /**
     * Set only after `verifyUpdate` succeeds in `downloadUpdate`. While it is null, the
     * unknown-sources callback has nothing to install and does nothing.
     */
    private var verifiedUpdate: VerifiedUpdate? = null
    /**
     * True only while the overlay settings screen was opened from the activation flow. Its result
     * callback then finishes enabling overlay mode instead of only refreshing.
     */
    private var enableOverlayAfterPermission = false

    /**
     * On Android O and later the install-sources grant is checked again after returning, and the
     * message stays if it is still missing. Below O that check is skipped and installation of the
     * stored update is retried directly.
     */
    private val unknownSourcesRequest =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !packageManager.canRequestPackageInstalls()) {
                binding.updateStatusText.text = getString(R.string.update_unknown_sources)
            } else {
                verifiedUpdate?.let(::requestInstallation)
            }
        }

    /**
     * The activity result code is ignored; success is judged only by whether the kiosk manager now
     * reports this app as home.
     */
    private val homeRoleRequest = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) {
        refreshStatus()
        if (kiosk.isPeltemexHome()) {
            toast("PELTEMEX Play definido como tela inicial.")
        } else {
            toast("A seleção do aplicativo de tela inicial não foi concluída.")
        }
    }

    /**
     * The flag is cleared in both branches, so a later manual trip to the permission screen cannot
     * switch overlay mode on by itself.
     */
    private val overlayPermissionRequest = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) {
        if (enableOverlayAfterPermission && OverlayPermissionHelper.canDrawOverlays(this)) {
            enableOverlayAfterPermission = false
            enableOverlayMode()
        } else {
            enableOverlayAfterPermission = false
            refreshStatus()
        }
    }

    /**
     * Whatever the user changed in accessibility settings, the panels are rebuilt to show the
     * current state.
     */
    private val accessibilitySettingsRequest = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) {
        refreshStatus()
    }

    /**
     * Granted or denied, only the status is refreshed; overlay mode stays enabled either way.
     */
    private val notificationPermissionRequest = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) {
        refreshStatus()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityAdminSettingsBinding.inflate(layoutInflater)
        setContentView(binding.root)
        // Pausing here keeps the overlay service from drawing over the admin screen.
        OverlayPlaybackService.pause(this)
        // Stays hidden until the PIN dialog succeeds, so no settings are visible behind it.
        binding.root.visibility = View.INVISIBLE
        onBackPressedDispatcher.addCallback(this, object : androidx.activity.OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                startActivity(Intent(this@AdminSettingsActivity, PlayerActivity::class.java))
                finish()
            }
        })
        enterImmersiveMode(this)

        // The stored base URL is shown read-only; the input cannot be focused or edited.
        binding.baseUrlInput.setText(app.settings.baseUrl)
        binding.baseUrlInput.isEnabled = false
        binding.baseUrlInput.isFocusable = false
        // Opening the PIN dialog is the gate: cancelling it finishes the activity.
        requireAdminPin()

        binding.saveButton.setOnClickListener {
            val newPin = binding.pinInput.text.toString().trim()
            // An empty field means keep the current PIN; one to three characters are rejected. For
            // example, "123" shows the warning, while "" skips the PIN change.
            if (newPin.isNotEmpty() && newPin.length < 4) {
                toast("O PIN deve ter pelo menos 4 dígitos.")
                return@setOnClickListener
            }
            // The setter may throw. On failure the message is shown and the listener returns
            // before `setPin`, so the PIN stays unchanged. The value written is always
            // `OFFICIAL_BASE_URL`, never text from the disabled input.
            runCatching { app.settings.baseUrl = PeltemexUrlNormalizer.OFFICIAL_BASE_URL }
                .onFailure {
                    toast(it.message ?: "URL do servidor inválida.")
                    return@setOnClickListener
                }
            if (newPin.isNotEmpty()) app.settings.setPin(newPin)
            toast("Configurações salvas.")
            refreshStatus()
        }

        binding.syncNowButton.setOnClickListener {
            // Runs in `lifecycleScope`, so the work is cancelled if the activity is destroyed.
            lifecycleScope.launch { syncNow(this@AdminSettingsActivity) }
        }
        binding.clearCacheButton.setOnClickListener {
            lifecycleScope.launch { clearCache(this@AdminSettingsActivity) }
        }
        binding.unpairButton.setOnClickListener {
            // Overlay playback is disabled before the session is cleared. The pairing screen then
            // replaces this one.
            confirmCritical("Desvincular este dispositivo?") {
                OverlayPlaybackService.disable(this)
                app.sessionStore.clear()
                startActivity(Intent(this, PairingActivity::class.java))
                finish()
            }
        }
        binding.kioskButton.setOnClickListener {
            confirmCritical("Ativar Kiosk dedicado quando Device Owner estiver disponível?") {
                // Lock task starts only when dedicated kiosk mode could be enabled. Status is
                // refreshed in both outcomes.
                if (kiosk.enableDedicatedKiosk()) {
                    kiosk.startLockTaskIfAllowed(this)
                    toast("Modo dedicado ativado.")
                } else {
                    toast("O modo dedicado exige configuração Device Owner. A opção Tela inicial pode ser usada sem esse requisito.")
                }
                refreshStatus()
            }
        }
        binding.launcherButton.setOnClickListener {
            confirmCritical(getString(R.string.launcher_request_title)) {
                // If this app is already home, no intent is launched; otherwise the home selection
                // intent goes through `homeRoleRequest` for its result check.
                if (kiosk.isPeltemexHome()) {
                    toast("PELTEMEX Play já é o aplicativo de tela inicial.")
                    refreshStatus()
                } else {
                    val intent = kiosk.homeSelectionIntent()
                    // A null intent means the device offers no home-selection screen.
                    if (intent != null) homeRoleRequest.launch(intent)
                    else toast(getString(R.string.launcher_unavailable))
                }
            }
        }
        binding.overlayModeButton.setOnClickListener {
            // Acts as a toggle: disabling needs PIN confirmation, while enabling goes through the
            // explanation dialog.
            if (app.settings.overlayPlaybackEnabled) {
                confirmCritical(getString(R.string.overlay_disable_confirm)) {
                    OverlayPlaybackService.disable(this)
                    toast(getString(R.string.overlay_disabled_message))
                    refreshStatus()
                }
            } else {
                requestOverlayModeActivation()
            }
        }
        binding.overlayPermissionButton.setOnClickListener {
            // Opens permission settings only; overlay mode is not switched on when the user
            // returns.
            openOverlayPermissionSettings(enableAfterGrant = false)
        }
        binding.overlayAccessibilityButton.setOnClickListener {
            accessibilitySettingsRequest.launch(Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS))
        }
        binding.overlayPauseButton.setOnClickListener {
            // The status text is stored in settings as well, so the next `refreshStatus` shows the
            // paused state.
            OverlayPlaybackService.pause(this)
            app.settings.overlayPlaybackStatus = getString(R.string.overlay_paused_message)
            toast(getString(R.string.overlay_paused_message))
            refreshStatus()
        }
        // Shows the last persisted update result before any new check runs.
        binding.updateStatusText.text = app.settings.lastUpdateStatus
        binding.updateButton.setOnClickListener { checkForUpdate() }
    }

    override fun onResume() {
        super.onResume()
        // Re-pausing on each resume covers a return from settings screens during which the service
        // could have resumed.
        OverlayPlaybackService.pause(this)
        enterImmersiveMode(this)
        // Lock task is started again only when the app is Device Owner.
        if (kiosk.isDeviceOwner()) kiosk.startLockTaskIfAllowed(this)
        // Refreshes only after the PIN has been accepted, which is the point where the root
        // becomes visible.
        if (::binding.isInitialized && binding.root.visibility == View.VISIBLE) refreshStatus()
    }

    /**
     * A null stored hash switches the dialog into PIN-creation mode. The dialog cannot be
     * cancelled by back or outside touch. The positive button is given a null handler in the
     * builder and a real listener in `setOnShowListener`, so invalid input leaves the dialog open
     * instead of dismissing it.
     */
    private fun requireAdminPin() {
        val creatingPin = app.settings.adminPinHash == null
        val input = EditText(this).apply {
            inputType = android.text.InputType.TYPE_CLASS_NUMBER or
                android.text.InputType.TYPE_NUMBER_VARIATION_PASSWORD
            hint = if (creatingPin) "Crie um PIN com 4 ou mais dígitos" else "Informe o PIN"
        }
        val dialog = AlertDialog.Builder(this)
            .setTitle(if (creatingPin) "Criar PIN administrativo" else "PIN administrativo")
            .setView(input)
            .setCancelable(false)
            .setPositiveButton(if (creatingPin) "Criar PIN" else "Entrar", null)
            .setNegativeButton("Cancelar") { _, _ -> finish() }
            .create()
        dialog.setOnShowListener {
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
                val value = input.text.toString()
                when {
                    // With a PIN of four or more characters it is stored; shorter input while
                    // creating, or a failed verification, shows a toast and returns early. For
                    // example, "12" during creation keeps the dialog open. Only a branch that does
                    // not return reaches the unlock below.
                    creatingPin && value.length >= 4 -> {
                        app.settings.setPin(value)
                    }
                    creatingPin -> {
                        toast("O PIN deve ter pelo menos 4 dígitos.")
                        return@setOnClickListener
                    }
                    !app.settings.verifyPin(value) -> {
                        toast("PIN inválido.")
                        return@setOnClickListener
                    }
                }
                // Unlocking reveals the layout first, so `refreshStatus` fills visible panels.
                binding.root.visibility = View.VISIBLE
                refreshStatus()
                dialog.dismiss()
            }
        }
        dialog.show()
    }

    /**
     * Refuses to run anything while no PIN exists. The builder's own positive handler dismisses
     * the dialog even when the PIN is wrong, so the user must tap the button again to retry.
     */
    private fun confirmCritical(message: String, action: () -> Unit) {
        if (app.settings.adminPinHash == null) {
            toast("Defina um PIN administrativo antes desta ação.")
            return
        }
        val input = EditText(this).apply {
            inputType = android.text.InputType.TYPE_CLASS_NUMBER or
                android.text.InputType.TYPE_NUMBER_VARIATION_PASSWORD
        }
        AlertDialog.Builder(this)
            .setTitle(message)
            .setView(input)
            .setPositiveButton("Confirmar") { _, _ ->
                if (app.settings.verifyPin(input.text.toString())) action() else toast("PIN inválido.")
            }
            .setNegativeButton("Cancelar", null)
            .show()
    }

    /**
     * Only `countMediaItems` runs on the IO dispatcher; the remaining reads and all view updates
     * run on the main thread inside the launched coroutine.
     */
    internal fun refreshStatus() {
        lifecycleScope.launch {
            val activeItems = withContext(Dispatchers.IO) { countMediaItems(this@AdminSettingsActivity) }
            // Sums the sizes of all regular files under the media folder, recursively. If the
            // folder is absent, no entry passes `isFile` and the total is 0.
            val cacheBytes = File(filesDir, "peltemex-media").walkTopDown()
                .filter { it.isFile }
                .sumOf { it.length() }
            val lastExchange = app.api.lastExchange()
            // A null last exchange makes the range check false, so it counts as no recent
            // response; only 2xx codes count as online.
            val serverReachable = if (lastExchange?.statusCode in 200..299) "online" else "sem resposta recente"
            val networkStatus = if (isNetworkAvailable(this@AdminSettingsActivity)) "online" else "offline"
            val session = app.sessionStore.current()
            val freeBytes = filesDir.usableSpace
            val launcherRole = kiosk.isPeltemexHome()
            // The launcher is usable if this app is already home or if a selection intent can be
            // built.
            val launcherReady = launcherRole || kiosk.homeSelectionIntent() != null
            val appLabel = applicationInfo.loadLabel(packageManager).toString()
            binding.statusText.text = buildString {
                appendLine(kiosk.statusText())
                appendLine("Tela: ${session?.screenName?.takeIf(String::isNotBlank) ?: "-"}")
                appendLine("Screen ID: ${session?.screenId ?: "-"}")
                appendLine("Sessão válida: ${if (session != null) "SIM" else "NÃO"}")
                appendLine("storage_mode = ${session?.storageMode?.name ?: "NONE"}")
                appendLine("Internet: $networkStatus")
                appendLine("Servidor: $serverReachable (${app.settings.baseUrl})")
                appendLine("Versão playlist: ${app.settings.playlistVersion}")
                appendLine("Mídias ativas: $activeItems")
                appendLine("Última sincronização: ${formatMoment(app.settings.lastSuccessfulSyncAtEpochMs)}")
                appendLine("Último heartbeat: ${formatMoment(app.settings.lastHeartbeatAtEpochMs)}")
                appendLine("Último sinal de boot: ${formatMoment(app.settings.lastBootSignalAtEpochMs)} (${app.settings.lastBootAction.substringAfterLast('.').ifBlank { "-" }})")
                appendLine("Última recuperação após boot: ${formatMoment(app.settings.lastBootRecoveryAtEpochMs)}")
                // Integer division truncates: 1,536,000 bytes gives 1500 KB. Free space is divided
                // by 1,048,576 to get whole MB.
                appendLine("Armazenamento PELTEMEX: ${cacheBytes / 1024} KB")
                appendLine("Espaço disponível: ${freeBytes / (1024 * 1024)} MB")
                appendLine("Manter tela ativa: SIM")
                appendLine("Inicialização: ${kiosk.mode().label}")
                appendLine("Atualizações: ${app.settings.lastUpdateStatus} (${formatMoment(app.settings.lastUpdateCheckAtEpochMs)})")
                appendLine("Diagnóstico de inicialização: ${app.startupDiagnostics.diagnosis().description}")
                appendLine("Eventos recentes:")
                // Up to eight recent startup events are listed. The detail is appended after a
                // colon only when it is not blank.
                app.startupDiagnostics.recent(8).forEach { event ->
                    appendLine("${formatMoment(event.atEpochMs)} ${event.type.name}${event.detail.takeIf(String::isNotBlank)?.let { ": $it" }.orEmpty()}")
                }
                appendLine("Resolução: ${resolutionText(this@AdminSettingsActivity)}")
                appendLine("App: ${BuildConfig.VERSION_NAME} (${BuildConfig.VERSION_CODE})")
                appendLine(deviceSummary())
            }
            // The dedicated kiosk button is offered only when the device-owner check passes.
            binding.kioskButton.visibility = if (kiosk.isDeviceOwner()) View.VISIBLE else View.GONE
            binding.launcherStatusText.text = buildString {
                appendLine(
                    when {
                        launcherRole -> getString(R.string.launcher_active)
                        launcherReady -> getString(R.string.launcher_available)
                        else -> getString(R.string.launcher_unavailable)
                    }
                )
                appendLine("Selecione exatamente: $appLabel")
                appendLine("Pacote: $packageName")
                append(kiosk.autostartGuidance())
            }
            // Enabled only when this app is not yet home and the system can show a selection
            // screen.
            binding.launcherButton.isEnabled = !launcherRole && launcherReady
            binding.launcherButton.text = getString(R.string.launcher_button_select, appLabel)

            val overlayAllowed = OverlayPermissionHelper.canDrawOverlays(this@AdminSettingsActivity)
            val accessibilityEnabled = OverlayPermissionHelper.isAccessibilityEnabled(
                this@AdminSettingsActivity,
                PeltemexOverlayAccessibilityService::class.java
            )
            binding.overlayStatusText.text = buildString {
                appendLine("Modo: ${if (app.settings.overlayPlaybackEnabled) "ATIVADO" else "DESATIVADO"}")
                appendLine("Exibir sobre outros apps: ${if (overlayAllowed) "PERMITIDO" else "NÃO PERMITIDO"}")
                appendLine("Acessibilidade opcional: ${if (accessibilityEnabled) "ATIVA" else "INATIVA"}")
                appendLine("Serviço de reprodução: ${if (OverlayPlaybackService.running) "EM EXECUÇÃO" else "PARADO"}")
                append("Estado: ${app.settings.overlayPlaybackStatus}")
                // On Android 13 and later, help text is added while the accessibility service is
                // inactive.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && !accessibilityEnabled) {
                    append("\n").append(getString(R.string.overlay_restricted_settings_help))
                }
            }
            binding.overlayModeButton.text = getString(
                if (app.settings.overlayPlaybackEnabled) R.string.overlay_disable_button
                else R.string.overlay_enable_button
            )
            // The permission button becomes useless once the grant exists, so it is disabled.
            binding.overlayPermissionButton.isEnabled = !overlayAllowed
            binding.overlayPauseButton.isEnabled = app.settings.overlayPlaybackEnabled
        }
    }

    /**
     * Explains the mode first. On confirmation it enables directly if the overlay permission is
     * already granted, and otherwise opens the permission screen with enable-after-grant set.
     */
    private fun requestOverlayModeActivation() {
        AlertDialog.Builder(this)
            .setTitle(getString(R.string.overlay_enable_title))
            .setMessage(getString(R.string.overlay_enable_explanation))
            .setPositiveButton(getString(R.string.overlay_continue_button)) { _, _ ->
                if (OverlayPermissionHelper.canDrawOverlays(this)) enableOverlayMode()
                else openOverlayPermissionSettings(enableAfterGrant = true)
            }
            .setNegativeButton("Cancelar", null)
            .show()
    }

    /**
     * The flag is set before launching so the result callback can read it. If the launch throws,
     * for example when no settings activity handles the intent, the flag is reset and a message is
     * shown.
     */
    private fun openOverlayPermissionSettings(enableAfterGrant: Boolean) {
        enableOverlayAfterPermission = enableAfterGrant
        val intent = Intent(
            Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
            android.net.Uri.parse("package:$packageName")
        )
        runCatching { overlayPermissionRequest.launch(intent) }.onFailure {
            enableOverlayAfterPermission = false
            toast(getString(R.string.overlay_permission_unavailable))
        }
    }

    /**
     * Re-checks the permission because callers may arrive here after it was revoked. In that case
     * it loops back to the permission screen with the flag set.
     */
    private fun enableOverlayMode() {
        if (!OverlayPermissionHelper.canDrawOverlays(this)) {
            openOverlayPermissionSettings(enableAfterGrant = true)
            return
        }
        app.settings.overlayPlaybackEnabled = true
        app.settings.overlayPlaybackStatus = getString(R.string.overlay_ready_message)
        // Asked after the mode is saved; a denial does not undo the enablement.
        requestNotificationPermissionIfNeeded()
        toast(getString(R.string.overlay_enabled_message))
        refreshStatus()
    }

    /**
     * Before Android 13 no runtime notification permission exists, so nothing is requested.
     */
    private fun requestNotificationPermissionIfNeeded() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(this, android.Manifest.permission.POST_NOTIFICATIONS) !=
            PackageManager.PERMISSION_GRANTED
        ) {
            notificationPermissionRequest.launch(android.Manifest.permission.POST_NOTIFICATIONS)
        }
    }

    /**
     * The button stays disabled until the coroutine finishes, which blocks overlapping checks. The
     * check time is recorded on both success and failure.
     */
    private fun checkForUpdate() {
        binding.updateButton.isEnabled = false
        binding.updateStatusText.text = getString(R.string.update_checking)
        binding.updateProgress.visibility = View.GONE
        lifecycleScope.launch {
            runCatching { withContext(Dispatchers.IO) { fetchUpdateManifest(this@AdminSettingsActivity) } }
                .onSuccess { manifest ->
                    app.settings.lastUpdateCheckAtEpochMs = System.currentTimeMillis()
                    // The installed version code is read as a long and converted to Int before
                    // being compared with the manifest by `UpdatePolicy`.
                    if (UpdatePolicy.isUpdateAvailable(PackageInfoCompat.getLongVersionCode(packageManager.getPackageInfo(packageName, 0)).toInt(), manifest)) {
                        val status = getString(R.string.update_available, manifest.versionName)
                        app.settings.lastUpdateStatus = status
                        binding.updateStatusText.text = status
                        // Offers the download only when a newer version is reported; nothing
                        // downloads without confirmation.
                        confirmDownload(manifest)
                    } else {
                        val status = getString(R.string.update_latest)
                        app.settings.lastUpdateStatus = status
                        binding.updateStatusText.text = status
                    }
                }
                .onFailure {
                    app.settings.lastUpdateCheckAtEpochMs = System.currentTimeMillis()
                    val status = getString(R.string.update_failed)
                    app.settings.lastUpdateStatus = status
                    binding.updateStatusText.text = status
                }
            binding.updateButton.isEnabled = true
        }
    }

    private fun confirmDownload(manifest: UpdateManifest) {
        AlertDialog.Builder(this)
            .setTitle(getString(R.string.update_available, manifest.versionName))
            .setMessage(getString(R.string.update_download_confirm))
            .setPositiveButton("Baixar") { _, _ -> downloadUpdate(manifest) }
            .setNegativeButton("Agora não", null)
            .show()
    }

    /**
     * The progress bar is shown at 0 and hidden when the coroutine ends; this code never advances
     * it. The update returned by `verifyUpdate` is kept in `verifiedUpdate` so the unknown-sources
     * callback can resume installation.
     */
    private fun downloadUpdate(manifest: UpdateManifest) {
        binding.updateButton.isEnabled = false
        binding.updateProgress.visibility = View.VISIBLE
        binding.updateProgress.progress = 0
        lifecycleScope.launch {
            runCatching { withContext(Dispatchers.IO) { verifyUpdate(this@AdminSettingsActivity, manifest) } }
                .onSuccess { update ->
                    verifiedUpdate = update
                    app.settings.lastUpdateStatus = getString(R.string.update_ready)
                    binding.updateStatusText.text = app.settings.lastUpdateStatus
                    AlertDialog.Builder(this@AdminSettingsActivity)
                        .setTitle(getString(R.string.update_ready))
                        .setMessage(getString(R.string.update_install_confirm))
                        .setPositiveButton("Instalar") { _, _ -> requestInstallation(update) }
                        .setNegativeButton("Depois", null)
                        .show()
                }
                .onFailure {
                    val status = getString(R.string.update_failed)
                    app.settings.lastUpdateStatus = status
                    binding.updateStatusText.text = status
                }
            binding.updateProgress.visibility = View.GONE
            binding.updateButton.isEnabled = true
        }
    }

    /**
     * The site update manager decides between two actions. `PermissionRequired` launches its
     * intent through `unknownSourcesRequest`, whose callback calls back into this method with the
     * stored update. `Install` starts the installer directly, and a launch failure only shows a
     * toast.
     */
    private fun requestInstallation(update: VerifiedUpdate) {
        when (val action = app.siteUpdateManager.installationAction(update)) {
            is InstallationAction.PermissionRequired -> {
                binding.updateStatusText.text = getString(R.string.update_unknown_sources)
                unknownSourcesRequest.launch(action.intent)
            }
            is InstallationAction.Install -> {
                runCatching { startActivity(action.intent) }.onFailure {
                    toast("O instalador do Android não está disponível neste dispositivo.")
                }
            }
        }
    }

    /**
     * Zero or negative timestamps mean never recorded and print "-". Otherwise the time is
     * formatted as day/month/year with 24-hour time, so a value at 14:05:09 on 3 March 2024 prints
     * "03/03/2024 14:05:09".
     */
    private fun formatMoment(epochMs: Long): String =
        if (epochMs <= 0L) "-" else DateFormat.format("dd/MM/yyyy HH:mm:ss", epochMs).toString()

    /**
     * Internal so that the screen's extension helpers, such as the sync and cache actions, can
     * report messages.
     */
    internal fun toast(value: String) = Toast.makeText(this, value, Toast.LENGTH_SHORT).show()
}
