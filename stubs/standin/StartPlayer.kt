// Starts the app's launcher activity under Robolectric (the device's stand-in) against the
// stand-in server, playing only the device's and the operator's part, and prints what each screen
// shows and what the server received. Run it with the README's start command.
package standin

import android.app.Activity
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import br.com.peltemex.play.PeltemexApplication
import br.com.peltemex.play.pairing.PairingActivity
import br.com.peltemex.play.player.PlayerActivity
import java.io.File
import java.time.Duration
import kotlinx.coroutines.runBlocking
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

@RunWith(RobolectricTestRunner::class)
class StartPlayer {
    @Test
    fun start() {
        val server = SignageStandIn(File("stubs/media")).start()
        val app = RuntimeEnvironment.getApplication() as PeltemexApplication
        // The device is online: its active network reaches the internet.
        val connectivity = app.getSystemService(ConnectivityManager::class.java)
        shadowOf(connectivity).setNetworkCapabilities(
            connectivity.activeNetwork,
            ShadowNetworkCapabilities.newInstance().also { shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) },
        )
        try {
            var screen: Activity = Robolectric.buildActivity(PlayerActivity::class.java).setup().get()
            var approvedCode = ""
            val mediaSeen = linkedSetOf<String>()
            var shown = ""
            val end = System.currentTimeMillis() + 120_000
            while (System.currentTimeMillis() < end && (mediaSeen.size < 2 || server.playbackEvents(1).isEmpty())) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
                Thread.sleep(20)
                shadowOf(screen).nextStartedActivity?.let { next ->
                    @Suppress("UNCHECKED_CAST")
                    val type = Class.forName(next.component!!.className) as Class<Activity>
                    screen = Robolectric.buildActivity(type, next).setup().get()
                }
                val now = describe(screen) + mediaOnScreen(screen, app)?.let { "\n    media on screen: $it" }.orEmpty()
                if (now != shown) println("[screen] $now").also { shown = now }
                mediaOnScreen(screen, app)?.let(mediaSeen::add)
                val code = (screen as? PairingActivity)?.binding?.codeText?.text?.toString().orEmpty()
                if (code.matches(Regex("\\d{6}")) && code != approvedCode) {
                    approve(code, "Recepção")
                    approvedCode = code
                    println("[operator] approved code $code as screen \"Recepção\"")
                }
            }
            println("[stand-in] heartbeats received: ${server.heartbeats(1)}")
            println("[stand-in] playback events received: ${server.playbackEvents(1)}")
        } finally {
            server.stop()
        }
    }

    private fun approve(code: String, screenName: String) {
        val body = JSONObject().put("code", code).put("screen_name", screenName).toString()
        OkHttpClient().newCall(
            Request.Builder().url("https://portal.example/stub/approve")
                .post(body.toRequestBody("application/json".toMediaType())).build(),
        ).execute().close()
    }

    /** The activity's name and the texts it shows. */
    private fun describe(activity: Activity): String {
        val texts = mutableListOf<String>()
        fun walk(view: View) {
            if (view.visibility != View.VISIBLE) return
            if (view is TextView && view.text.isNotBlank()) texts += view.text.toString().replace('\n', ' ')
            if (view is ViewGroup) (0 until view.childCount).forEach { walk(view.getChildAt(it)) }
        }
        walk(activity.window.decorView)
        return "${activity.javaClass.simpleName}: ${texts.joinToString(" | ")}"
    }

    private fun mediaOnScreen(activity: Activity, app: PeltemexApplication): String? {
        if (activity !is PlayerActivity || activity.findViewById<View>(br.com.peltemex.play.R.id.statePanel).visibility == View.VISIBLE) return null
        val id = app.settings.overlayCurrentMediaId
        return runBlocking { app.playlistSync.activeItems() }.firstOrNull { it.mediaId == id }?.name
    }
}
