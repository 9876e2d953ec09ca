package br.com.peltemex.play.util

import android.util.Log
import br.com.peltemex.play.storage.AppLogEntity
import br.com.peltemex.play.storage.LogDao
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * Writes device state transitions and details to the Android log and, once the application has
 * attached its LogDao, to app_logs, keeping the newest rows.
 */
object DeviceStateLog {
    private const val TAG = "PeltemexState"
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    @Volatile
    private var logDao: LogDao? = null

    fun attach(dao: LogDao) {
        logDao = dao
    }

    fun transition(state: DeviceState) {
        Log.i(TAG, "STATE = ${state.name}")
        persist("STATE", state.name)
    }

    fun detail(text: String) {
        Log.i(TAG, text)
        persist("DETAIL", text)
    }

    fun error(text: String, throwable: Throwable? = null) {
        Log.e(TAG, text, throwable)
        persist("ERROR", throwable?.let { "$text: ${it.javaClass.simpleName}: ${it.message}" } ?: text)
    }

    private fun persist(level: String, message: String) {
        val dao = logDao ?: return
        scope.launch {
            runCatching {
                dao.insert(AppLogEntity(createdAtEpochMs = System.currentTimeMillis(), level = level, message = message))
                dao.trim()
            }.onFailure { Log.w(TAG, "LOG WRITE = FAIL", it) }
        }
    }
}
