/*
 * Runs playlist playback as a foreground service inside a full-screen overlay window drawn above
 * other apps, and sends heartbeats and playback events while it plays. A start command must pass
 * the overlay policy and the playback-ownership claim. A coroutine then shows cached items, syncs
 * once and starts two 60-second loops, one for heartbeats and one for re-syncs. Pause, disable and
 * onDestroy cancel those jobs, remove the window and release ownership. Window, engine and job
 * fields change only on the main dispatcher; storage and network calls switch to IO, and a status
 * string goes to settings at each step.
 */
package br.com.peltemex.play.overlay

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.PixelFormat
import android.os.Build
import android.os.IBinder
import android.view.Gravity
import android.view.WindowManager
import android.widget.FrameLayout

import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat

import br.com.peltemex.play.BuildConfig
import br.com.peltemex.play.PeltemexApplication
import br.com.peltemex.play.R
import br.com.peltemex.play.api.HeartbeatPayload
import br.com.peltemex.play.player.PlaybackEngine
import br.com.peltemex.play.settings.AdminSettingsActivity
import br.com.peltemex.play.storage.PlaybackEventEntity
import br.com.peltemex.play.storage.PlaylistItemEntity
import br.com.peltemex.play.sync.SyncResult
import br.com.peltemex.play.util.DeviceStateLog
import br.com.peltemex.play.util.resolutionText
import br.com.peltemex.play.util.toIsoUtc

import java.util.UUID

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Holds at most one overlay window at a time; host and engine are set together in attachOverlay
 * and cleared together in detachOverlay.
 */
class OverlayPlaybackService : Service() {
    private val app by lazy { application as PeltemexApplication }
    /**
     * SupervisorJob keeps one failing child, such as a loop, from cancelling its siblings.
     * Main.immediate runs launched code without redispatch when already on the main thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    /**
     * Gates the window: attachOverlay returns when show() is false, and detachOverlay logs only
     * when hide() is true.
     */
    private val windowState = OverlayWindowStateMachine()
    private lateinit var windowManager: WindowManager
    private var host: FrameLayout? = null
    private var engine: PlaybackEngine? = null
    private var prepareJob: Job? = null
    private var heartbeatJob: Job? = null
    private var syncJob: Job? = null
    /**
     * Set by onMediaStarted and sent with each heartbeat; it stays null until the first item
     * starts in this service instance.
     */
    private var currentMediaId: Long? = null

