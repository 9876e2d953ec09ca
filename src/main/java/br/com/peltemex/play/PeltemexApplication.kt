package br.com.peltemex.play

import android.app.Application
import androidx.room.Room
import androidx.work.Configuration
import br.com.peltemex.play.api.ApiClient
import br.com.peltemex.play.api.PeltemexApi
import br.com.peltemex.play.storage.DeviceSessionStore
import br.com.peltemex.play.storage.KeystorePairingStore
import br.com.peltemex.play.storage.LocalSettings
import br.com.peltemex.play.storage.PeltemexDatabase
import br.com.peltemex.play.storage.PrivatePairingStore
import br.com.peltemex.play.sync.MediaDownloadManager
import br.com.peltemex.play.sync.PlaybackSyncManager
import br.com.peltemex.play.sync.PlaylistSyncManager
import br.com.peltemex.play.update.SiteUpdateManager
import br.com.peltemex.play.util.DeviceStateLog
import br.com.peltemex.play.util.StartupDiagnostics

/**
 * Creates the app's parts once and joins them: one API client, one database, one session store.
 * WorkManager is initialised on demand with the default configuration.
 */
class PeltemexApplication : Application(), Configuration.Provider {
    val database by lazy { Room.databaseBuilder(this, PeltemexDatabase::class.java, "peltemex.db").build() }
    val settings by lazy { LocalSettings(this) }
    val sessionStore: DeviceSessionStore by lazy {
        DeviceSessionStore(KeystorePairingStore(this), PrivatePairingStore(this)) { mode ->
            DeviceStateLog.detail("PAIRING STORAGE MODE = ${mode.name}")
        }
    }
    private val apiClient by lazy { ApiClient() }
    val api by lazy { PeltemexApi(apiClient) }
    val mediaDownloads by lazy { MediaDownloadManager(this, apiClient.rawClient()) }
    val playlistSync by lazy {
        PlaylistSyncManager(this, api, mediaDownloads, database.playlistDao(), settings, sessionStore)
    }
    val playbackSync by lazy { PlaybackSyncManager(api, database.playbackDao(), settings, sessionStore) }
    val startupDiagnostics by lazy { StartupDiagnostics(this) }
    val siteUpdateManager by lazy { SiteUpdateManager(this, apiClient.rawClient()) }

    override fun onCreate() {
        super.onCreate()
        DeviceStateLog.attach(database.logDao())
    }

    override fun getWorkManagerConfiguration(): Configuration = Configuration.Builder().build()
}
