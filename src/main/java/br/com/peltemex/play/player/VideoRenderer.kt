package br.com.peltemex.play.player

import android.content.Context
import android.net.Uri
import android.view.Gravity
import android.widget.FrameLayout
import android.widget.VideoView
import java.io.File

/**
 * Plays one local video file full-screen inside a host frame, replacing whatever the host held.
 */
class VideoRenderer(private val context: Context) {
    private var videoView: VideoView? = null

    fun render(host: FrameLayout, file: File, onComplete: () -> Unit, onError: () -> Unit) {
        stop()
        val view = VideoView(context).apply {
            layoutParams = FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT,
                Gravity.CENTER,
            )
            setOnPreparedListener { start() }
            setOnCompletionListener { onComplete() }
            setOnErrorListener { _, _, _ ->
                onError()
                true
            }
            setVideoURI(Uri.fromFile(file))
        }
        host.removeAllViews()
        host.addView(view)
        videoView = view
    }

    fun stop() {
        videoView?.stopPlayback()
    }

    fun release() {
        stop()
        videoView = null
    }
}
