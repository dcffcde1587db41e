/*
 * Drives ExoPlayerVideoViewActivity under Robolectric through intent extras and checks the
 * ExoPlayer it puts on its PlayerView. Each test builds an intent with launch and takes the
 * activity through as much of its lifecycle as the case needs. It then reads the player state, the
 * requested orientation, the logs or the recorded started activities. Positions in these extras
 * are milliseconds and rates are percentages, so 3000 means 3 s and 50 means half speed.
 */
package com.genexus.android.exoplayer

import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import androidx.core.os.bundleOf
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView
import com.genexus.android.exoplayer.ExoPlayerVideoViewActivity.Companion.INTENT_EXTRA_AUTO_PLAY
import com.genexus.android.exoplayer.ExoPlayerVideoViewActivity.Companion.INTENT_EXTRA_CURRENT_POSITION
import com.genexus.android.exoplayer.ExoPlayerVideoViewActivity.Companion.INTENT_EXTRA_IS_AUDIO
import com.genexus.android.exoplayer.ExoPlayerVideoViewActivity.Companion.INTENT_EXTRA_LINK
import com.genexus.android.exoplayer.ExoPlayerVideoViewActivity.Companion.INTENT_EXTRA_ORIENTATION
import com.genexus.android.exoplayer.ExoPlayerVideoViewActivity.Companion.INTENT_EXTRA_PLAYBACK_RATE
import com.genexus.android.exoplayer.ExoPlayerVideoViewActivity.Companion.INTENT_EXTRA_SHOW_BUTTONS
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class ExoPlayerVideoViewActivityTest {
    /**
     * Twenty seconds of silence, which is long enough for every seek in these tests; the furthest
     * seek is 9000 ms.
     */
    private val clip = wavFile(20)

    /**
     * Returns the controller without running any lifecycle step, so each test chooses how far to
     * go. bundleOf stores each value under the extra type that matches its Kotlin type, so 50f
     * becomes a float extra and 3000 an int extra.
     */
    private fun launch(vararg extras: Pair<String, Any>): ActivityController<ExoPlayerVideoViewActivity> {
        val intent = Intent(RuntimeEnvironment.getApplication(), ExoPlayerVideoViewActivity::class.java)
        return Robolectric.buildActivity(ExoPlayerVideoViewActivity::class.java, intent.putExtras(bundleOf(*extras)))
    }

    /**
     * Null when the activity finished before setting its layout, which the early-exit tests check
     * with assertNull.
     */
    private fun ExoPlayerVideoViewActivity.playerView() = findViewById<PlayerView>(R.id.playerView)
    /**
     * Cast so tests can read isReleased; this throws on an activity that finished without a player
     * view.
     */
    private fun ExoPlayerVideoViewActivity.player() = playerView().player as ExoPlayer

    @Test
    fun linkPlaysAtRateFromSavedPosition() {
        val activity = launch(
            INTENT_EXTRA_LINK to clip.toString(),
            INTENT_EXTRA_PLAYBACK_RATE to 50f,
            INTENT_EXTRA_CURRENT_POSITION to 3000,
            INTENT_EXTRA_SHOW_BUTTONS to true
        ).create().start().resume().get()
        val player = activity.player()
        assertEquals(clip, player.currentMediaItem!!.localConfiguration!!.uri)
        // A rate extra of 50 percent gives speed 0.5.
        assertEquals(0.5f, player.playbackParameters.speed)
        // The start position is taken from the extra as given, 3000 ms, with no scaling.
        assertEquals(3000L, player.currentPosition)
        assertTrue(player.playWhenReady)
        assertTrue(activity.playerView().useController)
        // Waits for the WAV to load, so a link the player cannot open fails here.
        idleUntil { player.playbackState == Player.STATE_READY }
    }

    @Test
    fun defaultsAndAutoPlayOff() {
        // Only create runs. With no rate or show-buttons extra, the player should run at speed 1
        // and hide its controller.
        val activity = launch(INTENT_EXTRA_LINK to clip.toString(), INTENT_EXTRA_AUTO_PLAY to false).create().get()
        val player = activity.player()
        assertFalse(player.playWhenReady)
        assertEquals(1f, player.playbackParameters.speed)
        assertFalse(activity.playerView().useController)
    }

    @Test
    fun missingOrBlankLinkFinishesWithoutPlayer() {
        // Two cases: no link extra at all, and a link of one space, which counts as blank.
        for (extras in listOf(arrayOf(), arrayOf(INTENT_EXTRA_LINK to " "))) {
            // Cleared each round so that single() sees only the log from this launch.
            ShadowLog.clear()
            val activity = launch(*extras).create().get()
            assertTrue(activity.isFinishing)
            assertNull(activity.playerView())
            // The tag Services is the one the Services.Log stub writes under.
            assertEquals("Error on getting link blank or empty", ShadowLog.getLogsForTag("Services").single().msg)
        }
    }

    @Test
    fun youTubeLinkOpensTheAppWhenOneHandlesIt() {
        val app = RuntimeEnvironment.getApplication()
        val youTubeApp = Intent(Intent.ACTION_VIEW, Uri.parse("vnd.youtube:abc"))
        // Registers a handler only for vnd.youtube:abc, so the package manager reports an app for
        // that exact intent and for no other.
        shadowOf(app.packageManager).addResolveInfoForIntent(youTubeApp, ResolveInfo())
        // Both the watch?v= form and the short youtu.be form must reduce to the id abc and open
        // vnd.youtube:abc.
        for (link in listOf("https://www.youtube.com/watch?v=abc", "https://youtu.be/abc")) {
            val activity = launch(INTENT_EXTRA_LINK to link).create().get()
            assertTrue(activity.isFinishing)
            assertNull(activity.playerView())
            assertEquals(youTubeApp.data, shadowOf(activity).nextStartedActivity.data)
        }
        // No handler exists for vnd.youtube:xyz, so the activity still finishes but starts
        // nothing. nextStartedActivity pops one recorded start per call, so null here means this
        // launch added none.
        val activity = launch(INTENT_EXTRA_LINK to "https://youtu.be/xyz").create().get()
        assertTrue(activity.isFinishing)
        assertNull(shadowOf(activity).nextStartedActivity)
    }

    @Test
    fun orientationFollowsExtraOrDevice() {
        fun orientation(vararg extras: Pair<String, Any>) =
            launch(INTENT_EXTRA_LINK to clip.toString(), *extras).create().get().requestedOrientation
        val landscape = INTENT_EXTRA_ORIENTATION to "LANDSCAPE"
        val audio = INTENT_EXTRA_IS_AUDIO to true
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, orientation(landscape))
        // Any value other than LANDSCAPE gives portrait.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, orientation(INTENT_EXTRA_ORIENTATION to "other"))
        // With no orientation extra and no audio flag, the choice is left to the system.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, orientation())
        // The qualifier change stays in effect for later launches in this test. With the audio
        // flag and no orientation extra, the activity follows the device, which the
        // Services.Device stub reads from the configuration.
        RuntimeEnvironment.setQualifiers("+land")
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, orientation(audio))
        RuntimeEnvironment.setQualifiers("+port")
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, orientation(audio))
        // An explicit orientation wins over the device's portrait, even for audio.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, orientation(audio, landscape))
    }

    @Test
    fun lifecycleSavesSeeksRewindsAndReleases() {
        val controller = launch(INTENT_EXTRA_LINK to clip.toString()).create().start().resume()
        val player = controller.get().player()
        // Seeks to 4200 ms; the pause that follows should save this position.
        player.seekTo(4200)
        controller.pause()
        assertFalse(player.playWhenReady)
        // Moves away while paused, so the resume below must restore the saved 4200 ms rather than
        // keep 9000.
        player.seekTo(9000)
        controller.resume()
        assertEquals(4200L, player.currentPosition)
        assertTrue(player.playWhenReady)
        // Stopping rewinds to 0 and leaves the player paused; destroy then releases it.
        controller.pause().stop()
        assertEquals(0L, player.currentPosition)
        assertFalse(player.playWhenReady)
        controller.destroy()
        assertTrue(player.isReleased)
    }

    @Test
    fun fullscreenButtonFinishes() {
        // setup runs create through resume and makes the view visible, so the media3 fullscreen
        // button can take a click. The test expects that click to close the activity.
        val activity = launch(INTENT_EXTRA_LINK to clip.toString(), INTENT_EXTRA_SHOW_BUTTONS to true).setup().get()
        activity.findViewById<android.view.View>(androidx.media3.ui.R.id.exo_fullscreen).performClick()
        assertTrue(activity.isFinishing)
    }
}