    override fun onCreate() {
        super.onCreate()
        // Cleared in onDestroy; pause() and disable() read it so they do not start a stopped
        // service just to stop it.
        running = true
        windowManager = getSystemService(Context.WINDOW_SERVICE) as WindowManager
        createNotificationChannel()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            // Both stop paths return START_NOT_STICKY so the system does not recreate a service
            // that stopped itself; pause leaves overlayPlaybackEnabled set, while disable clears
            // it.
            ACTION_PAUSE -> { stopRuntime("Pausado para manutenção", disable = false); return START_NOT_STICKY }
            ACTION_DISABLE -> { stopRuntime("Desativado pelo responsável", disable = true); return START_NOT_STICKY }
        }
        // Any other action, including ACTION_SHOW or the null intent of a sticky restart, goes
        // through the start path.
        startRuntimeIfAllowed()
        return if (app.settings.overlayPlaybackEnabled) START_STICKY else START_NOT_STICKY
    }

    override fun onBind(intent: Intent?): IBinder? = null
    override fun onDestroy() { stopJobsAndRemoveOverlay(); PlaybackOwnership.release(PlaybackOwner.OVERLAY); scope.cancel(); running = false; super.onDestroy() }

    private fun startRuntimeIfAllowed() {
        // show() starts this service with startForegroundService, so it enters the foreground
        // before any refusal below; stopSelf then removes the notification with the service.
        startForeground(NOTIFICATION_ID, notification())
        // Any decision other than START is stored by its enum name as the status.
        val decision = OverlayModePolicy.decide(app.settings.overlayPlaybackEnabled, OverlayPermissionHelper.canDrawOverlays(this), app.sessionStore.current() != null, false)
        if (decision != OverlayModeDecision.START) { app.settings.overlayPlaybackStatus = decision.name; stopSelf(); return }
        // Ownership is claimed only after the policy allows a start; if the main player owns
        // playback the service stops.
        if (!PlaybackOwnership.claim(PlaybackOwner.OVERLAY)) { app.settings.overlayPlaybackStatus = "Player principal em primeiro plano"; stopSelf(); return }
        app.settings.overlayPlaybackStatus = "Preparando mídia para sobreposição"
        // A repeated show command while preparation runs does not launch a second preparation.
        if (prepareJob?.isActive == true) return
        prepareJob = scope.launch {
            // Cached items play before any network call; a failing read counts as an empty list.
            val cached = withContext(Dispatchers.IO) { runCatching { app.playlistSync.activeItems() }.getOrDefault(emptyList()) }
            if (cached.isNotEmpty()) showMedia(cached)
            synchronizeAndRefresh()
            startLoops()
        }
    }

    private suspend fun synchronizeAndRefresh() {
        // Rechecked on every sync tick, because the setting or the overlay permission can change
        // while the service runs.
        if (!app.settings.overlayPlaybackEnabled || !OverlayPermissionHelper.canDrawOverlays(this)) {
            stopRuntime("Permissão de sobreposição removida", disable = false); return
        }
        when (withContext(Dispatchers.IO) { app.playlistSync.syncOnce() }) {
            is SyncResult.Updated, is SyncResult.NotModified -> {
                val items = withContext(Dispatchers.IO) { app.playlistSync.activeItems() }
                // An empty active list removes the window and releases the engine instead of
                // showing a black screen.
                if (items.isNotEmpty()) showMedia(items) else { detachOverlay(); app.settings.overlayPlaybackStatus = "Playlist sem mídia ativa" }
            }
            SyncResult.NoToken, SyncResult.Unauthorized -> { app.settings.overlayPlaybackStatus = "Sessão indisponível"; stopRuntime("Sessão indisponível", false) }
            is SyncResult.Failed -> if (!windowState.attached) app.settings.overlayPlaybackStatus = "Sem mídia em cache; aguardando sincronização"
        }
    }

    private fun showMedia(items: List<PlaylistItemEntity>) {
        if (items.isEmpty()) return
        if (!windowState.attached) attachOverlay()
        // attachOverlay can fail and leave engine null, and then nothing plays.
        val player = engine ?: return
        // A stored id of zero or less means no item to resume, so null is passed.
        val restoreId = app.settings.overlayCurrentMediaId.takeIf { it > 0L }
        player.replacePlaylist(items, restoreId)
        app.settings.overlayPlaybackStatus = "Ativo sobre outros aplicativos"
    }

    private fun attachOverlay() {
        if (!windowState.show()) return
        val root = FrameLayout(this).apply {
            setBackgroundColor(Color.BLACK)
            keepScreenOn = true
        }
        val params = WindowManager.LayoutParams(
            WindowManager.LayoutParams.MATCH_PARENT,
            WindowManager.LayoutParams.MATCH_PARENT,
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY else @Suppress("DEPRECATION") WindowManager.LayoutParams.TYPE_PHONE,
            WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON or WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE or WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN or WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
            PixelFormat.OPAQUE
        ).apply {
            gravity = Gravity.TOP or Gravity.START
            // On P and later, content also extends into short-edge display cutouts.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
        }
        // addView can throw, for example when the permission is gone. The window state is rolled
        // back, the exception class is recorded as status, and the service stops.
        try { windowManager.addView(root, params) } catch (error: RuntimeException) { windowState.hide(); app.settings.overlayPlaybackStatus = "Falha ao criar janela: ${error.javaClass.simpleName}"; stopSelf(); return }
        host = root
        engine = PlaybackEngine(this, root, onMediaStarted = { item -> currentMediaId = item.mediaId; app.settings.overlayCurrentMediaId = item.mediaId }, onPlaybackStarted = { item -> DeviceStateLog.detail("OVERLAY PLAYBACK STARTED media_id=${item.mediaId}") }, onPlaybackFailed = { item, detail -> DeviceStateLog.error("OVERLAY PLAYBACK FAILED $detail media_id=${item.mediaId}") }, onMediaFinished = ::queuePlayback, onEmpty = { app.settings.overlayPlaybackStatus = "Playlist sem mídia ativa"; detachOverlay() })
        DeviceStateLog.detail("OVERLAY WINDOW = ATTACHED")
    }

    private fun startLoops() {
        // A heartbeat goes out at once and then every 60 s; sync waits 60 s first because
        // preparation has just synced.
        if (heartbeatJob?.isActive != true) heartbeatJob = scope.launch { while (isActive) { sendHeartbeat(); delay(60_000L) } }
        if (syncJob?.isActive != true) syncJob = scope.launch { while (isActive) { delay(60_000L); synchronizeAndRefresh() } }
    }

    private suspend fun sendHeartbeat() {
        // Without a session the heartbeat is skipped; the loop keeps running and tries again next
        // minute.
        val token = app.sessionStore.current()?.token ?: return
        withContext(Dispatchers.IO) {
            runCatching {
                app.api.heartbeat(app.settings.baseUrl, token, HeartbeatPayload(playerVersion = BuildConfig.VERSION_NAME, resolution = resolutionText(this@OverlayPlaybackService), currentMediaId = currentMediaId))
                // Stored only when the heartbeat call returns without throwing; failures are
                // dropped silently.
                app.settings.lastHeartbeatAtEpochMs = System.currentTimeMillis()
            }
        }
    }

    private fun queuePlayback(item: PlaylistItemEntity, startedAt: Long, finishedAt: Long) {
        scope.launch(Dispatchers.IO) {
            runCatching {
                // Duration is whole seconds, rounded down: started 1000 and finished 61500 gives
                // 60500 / 1000 = 60. A finish before the start gives 0. Each event gets a fresh
                // random UUID, and a flush is tried right after queueing.
                app.playbackSync.queue(PlaybackEventEntity(eventUuid = UUID.randomUUID().toString(), mediaId = item.mediaId, startedAt = startedAt.toIsoUtc(), finishedAt = finishedAt.toIsoUtc(), durationSeconds = ((finishedAt - startedAt) / 1000L).coerceAtLeast(0L).toInt(), status = "pending", createdAtEpochMs = System.currentTimeMillis()))
                app.playbackSync.flushPending()
            }.onFailure { DeviceStateLog.error("OVERLAY PLAYBACK EVENT = FAIL", it) }
        }
    }

    private fun detachOverlay() {
        // The engine, built on the host view, is released before that view leaves the window;
        // errors from removeViewImmediate are ignored.
        engine?.release(); engine = null
        host?.let { view -> runCatching { windowManager.removeViewImmediate(view) } }
        host = null
        if (windowState.hide()) DeviceStateLog.detail("OVERLAY WINDOW = REMOVED")
    }

    /**
     * Safe to repeat: nulling the jobs lets later isActive checks start new ones.
     */
    private fun stopJobsAndRemoveOverlay() { prepareJob?.cancel(); heartbeatJob?.cancel(); syncJob?.cancel(); prepareJob = null; heartbeatJob = null; syncJob = null; detachOverlay() }
    /**
     * Order: persist flag and status, cancel jobs and remove the window, release ownership, remove
     * the notification, then stop. With disable the persisted flag makes later starts return
     * START_NOT_STICKY.
     */
    private fun stopRuntime(status: String, disable: Boolean) { if (disable) app.settings.overlayPlaybackEnabled = false; app.settings.overlayPlaybackStatus = status; stopJobsAndRemoveOverlay(); PlaybackOwnership.release(PlaybackOwner.OVERLAY); if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) stopForeground(STOP_FOREGROUND_REMOVE) else @Suppress("DEPRECATION") stopForeground(true); stopSelf() }

    /**
     * Request codes 10, 11 and 12 differ, so FLAG_UPDATE_CURRENT does not merge the three
     * PendingIntents. The body and the maintenance action open AdminSettingsActivity; the stop
     * action sends ACTION_DISABLE here.
     */
    private fun notification(): Notification = NotificationCompat.Builder(this, CHANNEL_ID)
        .setSmallIcon(R.mipmap.ic_launcher)
        .setContentTitle(getString(R.string.overlay_notification_title))
        .setContentText(getString(R.string.overlay_notification_text))
        .setContentIntent(PendingIntent.getActivity(this, 10, Intent(this, AdminSettingsActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK), PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT))
        .addAction(0, getString(R.string.overlay_notification_maintenance), PendingIntent.getActivity(this, 11, Intent(this, AdminSettingsActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK), PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT))
        .addAction(0, getString(R.string.overlay_notification_stop), PendingIntent.getService(this, 12, Intent(this, OverlayPlaybackService::class.java).setAction(ACTION_DISABLE), PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT))
        .setOngoing(true).setCategory(NotificationCompat.CATEGORY_SERVICE).build()

    /**
     * Channels exist only from O on; the channel is created with low importance on every onCreate.
     */
    private fun createNotificationChannel() { if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) getSystemService(NotificationManager::class.java).createNotificationChannel(NotificationChannel(CHANNEL_ID, getString(R.string.overlay_notification_channel), NotificationManager.IMPORTANCE_LOW)) }

    companion object {
        const val ACTION_SHOW = "br.com.peltemex.play.overlay.SHOW"
        const val ACTION_PAUSE = "br.com.peltemex.play.overlay.PAUSE"
        const val ACTION_DISABLE = "br.com.peltemex.play.overlay.DISABLE"
        private const val CHANNEL_ID = "peltemex_overlay_playback"
        private const val NOTIFICATION_ID = 4021
        /**
         * Volatile because pause() and disable() may read it from other threads.
         */
        @Volatile var running = false; private set

        /**
         * startForegroundService obliges the service to call startForeground promptly, which
         * startRuntimeIfAllowed does first.
         */
        fun show(context: Context) { ContextCompat.startForegroundService(context, Intent(context, OverlayPlaybackService::class.java).setAction(ACTION_SHOW)) }
        /**
         * Ownership is released at once, even when the service is not running.
         */
        fun pause(context: Context) { PlaybackOwnership.release(PlaybackOwner.OVERLAY); if (running) context.startService(Intent(context, OverlayPlaybackService::class.java).setAction(ACTION_PAUSE)) }
        /**
         * The disabled flag and status are written directly, so they take effect even when no
         * service instance is running.
         */
        fun disable(context: Context) { PlaybackOwnership.release(PlaybackOwner.OVERLAY); (context.applicationContext as? PeltemexApplication)?.settings?.apply { overlayPlaybackEnabled = false; overlayPlaybackStatus = "Desativado pelo responsável" }; if (running) context.startService(Intent(context, OverlayPlaybackService::class.java).setAction(ACTION_DISABLE)) }
    }
}
