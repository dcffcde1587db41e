/*
 * Runs the control by hand the way a host form would, printing the player state at each step. The
 * host is a HostActivity that forwards its pause and resume to the control. The test embeds the
 * control with options read from system properties, waits for loading, then pauses and resumes the
 * host. Finally it presses the control's fullscreen button and builds ExoPlayerVideoViewActivity
 * from the intent that click recorded.
 */
package com.genexus.android.exoplayer

import android.app.Activity
import android.net.Uri
import android.view.Gravity
import android.view.View
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView
import com.genexus.android.core.base.controls.IGxControlNotifyEvents.EventType
import com.genexus.android.core.base.metadata.layout.LayoutItemDefinition
import com.genexus.android.core.controls.IGxEdit
import com.genexus.android.core.controls.media.SelectMediaDialog
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** A plain host activity that forwards its pause and resume to the control it shows. */
class HostActivity : Activity() {
    /**
     * Set only after the host's setup, so the lifecycle calls made during setup forward nothing.
     */
    var control: ExoPlayerVideoView? = null

    override fun onPause() {
        super.onPause()
        control?.notifyEvent(EventType.ACTIVITY_PAUSED)
    }

    override fun onResume() {
        super.onResume()
        control?.notifyEvent(EventType.ACTIVITY_RESUMED)
    }
}

/**
 * The module's start: does the host's part under Robolectric with the options of the command line,
 * mvn -q test -Dtest=PlayerExample -Dlink=file:///tmp/clip.wav [-Dposition=2] [-Drate=150]
 * [-DautoPlay=false] [-Dcontrols=false] [-Dfullscreen=true]
 */
@RunWith(RobolectricTestRunner::class)
class PlayerExample {
    /**
     * The caller parses the value. A non-numeric position or rate throws, and toBoolean gives true
     * only for "true", in any letter case.
     */
    private fun option(name: String, default: String) = System.getProperty(name) ?: default

    private fun report(what: String, player: Player) {
        // Player states run from 1 (idle) to 4 (ended), so subtracting 1 indexes this list.
        val state = listOf("IDLE", "BUFFERING", "READY", "ENDED")[player.playbackState - 1]
        println("$what: item ${player.currentMediaItem?.localConfiguration?.uri} of ${player.mediaItemCount}, $state, " +
            "position ${player.currentPosition} ms, speed ${player.playbackParameters.speed}, " +
            "playWhenReady ${player.playWhenReady}" + (player.playerError?.let { ", error ${it.errorCodeName}" } ?: ""))
    }

    /**
     * Returns once the state is anything but buffering, so a load that fails into the idle state
     * also ends the wait.
     */
    private fun waitForLoad(player: Player) = idleUntil { player.playbackState != Player.STATE_BUFFERING }

    @Test
    fun run() {
        val link = System.getProperty("link")
        // Without a link, the test prints a hint and passes without playing anything.
        if (link.isNullOrBlank()) {
            println("No link given: pass -Dlink=file:///path/to/media")
            return
        }
        val host = Robolectric.buildActivity(HostActivity::class.java).setup()
        val control = ExoPlayerVideoView(
            host.get(), LayoutItemDefinition(Gravity.CENTER), Uri.parse(link), option("position", "0").toInt(),
            option("controls", "true").toBoolean(), option("rate", "100").toFloat(), option("autoPlay", "true").toBoolean(),
            option("fullscreen", "false").toBoolean(), "", SelectMediaDialog(), object : IGxEdit {}
        )
        host.get().control = control
        host.get().setContentView(control)
        val player = (control.getChildAt(0) as PlayerView).player as ExoPlayer
        waitForLoad(player)
        report("embedded, loaded", player)
        // Pausing and resuming the host reaches the control through HostActivity. The resumed
        // report reads the player again, because a pause at position 0 releases and replaces it.
        host.pause()
        report("host paused", player)
        host.resume()
        report("host resumed", (control.getChildAt(0) as PlayerView).player!!)

        control.findViewById<View>(androidx.media3.ui.R.id.exo_fullscreen).performClick()
        // The click goes through ActivityLauncher, so the shadow only records the intent and does
        // not run it.
        val intent = shadowOf(host.get()).nextStartedActivity
        val extras = intent.extras!!
        // Keys are sorted so the printed extras keep a stable order.
        println("fullscreen: ActivityLauncher started ${intent.component?.className} with " +
            extras.keySet().sorted().joinToString { "$it=${extras.get(it)}" })
        val fullscreen = Robolectric.buildActivity(ExoPlayerVideoViewActivity::class.java, intent).create().start().resume().get()
        // A null view means the activity finished without a player, as it does for a blank or
        // YouTube link.
        val fullscreenPlayer = fullscreen.findViewById<PlayerView>(R.id.playerView)?.player ?: return println("fullscreen: no player")
        waitForLoad(fullscreenPlayer)
        report("fullscreen, loaded", fullscreenPlayer)
    }
}
