/*
 * Tests ExoPlayerVideoView embedded in a plain Robolectric Activity. Each test builds the control
 * with attach and then drives it through notifyEvent and its public methods. It checks the
 * ExoPlayer held by the control's child PlayerView. Unlike the activity's extras, positions given
 * to or read from the view are whole seconds, while rates are percentages.
 */
package com.genexus.android.exoplayer

import android.app.Activity
import android.net.Uri
import android.view.Gravity
import android.view.View
import android.widget.TextView
import androidx.media3.common.PlaybackException
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView
import com.genexus.android.core.base.controls.IGxControlNotifyEvents.EventType
import com.genexus.android.core.base.metadata.layout.LayoutItemDefinition
import com.genexus.android.core.controls.IGxEdit
import com.genexus.android.core.controls.media.SelectMediaDialog
import com.genexus.android.exoplayer.ExoPlayerVideoViewActivity.Companion.INTENT_EXTRA_AUTO_PLAY
import com.genexus.android.exoplayer.ExoPlayerVideoViewActivity.Companion.INTENT_EXTRA_CURRENT_POSITION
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
import org.robolectric.Shadows.shadowOf
import java.io.IOException
import java.net.URL
import java.net.URLConnection
import java.net.URLStreamHandler

@RunWith(RobolectricTestRunner::class)
class ExoPlayerVideoViewTest {
    /**
     * Twenty-second clip; position 3 in attach means 3000 ms.
     */
    private val clip = wavFile(20)
    /**
     * Reassigned by each attach, so after a second attach shadowOf(activity) looks at the newer
     * host.
     */
    private lateinit var activity: Activity

    /**
     * The defaults describe an embedded control: start at 0, rate 100 percent, auto play on, no
     * fullscreen. The tests read the player right after setContentView attaches the view, with no
     * idling first.
     */
    private fun attach(
        position: Int = 0, rate: Float = 100f, autoPlay: Boolean = true, fullScreen: Boolean = false, uri: Uri = clip
    ): ExoPlayerVideoView {
        activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val view = ExoPlayerVideoView(
            activity, LayoutItemDefinition(Gravity.CENTER), uri, position, true, rate, autoPlay, fullScreen,
            "", SelectMediaDialog(), object : IGxEdit {}
        )
        activity.setContentView(view)
        return view
    }

    /**
     * The PlayerView is expected to be the only child; the reattach check asserts that childCount
     * stays 1.
     */
    private val ExoPlayerVideoView.playerView get() = getChildAt(0) as PlayerView
    /**
     * Read fresh on each access, because a detach, or a pause at the start, replaces the player.
     */
    private val ExoPlayerVideoView.player get() = playerView.player as ExoPlayer

    @Test
    fun attachLoadsSeeksAppliesRateAndPlays() {
        val view = attach(position = 3, rate = 150f)
        val player = view.player
        assertEquals(clip, player.currentMediaItem!!.localConfiguration!!.uri)
        // Position 3 seconds becomes 3000 ms, and rate 150 becomes speed 1.5.
        assertEquals(3000L, player.currentPosition)
        assertEquals(1.5f, player.playbackParameters.speed)
        assertTrue(player.playWhenReady)
        idleUntil { player.isPlaying }
        // The controller stays hidden while the video plays; pausing should bring it back.
        assertFalse(view.playerView.isControllerFullyVisible)
        player.pause()
        idleUntil { view.playerView.isControllerFullyVisible }

        // Detaching by swapping the content view and then reattaching must release the old player
        // and build a new one. The new PlayerView replaces the old one rather than sitting beside
        // it. The local player still points to the old instance, while view.player gives the new
        // one.
        activity.setContentView(View(activity))
        activity.setContentView(view)
        assertEquals(1, view.childCount)
        assertTrue(player.isReleased)
        idleUntil { view.player.isPlaying }

        // With the default rate of 100 the speed is 1, and auto play off leaves the player paused.
        val still = attach(autoPlay = false).player
        assertEquals(1f, still.playbackParameters.speed)
        assertFalse(still.playWhenReady)
    }

    @Test
    fun pauseSavesWholeSecondsOnceAndResumeSeeksBack() {
        val view = attach()
        val player = view.player
        idleUntil { player.isPlaying }
        // 4200 ms; the pause below should save only whole seconds.
        player.seekTo(4200)
        idleUntil { player.isPlaying }
        view.notifyEvent(EventType.ACTIVITY_PAUSED)
        assertFalse(player.playWhenReady)
        player.play()
        idleUntil { player.isPlaying }
        // A second pause event while the player is playing again should leave it playing, so only
        // the first pause acts.
        view.notifyEvent(EventType.ACTIVITY_PAUSED)
        assertTrue(player.playWhenReady)
        player.seekTo(9000)
        view.notifyEvent(EventType.ACTIVITY_RESUMED)
        // Resume seeks to the saved position: 4200 ms truncated to 4 s, which is 4000 ms. It stays
        // on the same player and the same single media item.
        assertEquals(4000L, player.currentPosition)
        assertEquals(1, player.mediaItemCount)
        assertFalse(player.isReleased)
    }

