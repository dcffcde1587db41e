/*
 * Plays a single media link fullscreen in its own activity, configured entirely from Intent
 * extras. onCreate validates the link, hands YouTube links to the YouTube app, applies the
 * requested orientation, then builds the view and the player in that order. The lifecycle
 * callbacks save the position in milliseconds on pause, seek back to it and play on resume, rewind
 * on stop, and release the player on destroy. Playback rate is a percentage where 100 is normal
 * speed.
 */
package com.genexus.android.exoplayer

import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.view.Window
import androidx.annotation.OptIn
import androidx.appcompat.app.AppCompatActivity
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackParameters
import androidx.media3.common.Player
import androidx.media3.common.util.UnstableApi
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView
import com.genexus.android.core.activities.ActivityHelper
import com.genexus.android.core.base.metadata.GenexusApplication
import com.genexus.android.core.base.metadata.enums.Orientation
import com.genexus.android.core.base.services.Services
import com.genexus.android.core.common.ContextHelper
import com.genexus.android.core.controls.video.VideoUtils

class ExoPlayerVideoViewActivity : AppCompatActivity(), Player.Listener {
    companion object {
        const val INTENT_EXTRA_LINK = "Link"
        const val INTENT_EXTRA_IS_AUDIO = "IsAudio"
        const val INTENT_EXTRA_SHOW_BUTTONS = "ShowButtons"
        const val INTENT_EXTRA_ORIENTATION = "Orientation"
        const val INTENT_EXTRA_CURRENT_POSITION = "CurrentPosition"
        const val INTENT_EXTRA_AUTO_PLAY = "AutoPlay"
        const val INTENT_EXTRA_PLAYBACK_RATE = "PlaybackRate"
    }

    private var playerView: PlayerView? = null
    private var player: ExoPlayer? = null
    private val application: GenexusApplication = Services.Application.get()

    private lateinit var videoUri: Uri
    private var isAudio: Boolean = false
    private var showButtons: Boolean = false
    /**
     * Defaults to playing; only an explicit AutoPlay extra turns this off.
     */
    private var autoPlay: Boolean = true
    private var playbackRate: Float = 100f
    /**
     * Kept in milliseconds, both when read from the intent and when saved in onPause.
     */
    private var currentPosition: Int = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        // Window features must be requested before the content view exists, hence before
        // super.onCreate and setContentView.
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE)
        super.onCreate(savedInstanceState)

        intent.getStringExtra(INTENT_EXTRA_LINK).let {
            // A missing or blank link ends the activity before any player is created, so videoUri
            // stays uninitialized only on paths that finish.
            if (it.isNullOrBlank()) {
                Services.Log.error("Error on getting link blank or empty")
                finish()
                return
            }

            val url = Uri.parse(it)
            if (url == Uri.EMPTY) {
                Services.Log.error("Error on getting URL")
                finish()
                return
            }

            videoUri = url
        }

        if (intent.hasExtra(INTENT_EXTRA_IS_AUDIO))
            isAudio = intent.getBooleanExtra(INTENT_EXTRA_IS_AUDIO, false)

        if (intent.hasExtra(INTENT_EXTRA_SHOW_BUTTONS))
            showButtons = intent.getBooleanExtra(INTENT_EXTRA_SHOW_BUTTONS, false)

        val orientation = intent.getStringExtra(INTENT_EXTRA_ORIENTATION)
        // Each extra overrides its default only when present.
        if (intent.hasExtra(INTENT_EXTRA_CURRENT_POSITION))
            currentPosition = intent.getIntExtra(INTENT_EXTRA_CURRENT_POSITION, 0)

        if (intent.hasExtra(INTENT_EXTRA_AUTO_PLAY))
            autoPlay = intent.getBooleanExtra(INTENT_EXTRA_AUTO_PLAY, true)

        if (intent.hasExtra(INTENT_EXTRA_PLAYBACK_RATE))
            playbackRate = intent.getFloatExtra(INTENT_EXTRA_PLAYBACK_RATE, 100f)

        // YouTube links are never played here; the activity finishes whether or not the YouTube
        // app could be opened.
        if (VideoUtils.isYouTubeUrl(videoUri.toString())) {
            this.viewInYouTubeApp(videoUri)
            finish()
            return
        }

        if (isAudio) {
            // Audio keeps the device's current orientation, though an explicit Orientation extra
            // below overrides it.
            ActivityHelper.setOrientation(this, application, Services.Device.getScreenOrientation())
        }

        orientation?.apply {
            val finalOrientation =
                if (this == Orientation.LANDSCAPE.toString())
                    Orientation.LANDSCAPE
                else
                    Orientation.PORTRAIT

            ActivityHelper.setOrientation(this@ExoPlayerVideoViewActivity, application, finalOrientation)
        }

        // setupLayout must precede setupPlayer, which attaches the new player to the view found
        // there.
        setupLayout()
        setupPlayer()

        if (autoPlay)
            startVideo()
    }

    override fun onResume() {
        super.onResume()
        player?.let {
            // Playback resumes on every resume regardless of autoPlay, seeking first only when a
            // non-zero position was saved.
            if (currentPosition > 0)
                it.seekTo(currentPosition.toLong())
            startVideo()
        }
    }

    override fun onPause() {
        super.onPause()

        // Saved before pausing so that onResume can seek back to it; with no player the saved
        // position becomes 0.
        currentPosition = player?.currentPosition?.toInt() ?: 0
        player?.pause()
        playerView?.onPause()
    }

    override fun onStop() {
        super.onStop()
        // Rewinds on stop, but the position saved earlier in onPause still drives the seek on the
        // next resume.
        player?.apply { seekTo(0L) }
        player?.pause()
    }

    override fun onDestroy() {
        super.onDestroy()
        player?.release()
    }

    @OptIn(UnstableApi::class)
    private fun setupLayout() {
        setContentView(R.layout.exoplayer_video_view_layout)
        playerView = findViewById(R.id.playerView)
        playerView?.apply {
            setShowBuffering(PlayerView.SHOW_BUFFERING_ALWAYS)
            useController = showButtons
            // The fullscreen button closes the activity, returning to the embedded view.
            setFullscreenButtonClickListener { finish() }

            /*
            * The fullscreen button closes this activity, like pressing <back>;
            * next and previous buttons are not shown
            */
            setShowPreviousButton(false)
            setShowNextButton(false)
        }
    }

    private fun viewInYouTubeApp(url: Uri) {
        // The video id comes from the v query parameter, e.g. watch?v=abc gives abc, otherwise
        // from the last path segment, e.g. youtu.be/abc gives abc.
        val videoId = url.getQueryParameter("v") ?: url.lastPathSegment
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse("vnd.youtube:$videoId"))
        val info = ContextHelper(this).queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY.toLong())
        // The intent is started only if some installed activity can handle it; otherwise nothing
        // opens.
        if (info.isNotEmpty()) {
            startActivity(intent)
        }
    }

    private fun startVideo() {
        player?.play()
    }

    private fun setupPlayer() {
        player = ExoPlayer.Builder(this).build().also {
            playerView?.player = it
            it.addMediaItem(MediaItem.fromUri(videoUri))
        }
        // The rate is applied before prepare, so playback starts at the requested speed.
        updatePlaybackRate(playbackRate)
        player?.prepare()
    }

    private fun updatePlaybackRate(playbackRate: Float) {
        player?.apply {
            // 0 is ignored; otherwise the percentage becomes a speed factor, e.g. 50 gives 0.5x.
            if (playbackRate != 0f) {
                setPlaybackParameters(PlaybackParameters(playbackRate / 100f))
            }
        }
    }
}
