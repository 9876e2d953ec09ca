/*
 * Runs the full-screen signage player: onCreate checks for a paired session, sets up kiosk
 * lockdown and a PlaybackEngine, and onResume claims playback ownership before starting a session
 * coroutine. The session plays any cached playlist first and then calls syncNow. syncNow refreshes
 * the playlist, shows progress or error screens and, while the session stays valid, lets
 * startLoops run a heartbeat and a sync every 60 seconds. On pause or stop, playback can pass to
 * OverlayPlaybackService, except when leaving for admin or pairing. All state screens share one
 * panel, and its visibility decides whether syncNow draws progress.
 */
package br.com.peltemex.play.player

import android.content.Intent
import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import br.com.peltemex.play.BuildConfig
import br.com.peltemex.play.PeltemexApplication
import br.com.peltemex.play.R
import br.com.peltemex.play.api.HeartbeatPayload
import br.com.peltemex.play.databinding.ActivityPlayerBinding
import br.com.peltemex.play.kiosk.KioskManager
import br.com.peltemex.play.overlay.OverlayPermissionHelper
import br.com.peltemex.play.overlay.OverlayPlaybackService
import br.com.peltemex.play.overlay.PlaybackOwner
import br.com.peltemex.play.overlay.PlaybackOwnership
import br.com.peltemex.play.pairing.PairingActivity
import br.com.peltemex.play.settings.AdminSettingsActivity
import br.com.peltemex.play.storage.PlaybackEventEntity
import br.com.peltemex.play.storage.PlaylistItemEntity
import br.com.peltemex.play.sync.InsufficientStorageException
import br.com.peltemex.play.sync.MediaPreparationException
import br.com.peltemex.play.sync.PlaybackSyncWorker
import br.com.peltemex.play.sync.SyncProgress
import br.com.peltemex.play.sync.SyncResult
import br.com.peltemex.play.sync.SyncStage
import br.com.peltemex.play.util.DeviceState
import br.com.peltemex.play.util.DeviceStateLog
import br.com.peltemex.play.util.StartupEventType
import br.com.peltemex.play.util.enterImmersiveMode
import br.com.peltemex.play.util.isNetworkAvailable
import br.com.peltemex.play.util.resolutionText
import br.com.peltemex.play.util.toIsoUtc
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Plays only while it holds PlaybackOwner.ACTIVITY through PlaybackOwnership, and gives the claim
 * back in stopActivityPlayback.
 */
class PlayerActivity : AppCompatActivity() {
    private lateinit var binding: ActivityPlayerBinding
    internal val app by lazy { application as PeltemexApplication }
    private val kiosk by lazy { KioskManager(this) }
    /**
     * Stays null when onCreate returns early for a missing session, so startActivityPlayback then
     * does nothing and the safe calls skip stop and release.
     */
    private var engine: PlaybackEngine? = null

    /**
     * Keeps repeated onResume calls from starting a second session while one is running; only
     * stopActivityPlayback clears it.
     */
    private var activityPlaybackActive = false
    /**
     * The three jobs are cancelled and set to null together in stopActivityPlayback, so none of
     * them outlives the activity's ownership of playback.
     */
    private var sessionJob: Job? = null
    private var heartbeatJob: Job? = null
    private var syncJob: Job? = null
    /**
     * Set when each media item starts and sent with every heartbeat; stays null until the engine
     * starts its first item.
     */
    private var currentMediaId: Long? = null

    /**
     * Diferencia navegação para manutenção de uma saída para Home: ao abrir o
     * admin ou o pareamento, o overlay não assume a reprodução.
     */
    private var leavingForMaintenance = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // With no stored session, the activity records one blocked startup since boot and hands
        // off to pairing before inflating views, so binding is never set on this path.
        if (app.sessionStore.current() == null) {
            app.startupDiagnostics.recordOnceSinceBoot(StartupEventType.STARTUP_BLOCKED, "PLAYER_WITHOUT_SESSION")
            startActivity(Intent(this, PairingActivity::class.java))
            finish()
            return
        }

