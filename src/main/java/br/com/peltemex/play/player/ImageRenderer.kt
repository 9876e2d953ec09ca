/*
 * Shows one image file full-screen inside a host layout, replacing whatever the host held before.
 */
package br.com.peltemex.play.player

import android.content.Context
import android.graphics.Color
import android.net.Uri
import android.widget.FrameLayout
import android.widget.ImageView
import java.io.File

class ImageRenderer(private val context: Context) {
    fun render(host: FrameLayout, file: File) {
        val view = ImageView(context).apply {
            layoutParams = FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT,
            )
            // FIT_CENTER keeps the aspect ratio, and the black background fills any bars around
            // the image.
            scaleType = ImageView.ScaleType.FIT_CENTER
            setBackgroundColor(Color.BLACK)
            setImageURI(Uri.fromFile(file))
        }

        // Clearing the host first leaves the new image as its only child.
        host.removeAllViews()
        host.addView(view)
    }
}
