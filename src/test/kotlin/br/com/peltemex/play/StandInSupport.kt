package br.com.peltemex.play

import android.os.Looper
import java.io.File
import java.time.Duration
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import org.junit.Assert.fail
import org.junit.rules.ExternalResource
import org.junit.rules.TemporaryFolder
import org.robolectric.Shadows.shadowOf
import standin.SignageStandIn

/**
 * Runs the stand-in server on 127.0.0.1:443 for one test, serving a copy of stubs/media.
 */
class StandInRule : ExternalResource() {
    private val folder = TemporaryFolder()
    lateinit var media: File
    lateinit var server: SignageStandIn

    public override fun before() {
        folder.create()
        media = folder.newFolder("media")
        File("stubs/media").copyRecursively(media)
        server = SignageStandIn(media).start()
    }

    public override fun after() {
        server.stop()
        folder.delete()
    }

    /** The portal operator's approval, through the stand-in's own HTTP call. */
    fun approve(code: CharSequence, screenName: String) {
        val body = JSONObject().put("code", code.toString()).put("screen_name", screenName).toString()
        OkHttpClient().newCall(
            Request.Builder().url("https://portal.example/stub/approve")
                .post(body.toRequestBody("application/json".toMediaType())).build(),
        ).execute().use { check(it.isSuccessful) { "approve answered ${it.code}" } }
    }
}

/** Runs the main looper (advancing its clock by [stepMs] a turn) until [condition] holds. */
fun waitUntil(timeoutMs: Long = 20_000, stepMs: Long = 50, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (System.currentTimeMillis() < end) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(stepMs))
        if (condition()) return
        Thread.sleep(10)
    }
    fail("condition not met in $timeoutMs ms")
}
