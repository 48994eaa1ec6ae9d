package com.obvomex.ObvoMex.IVSPlayer

import android.content.Context
import android.net.Uri
import android.widget.ImageView
import android.widget.SeekBar
import com.amazonaws.ivs.player.Cue
import com.amazonaws.ivs.player.Player
import com.amazonaws.ivs.player.PlayerException
import com.amazonaws.ivs.player.PlayerView
import com.amazonaws.ivs.player.Quality
import com.obvomex.ObvoMex.R
import com.obvomex.ObvoMex.ecourse.ui.listener.IVSPlayerEventListener

/**
 * The IVS player held by the screen's PlayerView, driven by the screen's own controls.
 * Times are in milliseconds.
 */
class IVSPlayer(context: Context) {
    private var player: Player? = null
    var url: String = ""

    /** Takes the view's player, turns off the SDK's own controls and resets ours. */
    fun setUpActionButtons(playerView: PlayerView?, fullscreenButton: ImageView?, seekBar: SeekBar?, playButton: ImageView?) {
        player = playerView?.player
        playerView?.controlsEnabled = false
        fullscreenButton?.setImageResource(R.drawable.ic_fullscreen_expand)
        seekBar?.progress = 0
        playButton?.setImageResource(R.drawable.exo_controls_play)
    }

    /** Keeps the URL (see url) and loads it. */
    fun loadURL(url: String) {
        this.url = url
        load(url)
    }

    fun load(url: String) {
        player?.load(Uri.parse(url))
    }

    /** Forwards the SDK's events to [listener]; cues, metadata and analytics are dropped. */
    fun addListener(listener: IVSPlayerEventListener) {
        player?.addListener(object : Player.Listener() {
            override fun onCue(cue: Cue) {}
            override fun onDurationChanged(duration: Long) = listener.onDurationChanged(duration)
            override fun onStateChanged(state: Player.State) = listener.onStateChanged(state)
            override fun onError(exception: PlayerException) = listener.onError(exception)
            override fun onRebuffering() = listener.onRebuffering()
            override fun onSeekCompleted(time: Long) = listener.onSeekCompleted(time)
            override fun onVideoSizeChanged(width: Int, height: Int) = listener.onVideoSizeChanged(width, height)
            override fun onQualityChanged(quality: Quality) = listener.onQualityChanged(quality)
        })
    }

    /** Takes the seek bar's Int milliseconds as well as the player's Long ones. */
    fun seekTo(position: Number) {
        player?.seekTo(position.toLong())
    }

    val duration: Long get() = player?.duration ?: 0L
    val currentPosition: Long get() = player?.position ?: 0L

    /** True while playing. */
    val playerStatus: Boolean get() = player?.state == Player.State.PLAYING

    fun play() {
        player?.play()
    }

    fun pause() {
        player?.pause()
    }
}
