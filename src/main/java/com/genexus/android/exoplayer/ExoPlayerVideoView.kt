/*
 * Embeds a Media3 ExoPlayer inside a layout cell and keeps it in step with the host activity's
 * lifecycle. Attaching to a window first builds the player and its PlayerView, then loads the
 * media, restores the saved position, applies the rate and auto-play, and installs listeners.
 * notifyEvent pauses, releases or re-prepares the player as the activity pauses, resumes or its
 * parent grid pages, and currentPosition carries the position across those cycles in seconds.
 * Rates are percentages where 100 is normal speed, and the fullscreen button hands playback to a
 * separate activity.
 */
package com.genexus.android.exoplayer

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Color
import android.net.Uri
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.annotation.OptIn
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.PlaybackParameters
import androidx.media3.common.Player
import androidx.media3.common.util.UnstableApi
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView
import com.genexus.android.core.activities.ActivityLauncher
import com.genexus.android.core.base.controls.IGxControlNotifyEvents
import com.genexus.android.core.base.metadata.enums.Orientation
import com.genexus.android.core.base.metadata.layout.LayoutItemDefinition
import com.genexus.android.core.base.services.Services
import com.genexus.android.core.controls.IGxEdit
import com.genexus.android.core.controls.media.SelectMediaDialog
import com.genexus.android.core.controls.video.CustomMediaController
import com.genexus.android.core.controls.video.IVideoView
import java.util.concurrent.TimeUnit

