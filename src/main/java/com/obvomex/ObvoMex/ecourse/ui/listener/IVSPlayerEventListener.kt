/*
 * Callbacks that IVSPlayer.addListener forwards from the SDK listener, one per event of the same
 * name; times and durations are milliseconds, and cue events never arrive.
 */
package com.obvomex.ObvoMex.ecourse.ui.listener

import com.amazonaws.ivs.player.Player
import com.amazonaws.ivs.player.PlayerException
import com.amazonaws.ivs.player.Quality

/** The IVS player events the video screen handles (see IVSPlayer.addListener). */
interface IVSPlayerEventListener {
    fun onQualityChanged(quality: Quality)
    fun onStateChanged(state: Player.State)
    fun onRebuffering()
    fun onSeekCompleted(time: Long)
    fun onVideoSizeChanged(width: Int, height: Int)
    fun onError(exception: PlayerException)
    fun onDurationChanged(duration: Long)
}