    @Test
    fun pauseAtStartReleasesAndResumePlaysAgain() {
        val view = attach(autoPlay = false)
        // Paused at position 0 without having played, the control releases the player instead of
        // keeping it.
        view.notifyEvent(EventType.ACTIVITY_PAUSED)
        assertTrue(view.player.isReleased)
        view.notifyEvent(EventType.ACTIVITY_RESUMED)
        // After resume, startVideo is still needed to play; view.player reads the player that was
        // built again.
        view.startVideo()
        idleUntil { view.player.isPlaying }
    }

    @Test
    fun gridPageChangePausesShownVideo() {
        val view = attach()
        idleUntil { view.player.isPlaying }
        // Changing grid page must pause a playing video.
        view.notifyEvent(EventType.GRID_PAGE_CHANGED)
        assertFalse(view.player.playWhenReady)
    }

    @Test
    fun publicCallsDriveThePlayer() {
        val view = attach(autoPlay = false)
        val player = view.player
        view.startVideo()
        idleUntil { player.isPlaying }
        view.pauseVideo()
        assertFalse(player.playWhenReady)
        // seekTo takes seconds: 3 becomes 3000 ms.
        view.seekTo(3)
        assertEquals(3000L, player.currentPosition)
        player.seekTo(12900)
        // 12900 ms reads back as 12, truncated rather than rounded to 13.
        assertEquals(12, view.getCurrentPosition())
        view.setAutoPlay(true)
        assertTrue(player.playWhenReady)
        view.stopVideo()
        assertEquals(0L, player.currentPosition)
        assertFalse(player.playWhenReady)

        // Null and empty URIs are ignored, so the item count stays 1. A real URI is appended as a
        // second item, which makes the next button appear.
        view.setVideoUri(null)
        view.setVideoUri(Uri.EMPTY)
        assertEquals(1, player.mediaItemCount)
        view.setVideoUri(wavFile(1))
        assertEquals(2, player.mediaItemCount)
        val next = view.playerView.findViewById<View>(androidx.media3.ui.R.id.exo_next)
        idleUntil { next.visibility == View.VISIBLE }

        // 200 percent gives speed 2; the 0 that follows is ignored, so the speed stays 2.
        view.setPlaybackRate(200)
        view.setPlaybackRate(0)
        assertEquals(2f, player.playbackParameters.speed)
        view.destroy()
        assertTrue(player.isReleased)
    }

    @Test
    fun fullscreenStartsTheActivityOnceAndOnButton() {
        // With fullscreen set, attaching starts the fullscreen activity at once, through the
        // ActivityLauncher stub, which copies each argument into an extra.
        val view = attach(position = 2, rate = 150f, fullScreen = true)
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(ExoPlayerVideoViewActivity::class.java.name, started.component!!.className)
        assertEquals(clip.toString(), started.getStringExtra(INTENT_EXTRA_LINK))
        assertTrue(started.getBooleanExtra(INTENT_EXTRA_SHOW_BUTTONS, false))
        assertTrue(started.getBooleanExtra(INTENT_EXTRA_AUTO_PLAY, false))
        // The orientation extra holds the name of the Orientation value.
        assertEquals("LANDSCAPE", started.getStringExtra(INTENT_EXTRA_ORIENTATION))
        // Position goes from seconds to milliseconds: 2 becomes 2000.
        assertEquals(2000, started.getIntExtra(INTENT_EXTRA_CURRENT_POSITION, 0))
        // The rate passes through unchanged as a percentage, 150, which the activity test shows is
        // read as a fraction of 100.
        assertEquals(150f, started.getFloatExtra(INTENT_EXTRA_PLAYBACK_RATE, 0f))

        // A resume must not start the activity again; only the button does.
        view.notifyEvent(EventType.ACTIVITY_RESUMED)
        assertNull(shadowOf(activity).nextStartedActivity)
        view.playerView.findViewById<View>(androidx.media3.ui.R.id.exo_fullscreen).performClick()
        assertEquals(clip.toString(), shadowOf(activity).nextStartedActivity.getStringExtra(INTENT_EXTRA_LINK))
    }

    @Test
    fun cleartextErrorShowsTranslatedMessage() {
        // The platform refuses cleartext HTTP with this message when the app does not permit it.
        URL.setURLStreamHandlerFactory { protocol ->
            if (protocol != "http") null else object : URLStreamHandler() {
                override fun openConnection(url: URL): URLConnection =
                    throw IOException("Cleartext HTTP traffic to ${url.host} not permitted")
            }
        }
        // Loading this http link reaches the handler above and fails with the cleartext message.
        val view = attach(uri = Uri.parse("http://localhost/clip.wav"))
        idleUntil { view.player.playerError != null }
        // The player is expected to report this failure as the cleartext error code. The control
        // should show the translated title, which the Services.Language stub reads from resources,
        // in media3's error text view.
        assertEquals(PlaybackException.ERROR_CODE_IO_CLEARTEXT_NOT_PERMITTED, view.player.playerError!!.errorCode)
        val message = view.playerView.findViewById<TextView>(androidx.media3.ui.R.id.exo_error_message)
        assertEquals(activity.getString(R.string.GXM_VideoErrorTitle), message.text.toString())
    }
}
