// Stands in for the host app's activity helpers, which are not part of this module.
package com.genexus.android.core.activities

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import com.genexus.android.core.base.metadata.GenexusApplication
import com.genexus.android.core.base.metadata.enums.Orientation
import com.genexus.android.exoplayer.ExoPlayerVideoViewActivity

object ActivityLauncher {
    fun callViewVideoFullscreen(
        context: Context, link: String, showButtons: Boolean, autoPlay: Boolean,
        orientation: Orientation, currentPosition: Int, playbackRate: Float
    ) {
        context.startActivity(
            Intent(context, ExoPlayerVideoViewActivity::class.java)
                .putExtra(ExoPlayerVideoViewActivity.INTENT_EXTRA_LINK, link)
                .putExtra(ExoPlayerVideoViewActivity.INTENT_EXTRA_SHOW_BUTTONS, showButtons)
                .putExtra(ExoPlayerVideoViewActivity.INTENT_EXTRA_AUTO_PLAY, autoPlay)
                .putExtra(ExoPlayerVideoViewActivity.INTENT_EXTRA_ORIENTATION, orientation.toString())
                .putExtra(ExoPlayerVideoViewActivity.INTENT_EXTRA_CURRENT_POSITION, currentPosition)
                .putExtra(ExoPlayerVideoViewActivity.INTENT_EXTRA_PLAYBACK_RATE, playbackRate)
        )
    }
}

object ActivityHelper {
    /**
     * In this stub the application argument is ignored, and any orientation other than LANDSCAPE
     * requests portrait.
     */
    @Suppress("UNUSED_PARAMETER")
    fun setOrientation(activity: Activity, application: GenexusApplication, orientation: Orientation) {
        activity.requestedOrientation =
            if (orientation == Orientation.LANDSCAPE) ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
            else ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
    }
}
