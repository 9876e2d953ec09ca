package br.com.peltemex.play.pairing

import android.app.AlertDialog
import android.content.Intent
import android.os.Bundle
import android.text.format.Formatter
import android.view.View
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import br.com.peltemex.play.PeltemexApplication
import br.com.peltemex.play.R
import br.com.peltemex.play.databinding.ActivityPairingBinding
import br.com.peltemex.play.kiosk.KioskManager
import br.com.peltemex.play.player.PlayerActivity
import br.com.peltemex.play.storage.DeviceSession
import br.com.peltemex.play.sync.SyncProgress
import br.com.peltemex.play.sync.SyncResult
import br.com.peltemex.play.sync.SyncStage
import br.com.peltemex.play.util.DeviceState
import br.com.peltemex.play.util.DeviceStateLog
import br.com.peltemex.play.util.enterImmersiveMode
import br.com.peltemex.play.util.isNetworkAvailable
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class PairingActivity : AppCompatActivity() {
    internal lateinit var binding: ActivityPairingBinding
    internal val app by lazy { application as PeltemexApplication }
    internal val manager by lazy { PairingManager(app.api, app.settings, app.sessionStore) }
    private val kiosk by lazy { KioskManager(this) }
    private var pairingJob: Job? = null

    private val homeRoleRequest = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) {
        toast(getString(if (kiosk.isPeltemexHome()) R.string.launcher_first_success else R.string.launcher_first_not_selected))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // An already paired device has nothing to do here; the player takes over.
        if (app.sessionStore.current() != null) {
            openPlayer()
            return
        }

        binding = ActivityPairingBinding.inflate(layoutInflater)
        setContentView(binding.root)
        onBackPressedDispatcher.addCallback(this, PairingOnBackPressedCallback())
        enterImmersiveMode(this)
        binding.retryButton.setOnClickListener { startPairing() }
        DeviceStateLog.transition(DeviceState.PAIRING)
        startPairing()
        offerHomeLauncherOnce()
    }

    override fun onResume() {
        super.onResume()
        enterImmersiveMode(this)
    }

    /**
     * Asks for a code and waits for its approval; an expired code is replaced by a new one without
     * asking, every other ending stops here.
     */
    private fun startPairing() {
        pairingJob?.cancel()
        binding.statusText.text = getString(R.string.pairing_connecting)
        binding.helpText.text = getString(R.string.pairing_help)
        pairingJob = lifecycleScope.launch {
            while (isActive) {
                showRequesting()
                val pairing = withContext(Dispatchers.IO) { PairingCodeIssuer(this@PairingActivity).issue() }
                    .getOrElse { error ->
                        showCodeFailure(error)
                        return@launch
                    }
                showCode(pairing.code)
                val outcome = withContext(Dispatchers.IO) { PairingOutcomeWaiter(this@PairingActivity, pairing).await() }
                when (outcome) {
                    is PairingOutcome.Approved -> {
                        completePairing(outcome.session)
                        return@launch
                    }
                    PairingOutcome.Expired -> {
                        binding.statusText.text = getString(R.string.pairing_code_expired)
                        binding.helpText.text = getString(R.string.pairing_code_renewing)
                    }
                    is PairingOutcome.InvalidResponse -> {
                        showFailure(R.string.pairing_invalid_response, R.string.pairing_invalid_help)
                        return@launch
                    }
                    is PairingOutcome.StorageFailure -> {
                        DeviceStateLog.error("PAIRING STORAGE = FAIL", outcome.error)
                        showFailure(R.string.pairing_storage_failed, R.string.pairing_storage_help)
                        return@launch
                    }
                }
            }
        }
    }

    private fun showRequesting() {
        binding.codeText.text = getString(R.string.code_placeholder)
        binding.networkStatusText.text = getString(
            if (isNetworkAvailable(this)) R.string.network_online else R.string.network_offline
        )
        binding.serverStatusText.text = getString(R.string.server_checking)
        binding.deviceStatusText.text = getString(R.string.device_waiting)
        binding.diagnosticText.visibility = View.GONE
        binding.retryButton.visibility = View.GONE
    }

    private fun showCode(code: String) {
        binding.codeText.text = code
        binding.statusText.text = getString(R.string.pairing_waiting)
        binding.helpText.text = getString(R.string.pairing_help)
        binding.serverStatusText.text = getString(R.string.server_online)
    }

    private fun showCodeFailure(error: Throwable) {
        DeviceStateLog.error("PAIRING CODE = FAIL", error)
        binding.codeText.text = getString(R.string.code_error)
        binding.statusText.text = getString(R.string.pairing_code_failed)
        binding.serverStatusText.text = getString(R.string.server_unavailable)
        // The last request as the client recorded it: method, URL, status and error type; the
        // token never appears in it.
        val exchange = app.api.lastExchange()
        binding.diagnosticText.text = if (exchange == null) {
            error.javaClass.simpleName
        } else {
            "${exchange.method} ${exchange.url} · HTTP ${exchange.statusCode ?: "-"} · ${exchange.errorType ?: "-"}"
        }
        binding.diagnosticText.visibility = View.VISIBLE
        binding.retryButton.visibility = View.VISIBLE
    }

    private fun showFailure(message: Int, help: Int) {
        binding.statusText.text = getString(message)
        binding.helpText.text = getString(help)
        binding.retryButton.visibility = View.VISIBLE
    }

    /**
     * The session is stored by now; the first sync runs here with its progress, then the player
     * opens whatever the sync's outcome, since it retries by itself.
     */
    private suspend fun completePairing(session: DeviceSession) {
        binding.deviceStatusText.text = getString(R.string.device_connected)
        binding.pairingContent.visibility = View.GONE
        binding.loadingContent.visibility = View.VISIBLE
        binding.loadingTitleText.text = getString(R.string.pairing_success_title)
        binding.loadingStatusText.text = getString(R.string.pairing_success_next)
        binding.loadingDetailText.text = session.screenName
        val result = withContext(Dispatchers.IO) {
            app.playlistSync.syncOnce { progress -> runOnUiThread { renderSyncProgress(progress) } }
        }
        val ready = withContext(Dispatchers.IO) { PairingCachedItems(this@PairingActivity).load() }.size
        binding.loadingIcon.setImageResource(R.drawable.ic_play_ready)
        binding.loadingTitleText.text = getString(R.string.loading_success)
        binding.loadingStatusText.text = session.screenName.ifBlank { getString(R.string.app_name) }
        binding.loadingMediaText.text = if (ready > 0) {
            resources.getQuantityString(R.plurals.loading_ready_media_count, ready, ready)
        } else {
            getString(R.string.loading_no_media)
        }
        binding.loadingProgress.progress = 100
        binding.loadingPercentText.text = getString(R.string.progress_percent, 100)
        binding.loadingDetailText.text = getString(
            if (result is SyncResult.Failed) R.string.loading_interrupted else R.string.loading_success_detail
        )
        delay(1_300)
        openPlayer()
    }

    private fun renderSyncProgress(progress: SyncProgress) {
        binding.loadingIcon.setImageResource(R.drawable.ic_cloud_download)
        binding.loadingTitleText.text = getString(R.string.loading_title)
        binding.loadingProgress.progress = progress.percent
        binding.loadingPercentText.text = getString(R.string.progress_percent, progress.percent)
        binding.loadingMediaProgress.visibility = View.GONE
        binding.loadingMediaBytesText.visibility = View.GONE
        when (progress.stage) {
            SyncStage.CHECKING_PLAYLIST -> {
                binding.loadingStatusText.text = getString(R.string.loading_checking)
                binding.loadingMediaText.text = ""
                binding.loadingDetailText.text = getString(R.string.loading_stage_check)
            }
            SyncStage.DOWNLOADING -> {
                binding.loadingStatusText.text = getString(
                    if (progress.cached) R.string.media_from_cache else R.string.download_in_progress
                )
                binding.loadingMediaText.text = progress.mediaName.orEmpty()
                binding.loadingDetailText.text = getString(
                    R.string.loading_media_position,
                    progress.currentItem,
                    progress.totalItems,
                )
                val totalBytes = progress.totalBytes
                val mediaPercent = progress.mediaPercent
                if (!progress.cached && totalBytes != null && mediaPercent != null) {
                    binding.loadingMediaProgress.visibility = View.VISIBLE
                    binding.loadingMediaProgress.progress = mediaPercent
                    binding.loadingMediaBytesText.visibility = View.VISIBLE
                    binding.loadingMediaBytesText.text = getString(
                        R.string.loading_bytes,
                        Formatter.formatShortFileSize(this, progress.downloadedBytes),
                        Formatter.formatShortFileSize(this, totalBytes),
                    )
                }
            }
            SyncStage.VERIFYING -> {
                binding.loadingStatusText.text = getString(R.string.loading_verifying)
                binding.loadingMediaText.text = progress.mediaName.orEmpty()
                binding.loadingDetailText.text = getString(
                    R.string.loading_ready_position,
                    progress.preparedItems,
                    progress.totalItems,
                )
            }
            SyncStage.ACTIVATING -> {
                binding.loadingStatusText.text = getString(R.string.loading_activating)
                binding.loadingMediaText.text = ""
                binding.loadingDetailText.text = getString(R.string.loading_stage_playlist)
            }
            SyncStage.COMPLETE -> Unit
        }
    }

    /**
     * Asked once per install, and only when the system offers a way to choose the home app.
     */
    private fun offerHomeLauncherOnce() {
        if (app.settings.homeLauncherPromptShown || kiosk.isPeltemexHome()) return
        val intent = kiosk.homeSelectionIntent() ?: return
        app.settings.homeLauncherPromptShown = true
        AlertDialog.Builder(this)
            .setTitle(getString(R.string.launcher_first_title))
            .setMessage(getString(R.string.launcher_first_message))
            .setPositiveButton(getString(R.string.launcher_first_choose)) { _, _ ->
                runCatching { homeRoleRequest.launch(intent) }
                    .onFailure { toast(getString(R.string.launcher_first_unavailable)) }
            }
            .setNegativeButton(getString(R.string.launcher_first_later), null)
            .show()
    }

    private fun openPlayer() {
        startActivity(Intent(this, PlayerActivity::class.java))
        finish()
    }

    private fun toast(value: String) = Toast.makeText(this, value, Toast.LENGTH_SHORT).show()
}