        binding = ActivityPlayerBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // The back button is swallowed only when the app is device owner; otherwise the default
        // back handling stays in place.
        if (kiosk.isDeviceOwner()) {
            // Em modo quiosque o botão voltar é ignorado.
            onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
                override fun handleOnBackPressed() = Unit
            })
        }
        enterImmersiveMode(this)
        if (kiosk.isDeviceOwner()) {
            kiosk.enableDedicatedKiosk()
            kiosk.startLockTaskIfAllowed(this)
        }

        // onMediaStarted also saves the media id in settings.overlayCurrentMediaId, which play()
        // reads back to resume at that item. onMediaFinished turns each finished item into a
        // queued playback event.
        engine = PlaybackEngine(
            context = this,
            host = binding.mediaHost,
            onMediaStarted = { item ->
                currentMediaId = item.mediaId
                app.settings.overlayCurrentMediaId = item.mediaId
            },
            onPlaybackStarted = { item ->
                app.startupDiagnostics.recordOnceSinceBoot(
                    StartupEventType.PLAYBACK_STARTED,
                    "media_id=${item.mediaId}",
                )
            },
            onPlaybackFailed = { item, reason ->
                app.startupDiagnostics.record(
                    StartupEventType.PLAYBACK_FAILED,
                    "$reason;media_id=${item.mediaId}",
                )
            },
            onMediaFinished = { item, startedAt, endedAt ->
                queuePlayback(item, startedAt, endedAt)
            },
            onEmpty = {
                showState(getString(R.string.empty_playlist))
            },
        )

        // Acesso de suporte: toque longo (ou centro do D-pad segurado) abre o admin.
        binding.root.setOnLongClickListener {
            // Returning true consumes the long press, so no other long-click handling runs after
            // the admin screen opens.
            openAdmin()
            true
        }
        binding.stateRetryButton.setOnClickListener {
            // A retry runs a fresh sync and starts the loops only if the session is still valid;
            // startLoops cancels any loops already running.
            lifecycleScope.launch { if (syncNow()) startLoops() }
        }
        DeviceStateLog.transition(DeviceState.STARTING)
    }

    override fun onStart() {
        super.onStart()
        // visible is true from onStart until onStop and can be read from other threads because of
        // @Volatile.
        visible = true
    }

    override fun onResume() {
        super.onResume()
        // Resets the flag on each return, so a later pause counts as leaving for Home again unless
        // admin or pairing sets the flag.
        leavingForMaintenance = false
        enterImmersiveMode(this)
        if (kiosk.isDeviceOwner()) kiosk.startLockTaskIfAllowed(this)
        // The overlay is paused before the activity tries to claim ownership for its own playback.
        OverlayPlaybackService.pause(this)
        startActivityPlayback()
    }

    override fun onPause() {
        // When the overlay cannot take over, nothing is stopped here and playback goes on through
        // the pause. A configuration change stops playback without starting the overlay.
        if (overlayCanTakeOver()) {
            stopActivityPlayback()
            if (!leavingForMaintenance && !isChangingConfigurations) {
                runCatching { OverlayPlaybackService.show(this) }
                    .onFailure { DeviceStateLog.error("OVERLAY START = BLOCKED", it) }
            }
        }
        super.onPause()
    }

    override fun onStop() {
        visible = false
        // Tries the overlay handoff again when the service is not running, for example when the
        // start in onPause threw and was only logged.
        if (
            overlayCanTakeOver() &&
            !leavingForMaintenance &&
            !isChangingConfigurations &&
            !OverlayPlaybackService.running
        ) {
            runCatching { OverlayPlaybackService.show(this) }
                .onFailure { DeviceStateLog.error("OVERLAY START = BLOCKED", it) }
        }
        super.onStop()
    }

    override fun onDestroy() {
        // Cancels the jobs and releases ownership before the engine is freed, so no coroutine
        // touches a released engine.
        stopActivityPlayback()
        engine?.release()
        super.onDestroy()
    }

    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        // A long press of the D-pad center opens admin and is consumed, so it does not reach the
        // views as a normal key event.
        if (event.keyCode == KeyEvent.KEYCODE_DPAD_CENTER && event.isLongPress) {
            openAdmin()
            return true
        }
        return super.dispatchKeyEvent(event)
    }

    /**
     * Reads the cache on IO. With items and a network it plays at once. With items but no network
     * it shows the offline notice for one second and then plays. With no items but a first
     * component present, it shows the empty playlist. Otherwise the preparing screen stays up. A
     * cache read failure is logged and recorded. syncNow runs in every case.
     */
    private fun startSession() {
        sessionJob = lifecycleScope.launch {
            showState(getString(R.string.preparing_content))
            val cached = withContext(Dispatchers.IO) { cachedSession() }
            cached.onSuccess { (_, cachedItems) ->
                when {
                    cachedItems.isNotEmpty() && isNetworkAvailable(this@PlayerActivity) -> {
                        recordCacheReady(cachedItems)
                        play(cachedItems)
                    }
                    cachedItems.isNotEmpty() -> {
                        recordCacheReady(cachedItems)
                        showState(
                            getString(R.string.offline_mode_message),
                            getString(R.string.offline_mode_title),
                        )
                        delay(1_000)
                        play(cachedItems)
                    }
                    cached.getOrNull()?.first != null -> showEmptyPlaylist()
                }
            }
            cached.onFailure {
                DeviceStateLog.error("LOCAL PLAYLIST READ = FAIL", it)
                app.startupDiagnostics.recordOnceSinceBoot(
                    StartupEventType.PLAYBACK_FAILED,
                    "CACHE_READ_FAILED:${it.javaClass.simpleName}",
                )
            }
            if (syncNow()) startLoops()
        }
    }

    /**
     * Cancels old loops first so a second call, for example from retry, cannot leave two heartbeat
     * or sync loops running.
     */
    private fun startLoops() {
        heartbeatJob?.cancel()
        syncJob?.cancel()
        // The heartbeat is sent at once and then every 60 seconds.
        heartbeatJob = lifecycleScope.launch {
            while (isActive) {
                sendHeartbeat()
                delay(60_000)
            }
        }
        // The sync loop waits 60 seconds before its first pass because syncNow has just run. After
        // each sync that keeps the session, it enqueues one PlaybackSyncWorker. A false result
        // ends the loop because the activity is leaving for pairing.
        syncJob = lifecycleScope.launch {
            while (isActive) {
                delay(60_000)
                val continueLoop = syncNow()
                if (continueLoop) {
                    runCatching {
                        WorkManager.getInstance(this@PlayerActivity).enqueue(
                            OneTimeWorkRequest.Builder(PlaybackSyncWorker::class.java).build(),
                        )
                    }.onFailure { DeviceStateLog.error("PLAYBACK WORK ENQUEUE = FAIL", it) }
                } else {
                    break
                }
            }
        }
    }

    /**
     * Retorna true somente quando a sessão atual continua válida. Sem autorização
     * ou sem token, a PairingActivity assume.
     */
    internal suspend fun syncNow(): Boolean {
        // Read once before syncing: progress is drawn only if the state panel was already showing.
        // Background syncs during playback, when play() has hidden the panel, leave the video
        // uncovered.
        val foregroundProgress = binding.statePanel.visibility == View.VISIBLE
        DeviceStateLog.transition(DeviceState.NETWORK_CHECK)
        // Offline still returns true so the loops keep retrying. The error panel appears only when
        // the cache is empty, and a failed cache read counts as empty.
        if (!isNetworkAvailable(this)) {
            val hasCachedItems = withContext(Dispatchers.IO) {
                runCatching { app.playlistSync.activeItems().isNotEmpty() }
                    .getOrDefault(false)
            }
            if (!hasCachedItems) {
                DeviceStateLog.transition(DeviceState.ERROR)
                showState(
                    getString(R.string.error_no_internet_message),
                    getString(R.string.error_no_internet_title),
                    retry = true,
                )
            }
            return true
        }
        DeviceStateLog.transition(DeviceState.SERVER_CHECK)
        // Exceptions from syncOnce become SyncResult.Failed, so every outcome reaches the when.
        // Progress callbacks run off the main thread, so they are posted with runOnUiThread.
        when (
            val result = withContext(Dispatchers.IO) {
                runCatching {
                    app.playlistSync.syncOnce { progress ->
                        if (foregroundProgress) {
                            runOnUiThread { renderSyncProgress(progress) }
                        }
                    }
                }.getOrElse { SyncResult.Failed(it) }
            }
        ) {
            is SyncResult.Updated, is SyncResult.NotModified -> {
                DeviceStateLog.transition(DeviceState.MEDIA_VERIFY)
                val items = withContext(Dispatchers.IO) { app.playlistSync.activeItems() }
                DeviceStateLog.detail("PLAYLIST ITEMS = ${items.size}")
                if (items.isEmpty()) {
                    showEmptyPlaylist()
                } else {
                    recordCacheReady(items)
                    if (foregroundProgress) {
                        renderLoadingComplete(items.size)
                        delay(1_300)
                    }
                    play(items)
                }
                return true
            }
            // Setting leavingForMaintenance keeps onPause and onStop from starting the overlay
            // while pairing opens. Returning false stops the callers from starting or continuing
            // the loops.
            SyncResult.Unauthorized, SyncResult.NoToken -> {
                leavingForMaintenance = true
                startActivity(Intent(this, PairingActivity::class.java))
                finish()
                return false
            }
            is SyncResult.Failed -> {
                DeviceStateLog.transition(DeviceState.ERROR)
                DeviceStateLog.error("PLAYLIST RETRY SCHEDULED", result.error)
                val cachedRead = withContext(Dispatchers.IO) {
                    cachedActiveState()
                }
                val cached = cachedRead?.second
                if (cached.isNullOrEmpty()) {
                    app.startupDiagnostics.recordOnceSinceBoot(
                        StartupEventType.PLAYBACK_FAILED,
                        "SYNC_FAILED_NO_CACHE:${result.error.javaClass.simpleName}",
                    )
                    if (cachedRead?.first != null) showEmptyPlaylist() else showSyncFailure(result.error)
                }
            }
        }
        return true
    }

    /**
     * Hides the panel before handing items to the engine. A saved media id of 0 or less becomes
     * null, so the engine gets no resume point.
     */
    private fun play(items: List<PlaylistItemEntity>) {
        binding.statePanel.visibility = View.GONE
        DeviceStateLog.transition(DeviceState.READY)
        // For example, a saved id of 42 resumes at media 42, and a saved 0 passes null.
        val resumeMediaId = app.settings.overlayCurrentMediaId.takeIf { it > 0L }
        engine?.replacePlaylist(items, resumeMediaId)
        DeviceStateLog.transition(DeviceState.PLAYBACK)
    }

    private fun recordCacheReady(items: List<PlaylistItemEntity>) {
        app.startupDiagnostics.recordOnceSinceBoot(
            StartupEventType.CACHE_READY,
            "items=${items.size}",
        )
    }

    /**
     * Stops the engine so no earlier item keeps playing behind the empty-playlist screen.
     */
    private fun showEmptyPlaylist() {
        app.startupDiagnostics.recordOnceSinceBoot(
            StartupEventType.STARTUP_BLOCKED,
            "PLAYLIST_EMPTY",
        )
        engine?.stop()
        showState(
            getString(R.string.empty_playlist_detail),
            getString(R.string.empty_playlist),
        )
    }

    private fun sendHeartbeat() {
        // Without a token the heartbeat is skipped silently and the loop simply tries again after
        // the next delay.
        val token = app.sessionStore.current()?.token ?: return
        // Runs in its own lifecycleScope coroutine rather than as a child of heartbeatJob, so
        // cancelling the loop does not cancel a request already in flight. Failures are swallowed,
        // and the last heartbeat time is saved only when the call returns without throwing.
        lifecycleScope.launch(Dispatchers.IO) {
            runCatching {
                app.api.heartbeat(
                    app.settings.baseUrl,
                    token,
                    HeartbeatPayload(BuildConfig.VERSION_NAME, resolutionText(this@PlayerActivity), currentMediaId),
                )
                app.settings.lastHeartbeatAtEpochMs = System.currentTimeMillis()
            }
        }
    }

    /**
     * Duration uses integer seconds. For example, start 1000 and end 31500 give 30500 / 1000 = 30.
     * A negative span is clamped to 0. The event is queued and then flushed, and a failure in
     * either step is only logged.
     */
    private fun queuePlayback(item: PlaylistItemEntity, startedAt: Long, endedAt: Long) {
        lifecycleScope.launch(Dispatchers.IO) {
            runCatching {
                app.playbackSync.queue(
                    PlaybackEventEntity(
                        eventUuid = UUID.randomUUID().toString(),
                        mediaId = item.mediaId,
                        startedAt = startedAt.toIsoUtc(),
                        finishedAt = endedAt.toIsoUtc(),
                        durationSeconds = ((endedAt - startedAt) / 1000).coerceAtLeast(0).toInt(),
                        status = "pending",
                        createdAtEpochMs = System.currentTimeMillis(),
                    ),
                )
                app.playbackSync.flushPending()
            }.onFailure { DeviceStateLog.error("PLAYBACK EVENT QUEUE = FAIL", it) }
        }
    }

    /**
     * Hides every progress widget and the media label so no earlier progress screen shows through.
     * The detail line reflects network status at the moment of the call. Retry appears only when
     * asked for.
     */
    private fun showState(message: String, title: String = getString(R.string.app_name), retry: Boolean = false) {
        binding.statePanel.visibility = View.VISIBLE
        binding.stateIcon.setImageResource(R.drawable.ic_tv_signal)
        binding.stateTitleText.text = title
        binding.stateText.text = message
        binding.stateMediaText.visibility = View.GONE
        hideMediaProgress()
        binding.stateGlobalLabel.visibility = View.GONE
        binding.stateProgress.visibility = View.GONE
        binding.statePercentText.visibility = View.GONE
        binding.stateRetryButton.visibility = if (retry) View.VISIBLE else View.GONE
        binding.stateDetailText.text = if (isNetworkAvailable(this)) {
            getString(R.string.network_connected)
        } else {
            getString(R.string.network_check)
        }
    }

    /**
     * Shows the shared progress widgets, then fills the text by stage. Only DOWNLOADING shows
     * per-media progress, and COMPLETE uses the same screen that syncNow shows before play.
     */
    private fun renderSyncProgress(progress: SyncProgress) {
        binding.statePanel.visibility = View.VISIBLE
        binding.stateIcon.setImageResource(R.drawable.ic_cloud_download)
        binding.stateTitleText.text = getString(R.string.loading_title)
        binding.stateMediaText.visibility = View.VISIBLE
        binding.stateGlobalLabel.visibility = View.VISIBLE
        binding.stateProgress.visibility = View.VISIBLE
        binding.statePercentText.visibility = View.VISIBLE
        binding.stateRetryButton.visibility = View.GONE
        binding.stateProgress.progress = progress.percent
        binding.statePercentText.text = getString(R.string.progress_percent, progress.percent)
        when (progress.stage) {
            SyncStage.CHECKING_PLAYLIST -> {
                binding.stateText.text = getString(R.string.loading_checking)
                binding.stateMediaText.text = ""
                binding.stateDetailText.text = getString(R.string.loading_stage_check)
                hideMediaProgress()
            }
            SyncStage.DOWNLOADING -> {
                binding.stateText.text = if (progress.cached) {
                    getString(R.string.media_from_cache)
                } else {
                    getString(R.string.download_in_progress)
                }
                binding.stateMediaText.text = progress.mediaName.orEmpty()
                binding.stateDetailText.text = getString(
                    R.string.loading_media_position,
                    progress.currentItem,
                    progress.totalItems,
                )
                renderMediaProgress(progress)
            }
            SyncStage.VERIFYING -> {
                binding.stateText.text = getString(R.string.loading_verifying)
                binding.stateMediaText.text = progress.mediaName.orEmpty()
                binding.stateDetailText.text = getString(
                    R.string.loading_ready_position,
                    progress.preparedItems,
                    progress.totalItems,
                )
                hideMediaProgress()
            }
            SyncStage.ACTIVATING -> {
                binding.stateText.text = getString(R.string.loading_activating)
                binding.stateMediaText.text = ""
                binding.stateDetailText.text = getString(R.string.loading_stage_playlist)
                hideMediaProgress()
            }
            SyncStage.COMPLETE -> renderLoadingComplete(progress.totalItems)
        }
    }

    /**
     * Falls back to app_name when the session or its screen name is missing or blank. A count of 0
     * shows loading_no_media instead of the plural text. The bar is fixed at 100.
     */
    private fun renderLoadingComplete(mediaCount: Int) {
        binding.statePanel.visibility = View.VISIBLE
        binding.stateIcon.setImageResource(R.drawable.ic_play_ready)
        binding.stateTitleText.text = getString(R.string.loading_success)
        binding.stateText.text = app.sessionStore.current()?.screenName
            ?.takeIf { it.isNotBlank() }
            ?: getString(R.string.app_name)
        binding.stateMediaText.visibility = View.VISIBLE
        binding.stateMediaText.text = if (mediaCount > 0) {
            resources.getQuantityString(
                R.plurals.loading_ready_media_count,
                mediaCount,
                mediaCount,
            )
        } else {
            getString(R.string.loading_no_media)
        }
        hideMediaProgress()
        binding.stateGlobalLabel.visibility = View.VISIBLE
        binding.stateProgress.visibility = View.VISIBLE
        binding.stateProgress.progress = 100
        binding.statePercentText.visibility = View.VISIBLE
        binding.statePercentText.text = getString(R.string.progress_percent, 100)
        binding.stateDetailText.text = getString(R.string.loading_success_detail)
        binding.stateRetryButton.visibility = View.GONE
    }

    /**
     * A cached item hides the media bar. A known total and percent give a determinate bar with
     * byte text. If either is missing, the bar spins indeterminate and the byte text is hidden.
     */
    private fun renderMediaProgress(progress: SyncProgress) {
        if (progress.cached) {
            hideMediaProgress()
            return
        }
        binding.stateMediaProgress.visibility = View.VISIBLE
        val totalBytes = progress.totalBytes
        val mediaPercent = progress.mediaPercent
        if (totalBytes != null && mediaPercent != null) {
            binding.stateMediaProgress.isIndeterminate = false
            binding.stateMediaProgress.progress = mediaPercent
            binding.stateMediaBytesText.visibility = View.VISIBLE
            binding.stateMediaBytesText.text = getString(
                R.string.loading_bytes,
                formatBytes(progress.downloadedBytes),
                formatBytes(totalBytes),
            )
        } else {
            binding.stateMediaProgress.isIndeterminate = true
            binding.stateMediaBytesText.visibility = View.GONE
        }
    }

    /**
     * Clears indeterminate as well as hiding the bar, so a later renderMediaProgress starts from a
     * determinate bar.
     */
    private fun hideMediaProgress() {
        binding.stateMediaProgress.isIndeterminate = false
        binding.stateMediaProgress.visibility = View.GONE
        binding.stateMediaBytesText.visibility = View.GONE
    }

    /**
     * Unwraps MediaPreparationException so a storage shortfall shows the storage screen even when
     * wrapped. Any other wrapped cause shows the media error with the item's name. Any other
     * unwrapped error shows the server error. All three offer retry.
     */
    private fun showSyncFailure(error: Throwable) {
        val prepare = error as? MediaPreparationException
        val cause = prepare?.cause ?: error
        when (cause) {
            is InsufficientStorageException -> showState(
                getString(
                    R.string.error_storage_message,
                    formatBytes(cause.requiredBytes),
                    formatBytes(cause.availableBytes),
                ),
                getString(R.string.error_storage_title),
                retry = true,
            )
            else -> {
                if (prepare != null) {
                    showState(
                        getString(R.string.error_media_message, prepare.mediaName),
                        getString(R.string.error_media_title),
                        retry = true,
                    )
                } else {
                    showState(
                        getString(R.string.error_server_message),
                        getString(R.string.error_server_title),
                        retry = true,
                    )
                }
            }
        }
    }

    /**
     * Negative input counts as 0. For example, 5,242,880 bytes is 5.0 MB and prints one decimal,
     * while 15,728,640 bytes is 15.0 MB and prints as "15 MB". format uses the default locale, so
     * the decimal separator can vary.
     */
    private fun formatBytes(value: Long): String {
        val mb = value.coerceAtLeast(0L) / (1024.0 * 1024.0)
        return if (mb >= 10.0) "%.0f MB".format(mb) else "%.1f MB".format(mb)
    }

    /**
     * The flag is set before admin opens, so the onPause that follows neither starts the overlay
     * nor stops playback twice. Both activity and overlay playback stop first.
     */
    private fun openAdmin() {
        leavingForMaintenance = true
        stopActivityPlayback()
        OverlayPlaybackService.pause(this)
        startActivity(Intent(this, AdminSettingsActivity::class.java))
    }

    /**
     * If another owner holds the claim, no session starts here, and the flag stays false so a
     * later resume can try again.
     */
    private fun startActivityPlayback() {
        if (activityPlaybackActive || engine == null) return
        if (!PlaybackOwnership.claim(PlaybackOwner.ACTIVITY)) return
        activityPlaybackActive = true
        startSession()
    }

    /**
     * Safe to call more than once: it cancels the jobs, nulls them, stops the engine and releases
     * the ACTIVITY claim.
     */
    private fun stopActivityPlayback() {
        activityPlaybackActive = false
        sessionJob?.cancel()
        heartbeatJob?.cancel()
        syncJob?.cancel()
        sessionJob = null
        heartbeatJob = null
        syncJob = null
        engine?.stop()
        PlaybackOwnership.release(PlaybackOwner.ACTIVITY)
    }

    /**
     * Both the overlay setting and the draw-over-apps permission are required; without either,
     * pause and stop leave activity playback running.
     */
    private fun overlayCanTakeOver(): Boolean =
        app.settings.overlayPlaybackEnabled && OverlayPermissionHelper.canDrawOverlays(this)

    companion object {
        // Only this class writes visible, through onStart and onStop.
        @Volatile
        var visible: Boolean = false
            private set
    }
}
