/*
 * A Robolectric shadow fixes the IVS player at 42 000 ms of 120 000 ms, so the seek bar and the
 * saved resume position have known values. host() starts the video screen from
 * stubs/examples/video.json with a VideoStep whose player number picks the view: 7 for the YouTube
 * WebView, 1 for ExoPlayer and 8 for IVS. The tests then look at what each view loads, the window
 * state, and lesson step 603 in CourseServer's state.
 */
package com.obvomex.ObvoMex.ecourse.ui.activity

import android.content.pm.ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
import android.content.pm.ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
import android.os.Looper
import android.view.View
import android.view.WindowManager
import android.webkit.WebView
import android.widget.SeekBar
import com.amazonaws.ivs.player.MediaPlayer
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.ui.PlayerView
import com.google.android.exoplayer2.util.MimeTypes
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.obvomex.ObvoMex.R
import java.io.File
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import stubs.CourseServer
import stubs.Host

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ECourseVideoPlayerActivityTest.IvsAt42s::class])
class ECourseVideoPlayerActivityTest {
    /** The IVS player stands at 42 s of 120 s (its native code does nothing here). */
    @Implements(value = MediaPlayer::class, isInAndroidSdk = false)
    class IvsAt42s {
        @Implementation
        fun getPosition() = 42_000L

        @Implementation
        fun getDuration() = 120_000L
    }

    /** The example video start file with a step of lesson step 603 (incomplete on the stand-in). */
    private fun host(player: Int, url: String, myCourse: Boolean = true, complete: Boolean = false) =
        Host(JsonParser.parseString(File("stubs/examples/video.json").readText()).asJsonObject.apply {
            addProperty("myCourse", myCourse)
            getAsJsonObject("extras").add("VideoStep", JsonParser.parseString(
                """{"id":331,"title":"T","player":$player,"url":"$url","lesson_step_id":603,"isComplete":$complete}"""))
        })

    /**
     * Reads the URI and MIME type of the item that ExoPlayer is playing.
     */
    private fun Host.item(): MediaItem.PlaybackProperties =
        activity.findViewById<PlayerView>(R.id.exoplayer).player!!.currentMediaItem!!.playbackProperties!!

    private fun step603() = CourseServer.state.getAsJsonArray("lesson_steps").map { it.asJsonObject }.first { it["id"].asInt == 603 }

    @Test
    fun youTubeEmbedsTheLinksId() {
        // A link that is not from YouTube is expected to give the literal text "null" as the embed
        // id.
        for ((url, id) in listOf("https://www.youtube.com/watch?v=dQw4w9WgXcQ" to "dQw4w9WgXcQ", "https://example.com/watch?v=abc" to "null")) {
            val web = host(7, url, myCourse = false).activity.findViewById<WebView>(R.id.youtubewebview)
            assertTrue(url, web.isShown && "src=\"https://www.youtube.com/embed/$id\"" in shadowOf(web).lastLoadData.data)
        }
    }

    @Test
    fun exoPlayerTakesProgressiveOrHlsSource() {
        // An .mp4 link is expected to play without a MIME type, and an .m3u8 link as HLS.
        for ((url, mime) in listOf("{base}storage/clip.mp4" to null, "{base}storage/live.m3u8" to MimeTypes.APPLICATION_M3U8)) {
            val item = host(1, url, myCourse = false).item()
            assertEquals(url.replace("{base}", CourseServer.start()), "${item.uri}")
            assertEquals(mime, item.mimeType)
        }
    }

    @Test
    fun vimeoLinkPlaysTheStandInsStream() {
        // The unchanged example file is expected to end up playing this stream URL served by
        // CourseServer.
        assertEquals(CourseServer.start() + "storage/76979871/master.m3u8", "${Host(File("stubs/examples/video.json")).item().uri}")
    }

    @Test
    fun ivsPlayerTogglesFullscreenAndSendsSeekPosition() {
        val h = host(8, "{base}storage/live.m3u8")
        val a = h.activity
        val toolbar = a.findViewById<View>(R.id.toolbar)
        assertTrue(a.findViewById<View>(R.id.ivsplayerView).isShown)
        assertEquals(SCREEN_ORIENTATION_PORTRAIT, a.requestedOrientation)
        h.act("click fullscreenButton")
        assertEquals(SCREEN_ORIENTATION_LANDSCAPE, a.requestedOrientation)
        assertFalse(toolbar.isShown)
        assertTrue(a.window.attributes.flags and WindowManager.LayoutParams.FLAG_FULLSCREEN != 0)
        h.act("click fullscreenButton")
        assertEquals(SCREEN_ORIENTATION_PORTRAIT, a.requestedOrientation)
        assertTrue(toolbar.isShown)

        val bar = a.findViewById<SeekBar>(R.id.seek_bar)
        // Releasing the seek bar is expected to save 42 (the shadow's 42 000 ms in seconds) as
        // resume_duration. For this IVS step, is_completed is expected to stay 0.
        shadowOf(bar).onSeekBarChangeListener.onStopTrackingTouch(bar)
        h.settle()
        assertEquals(42, step603()["resume_duration"].asInt)
        assertEquals(0, step603()["is_completed"].asInt)

        // Play polls the seek bar on the main thread, in one loop however often it is tapped, until the screen stops.
        val play = a.findViewById<View>(R.id.play_button_view)
        play.performClick()
        play.performClick()
        // Robolectric's main looper is paused, so the polling posted by the taps has not run yet
        // and the progress is still 0.
        Thread.sleep(200)
        assertEquals(0, bar.progress)
        h.settle()
        // After settling, the bar reads max 120 and progress 42 from the shadow's values in
        // seconds.
        assertEquals(120 to 42, bar.max to bar.progress)
        // Stopping the screen and then advancing the main looper by 1 s leaves the reset progress
        // at 0, which shows the polling has ended.
        h.controller.pause().stop()
        bar.progress = 0
        Thread.sleep(200)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertEquals(0, bar.progress)
    }

    @Test
    fun openingIncompleteStepMarksIt() {
        host(1, "{base}storage/clip.mp4")
        // Opening an incomplete step with player 1 is expected to set is_completed to 1 on the
        // server.
        assertEquals(1, step603()["is_completed"].asInt)
        // A step already marked complete sends no v3 request.
        host(1, "{base}storage/clip.mp4", complete = true)
        assertTrue(CourseServer.takeRequests().none { it.path.startsWith("v3/") })
        // Without a VideoStep in the extras, no v3 request is sent either.
        Host(JsonParser.parseString(File("stubs/examples/video.json").readText()).asJsonObject.apply { add("extras", JsonObject()) })
        assertTrue(CourseServer.takeRequests().none { it.path.startsWith("v3/") })
    }
}
