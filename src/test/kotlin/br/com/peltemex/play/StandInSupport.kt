package br.com.peltemex.play

import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import android.widget.EditText
import br.com.peltemex.play.pairing.PairingManager
import br.com.peltemex.play.pairing.PairingOutcome
import br.com.peltemex.play.storage.DeviceSession
import java.io.File
import java.time.Duration
import kotlinx.coroutines.runBlocking
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import org.junit.Assert.fail
import org.junit.rules.ExternalResource
import org.junit.rules.TemporaryFolder
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowNetworkCapabilities
import standin.SignageStandIn

/**
 * Runs the stand-in server on 127.0.0.1:443 for one test, serving a copy of stubs/media.
 */
class StandInRule(private val create: (File) -> SignageStandIn = { SignageStandIn(it) }) : ExternalResource() {
    // Managed by hand in before and after, not as a rule of its own.
    private val folder = TemporaryFolder()
    lateinit var media: File
    lateinit var server: SignageStandIn

    public override fun before() {
        folder.create()
        media = folder.newFolder("media")
        // Tests delete and write files in this copy, so stubs/media stays untouched. The path is
        // relative to the working directory.
        File("stubs/media").copyRecursively(media)
        restart()
    }

    /** A fresh stand-in (a stopped one cannot start again), with the state of a new server. */
    fun restart() {
        server = create(media).start()
    }

    public override fun after() {
        // Destroyed activities cancel their loops, so none polls a later test's server.
        launched.forEach { runCatching { it.pause().stop().destroy() } }
        server.stop()
        folder.delete()
    }

    private val launched = mutableListOf<ActivityController<out Activity>>()

    /** Starts an activity as the system would, and destroys it after the test. */
    fun <T : Activity> launch(type: Class<T>, intent: Intent? = null): T =
        Robolectric.buildActivity(type, intent).also { launched += it }.setup().get()

    /** Pairs the app as a new screen through its own PairingManager; returns the stored session. */
    fun pair(app: PeltemexApplication, screenName: String = "Recepção"): DeviceSession {
        // Uses the app's own API, settings and session store, so the activities read the same
        // stored session.
        val manager = PairingManager(app.api, app.settings, app.sessionStore)
        val code = manager.issueCode()
        // Approved before waiting, since runBlocking holds this thread until an answer comes.
        approve(code.code, screenName)
        val outcome = runBlocking { manager.waitForApproval(code.sessionId) {} }
        // Any other outcome fails the cast and so the test.
        return (outcome as PairingOutcome.Approved).session
    }

    /** The portal operator's approval, through the stand-in's own HTTP call. */
    fun approve(code: CharSequence, screenName: String) = operator("approve", JSONObject().put("code", code.toString()).put("screen_name", screenName))

    /** The portal operator revokes the screen's token. */
    fun revoke(screenId: Long) = operator("revoke", JSONObject().put("screen_id", screenId))

    private fun operator(call: String, body: JSONObject) {
        // Blocking call; a non-2xx answer fails with the call name and its status code.
        OkHttpClient().newCall(
            Request.Builder().url("https://portal.example/stub/$call")
                .post(body.toString().toRequestBody("application/json".toMediaType())).build(),
        ).execute().use { check(it.isSuccessful) { "$call answered ${it.code}" } }
    }
}

/** Runs the main looper (advancing its clock by [stepMs] a turn) until [condition] holds. */
fun waitUntil(timeoutMs: Long = 20_000, stepMs: Long = 50, condition: () -> Boolean) {
    // The limit is in real time. Each turn also sleeps 10 ms, so 20 s allows about 2000 turns, up
    // to 100 s of looper time.
    val end = System.currentTimeMillis() + timeoutMs
    while (System.currentTimeMillis() < end) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(stepMs))
        // Checked after idling, so at least one turn runs even when the condition already holds.
        if (condition()) return
        // Gives background threads real time for network and disk work.
        Thread.sleep(10)
    }
    fail("condition not met in $timeoutMs ms")
}

/** Gives the device's active network internet access, as Robolectric starts without it. */
fun deviceOnline() {
    val connectivity = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)
    // Applies to whatever network is active at the time of the call.
    shadowOf(connectivity).setNetworkCapabilities(
        connectivity.activeNetwork,
        ShadowNetworkCapabilities.newInstance().also { shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) },
    )
}

/**
 * With no dialog shown, or one of another type, the cast throws.
 */
fun latestDialog() = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog

/** Types into the PIN field of the dialog on screen and presses its positive button. */
fun answerDialog(pin: String) {
    val dialog = latestDialog()
    (shadowOf(dialog).view as EditText).setText(pin)
    dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
    // Runs the work the click posted before returning.
    shadowOf(Looper.getMainLooper()).idle()
}