@SuppressLint("ViewConstructor")
class ExoPlayerVideoView(
    context: Context,
    private val definition: LayoutItemDefinition,
    private val videoUri: Uri,
    private var currentPosition: Int,
    private val showPlaybackControls: Boolean,
    private var playbackRate: Float,
    private var autoPlay: Boolean,
    private var playFullScreen: Boolean,
    @Suppress("unused")
    private val thumbnailAtt: String,
    @Suppress("unused")
    private val dialog: SelectMediaDialog,
    @Suppress("unused")
    private val owner: IGxEdit
) : FrameLayout(context), IGxControlNotifyEvents, IVideoView {

    /**
     * INIT until the first lifecycle event; notifyEvent compares against it so a repeated pause or
     * resume event is handled only once.
     */
    private enum class State { INIT, PAUSED, RESUMED }
    private var state = State.INIT

    private var mediaController: CustomMediaController? = null
    private var exoPlayer: ExoPlayer? = null

    private var playerView: PlayerView? = null
    /**
     * Set after the first automatic fullscreen launch so that re-preparing on resume does not
     * launch fullscreen again.
     */
    private var executedFullScreen = false

    @OptIn(UnstableApi::class)
    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // setupLayout must run first because prepareVideo works through the exoPlayer and
        // playerView it creates.
        setupLayout()
        prepareVideo()
    }

    override fun onViewRemoved(child: View?) {
        super.onViewRemoved(child)
        // The player is released whenever any child view is removed, and the player view's own
        // children are cleared as well.
        exoPlayer?.release()
        playerView?.removeAllViews()
    }

    @OptIn(UnstableApi::class)
    override fun notifyEvent(type: IGxControlNotifyEvents.EventType) {
        if (playerView == null || exoPlayer == null) return

        when {
            type === IGxControlNotifyEvents.EventType.ACTIVITY_PAUSED && state != State.PAUSED -> {
                // A non-zero position means playback has begun and is worth saving; a player still
                // at 0 is simply released.
                if (exoPlayer?.currentPosition!! > 0) {
                    try {
                        // Stores the position in whole seconds, e.g. 12,900 ms is saved as 12,
                        // which prepareVideo later seeks back to.
                        setCurrentPosition(getCurrentPosition())
                        pauseVideo()
                    } catch (e: IllegalStateException) {
                        /*
                         * Pausing may fail with an IllegalStateException;
                         * in that case the position is reset and the player released.
                         */
                        currentPosition = 0
                        exoPlayer?.release()
                    }
                } else {
                    exoPlayer?.release()
                }
                state = State.PAUSED
            }

            type === IGxControlNotifyEvents.EventType.ACTIVITY_RESUMED && state != State.RESUMED -> {
                // A player released on pause is built anew with its view, as on attach, then
                // prepared and sought to the saved position.
                if (exoPlayer?.isReleased == true) setupLayout()
                prepareVideo()
                state = State.RESUMED
            }

            type === IGxControlNotifyEvents.EventType.GRID_PAGE_CHANGED -> {
                // Only acts while the player view is actually visible on screen.
                if (playerView?.isShown == true) {
                    // if the parent grid is scrolling, pause the video and hide the host's
                    // controller, if any
                    pauseVideo()
                    mediaController?.hide()
                }
            }
        }
    }

    fun startVideo() {
        exoPlayer?.play()
    }

    fun pauseVideo() {
        if (exoPlayer?.isPlaying == true) {
            exoPlayer?.pause()
        }
    }

    fun stopVideo() {
        // Rewinds to the start before pausing, so a later play starts from the beginning.
        this.seekTo(0)
        exoPlayer?.pause()
    }

    fun seekTo(position: Int) {
        // Positions are in seconds, e.g. 5 becomes 5000 ms. With no player yet, the value is only
        // stored for prepareVideo to apply later.
        exoPlayer?.apply { seekTo(TimeUnit.SECONDS.toMillis(position.toLong())) } ?: setCurrentPosition(position)
    }

    fun setVideoUri(videoUri: Uri?) {
        // A null or empty URI leaves the player's playlist unchanged.
        if (videoUri == null || videoUri == Uri.EMPTY)
            return

        exoPlayer?.addMediaItem(MediaItem.fromUri(videoUri))
    }

    fun getCurrentPosition(): Int {
        exoPlayer?.let {
            // Truncates to whole seconds, so 999 ms reads as 0.
            return TimeUnit.MILLISECONDS.toSeconds(it.currentPosition).toInt()
        }
        return 0
    }

    private fun setCurrentPosition(currentPosition: Int) {
        this.currentPosition = currentPosition
    }

    fun setAutoPlay(autoPlay: Boolean) {
        this.autoPlay = autoPlay
        exoPlayer?.playWhenReady = autoPlay
    }

    fun setPlaybackRate(playbackRate: Int) {
        // The Int percentage is applied only when it differs from the current rate, which avoids
        // rebuilding the playback parameters needlessly.
        if (this.playbackRate != playbackRate.toFloat()) {
            updatePlaybackRate(playbackRate.toFloat())
        }
    }

    fun destroy() {
        exoPlayer?.release()
    }

    @OptIn(UnstableApi::class)
    private fun setupLayout() {
        // A new player is built on every attach; removing the earlier player view first releases
        // its player through onViewRemoved.
        playerView?.let { removeView(it) }
        exoPlayer = ExoPlayer.Builder(context).build()
        playerView = PlayerView(context).apply {
            setShowBuffering(PlayerView.SHOW_BUFFERING_ALWAYS)
            setBackgroundColor(Color.TRANSPARENT)
            foregroundGravity = definition.cellGravity
            player = exoPlayer
            // When controls are off, the PlayerView shows no controller at all, including the
            // fullscreen button.
            useController = showPlaybackControls
        }

        addView(
            playerView,
            0,
            LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.CENTER
            )
        )
    }

    @OptIn(UnstableApi::class)
    private fun prepareVideo() {
        // Only a new player, whose playlist is still empty, gets the video and the listener below,
        // so re-preparing on resume adds neither again.
        val newPlayer = exoPlayer?.mediaItemCount == 0
        if (newPlayer) setVideoUri(videoUri)
        exoPlayer?.prepare()
        // Seeks only when the player's position in whole seconds differs from the stored one.
        if (getCurrentPosition() != currentPosition) {
            seekTo(currentPosition)
        }

        playerView?.setFullscreenButtonClickListener {
            playInFullScreen()
        }

        if (playFullScreen && !executedFullScreen) {
            playInFullScreen()
            executedFullScreen = true
        }

        // 100 is normal speed, so the parameters are changed only for other rates.
        if (playbackRate != 100F)
            updatePlaybackRate(playbackRate)

        playerView?.let {
            it.hideController()
            it.setControllerHideOnTouch(true)

            // next and previous buttons stay hidden until there is more than one media item
            it.setShowNextButton(false)
            it.setShowPreviousButton(false)
        }


        if (autoPlay) {
            startVideo()
        }

        // The listener shows the controller whenever playback stops and hides it while playing.
        if (newPlayer) exoPlayer?.addListener(object : Player.Listener {
            override fun onIsPlayingChanged(isPlaying: Boolean) {
                if (isPlaying)
                    playerView?.hideController()
                else
                    playerView?.showController()
            }

            override fun onPlayerError(error: PlaybackException) {
                // For this error code only, a translated message replaces the player's default
                // error text.
                if (error.errorCode == PlaybackException.ERROR_CODE_IO_CLEARTEXT_NOT_PERMITTED)
                    playerView?.setCustomErrorMessage(Services.Language.getTranslation(R.string.GXM_VideoErrorTitle))
            }

            override fun onEvents(player: Player, events: Player.Events) {
                // The next and previous buttons become visible once the playlist holds more than
                // one item.
                if (player.mediaItemCount > 1) {
                    playerView?.setShowNextButton(true)
                    playerView?.setShowPreviousButton(true)
                }
            }
        })
    }

    private fun playInFullScreen() {
        // The position is passed in milliseconds, unlike the seconds kept in currentPosition, and
        // the fullscreen view is always landscape.
        ActivityLauncher.callViewVideoFullscreen(
            context,
            videoUri.toString(),
            showPlaybackControls,
            autoPlay,
            Orientation.LANDSCAPE,
            exoPlayer?.currentPosition?.toInt() ?: 0,
            playbackRate
        )
    }

    private fun updatePlaybackRate(playbackRate: Float) {
        exoPlayer?.apply {
            // A rate of 0 is ignored. Otherwise the percentage becomes a speed factor, e.g. 150
            // gives 1.5x, and is remembered as the current rate.
            if (playbackRate != 0f) {
                setPlaybackParameters(PlaybackParameters(playbackRate / 100f))
                this@ExoPlayerVideoView.playbackRate = playbackRate
            }
        }
    }
}
