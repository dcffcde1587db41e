// Stands in for the host app's video control types and helpers.
package com.genexus.android.core.controls.video

import android.content.Context
import android.net.Uri
import android.widget.MediaController

class CustomMediaController(context: Context) : MediaController(context)

interface IVideoView

object VideoUtils {
    fun isYouTubeUrl(url: String): Boolean {
        val host = Uri.parse(url).host ?: return false
        return host == "youtu.be" || host == "youtube.com" || host.endsWith(".youtube.com")
    }
}
