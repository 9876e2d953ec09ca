package br.com.peltemex.play.util

import android.content.Context
import android.os.SystemClock
import android.provider.Settings
import org.json.JSONArray
import org.json.JSONObject

/**
 * Keeps the recent start-up events in private preferences, so the admin screen can tell why a
 * screen did or did not start playing after a boot.
 */
class StartupDiagnostics(private val context: Context) {
    data class Event(val atEpochMs: Long, val type: StartupEventType, val detail: String, val boot: String)
    data class Diagnosis(val description: String)

    private val preferences = context.getSharedPreferences("peltemex_startup", Context.MODE_PRIVATE)

    @Synchronized
    fun record(type: StartupEventType, detail: String) {
        /**
         * Read, append and write back under the instance lock. With 50 events stored, a new one
         * drops the oldest, so the list never grows past MAX_EVENTS.
         */
        val events = (events() + Event(System.currentTimeMillis(), type, detail, currentBoot())).takeLast(MAX_EVENTS)
        val json = JSONArray()
        events.forEach {
            json.put(JSONObject().put("at", it.atEpochMs).put("type", it.type.name).put("detail", it.detail).put("boot", it.boot))
        }
        preferences.edit().putString(KEY_EVENTS, json.toString()).apply()
    }

    /**
     * Records the type only the first time it happens since the device booted.
     */
    @Synchronized
    fun recordOnceSinceBoot(type: StartupEventType, detail: String) {
        val boot = currentBoot()
        // The check and the write share the lock (record re-enters it), so two calls in the same
        // boot store the type once.
        if (events().none { it.type == type && it.boot == boot }) record(type, detail)
    }

    /** The newest events first. */
    @Synchronized
    fun recent(limit: Int): List<Event> = events().asReversed().take(limit)

    /**
     * Reads the newest event of this boot: playing, blocked, failed, cache ready or nothing yet.
     */
    fun diagnosis(): Diagnosis {
        val boot = currentBoot()
        // Events from earlier boots are ignored, so a new boot with nothing recorded yet gets the
        // "no events" text.
        val last = events().lastOrNull { it.boot == boot } ?: return Diagnosis("Sem eventos desde a última inicialização")
        // A blank detail adds nothing; a detail "x" becomes " (x)".
        val detail = last.detail.takeIf(String::isNotBlank)?.let { " ($it)" }.orEmpty()
        return Diagnosis(
            when (last.type) {
                StartupEventType.PLAYBACK_STARTED -> "Reprodução iniciada$detail"
                StartupEventType.CACHE_READY -> "Conteúdo em cache pronto$detail"
                StartupEventType.PLAYBACK_FAILED -> "Falha de reprodução$detail"
                StartupEventType.STARTUP_BLOCKED -> "Inicialização bloqueada$detail"
            },
        )
    }

    private fun events(): List<Event> {
        // A missing key reads as an empty array.
        val json = JSONArray(preferences.getString(KEY_EVENTS, "[]"))
        return (0 until json.length()).mapNotNull { index ->
            val item = json.getJSONObject(index)
            // A stored type name that is not a current constant is skipped instead of failing the
            // whole read.
            val type = runCatching { StartupEventType.valueOf(item.getString("type")) }.getOrNull() ?: return@mapNotNull null
            Event(item.getLong("at"), type, item.optString("detail"), item.optString("boot"))
        }
    }

    /**
     * The boot count where the system keeps one, otherwise the minute the device booted.
     */
    private fun currentBoot(): String {
        // -1 marks a system without the setting.
        val count = Settings.Global.getInt(context.contentResolver, Settings.Global.BOOT_COUNT, -1)
        if (count >= 0) return "count:$count"
        // Wall clock minus uptime is the boot instant, cut to minutes so the two clock reads can
        // drift a little. Example: 1_000_000_000 ms now, 400_000 ms up, gives "at:16660".
        return "at:${(System.currentTimeMillis() - SystemClock.elapsedRealtime()) / 60_000L}"
    }

    private companion object {
        const val KEY_EVENTS = "events"
        const val MAX_EVENTS = 50
    }
}
