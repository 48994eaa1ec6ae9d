/*
 * Plays one course step's video, choosing a renderer from the step's player field: a web view with
 * an embedded iframe for 7, an IVS player for 8, and ExoPlayer for any other value. onCreate
 * parses the step from the "VideoStep" intent extra into VideoVM and either loads the web view at
 * once or hands the URL to the view model, whose videoUrl observer then builds the IVS or
 * ExoPlayer setup. For IVS, the seek bar, play button and control overlay are wired by hand, and
 * runPlayer keeps them in step with the player through a coroutine that polls every 50 ms. Both
 * setups share the fullscreen flag, which flips between portrait with a player one third of the
 * screen tall and landscape at full screen size. Lifecycle methods pause playback, cancel the
 * polling job and release whichever player exists.
 */
package com.obvomex.ObvoMex.ecourse.ui.activity

import android.annotation.SuppressLint
import android.content.pm.ActivityInfo
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.text.TextUtils
import android.util.Log
import android.view.View
import android.view.WindowManager
import android.webkit.WebView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.SeekBar

import androidx.annotation.RequiresApi
import androidx.appcompat.app.AlertDialog
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.core.content.ContextCompat
import androidx.lifecycle.ViewModelProvider

import com.amazonaws.ivs.player.PlayerException
import com.amazonaws.ivs.player.PlayerView
import com.amazonaws.ivs.player.Quality
import com.google.android.exoplayer2.DefaultLoadControl
import com.google.android.exoplayer2.ExoPlaybackException
import com.google.android.exoplayer2.LoadControl
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory
import com.google.android.exoplayer2.source.ProgressiveMediaSource
import com.google.android.exoplayer2.source.MediaSource
import com.google.android.exoplayer2.source.TrackGroupArray
import com.google.android.exoplayer2.source.hls.HlsMediaSource
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector
import com.google.android.exoplayer2.trackselection.ExoTrackSelection
import com.google.android.exoplayer2.trackselection.TrackSelectionArray
import com.google.android.exoplayer2.trackselection.TrackSelector
import com.google.android.exoplayer2.ui.DefaultTimeBar
import com.google.android.exoplayer2.ui.PlayerView as SimpleExoPlayerView
import com.google.android.exoplayer2.upstream.BandwidthMeter
import com.google.android.exoplayer2.upstream.DataSource
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory
import com.google.android.exoplayer2.util.Util
import com.google.gson.Gson
import com.obvomex.ObvoMex.IVSPlayer.IVSPlayer
import com.obvomex.ObvoMex.R
import com.obvomex.ObvoMex.ecourse.model.Available_Courses
import com.obvomex.ObvoMex.ecourse.ui.listener.IVSPlayerEventListener
import com.obvomex.ObvoMex.ecourse.util.PrefManager
import com.obvomex.ObvoMex.ecourse.util.Utilities
import com.obvomex.ObvoMex.ecourse.util.getRealScreenSize
import com.obvomex.ObvoMex.ecourse.viewmodels.VideoVM
import com.obvomex.ObvoMex.utils.AppUtils

import java.util.regex.Matcher
import java.util.regex.Pattern

import kotlin.Pair

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

/**
 * Implements Player.EventListener only so that ExoPlayer errors reach onPlayerError; the activity
 * is registered as a listener in setUpExoPlayer alone.
 */
class ECourseVideoPlayerActivity : ECourseBaseActivity(), Player.EventListener {

    /**
     * Holds the polling coroutine from runPlayer; it is cancelled before each restart and in
     * onStop, so at most one loop updates the views.
     */
    private var job: Job? = null
    /**
     * Assigned only in setUpIVSPlayer, so a non-null value tells onStop and onDestroy that the IVS
     * path ran and the lateinit ivsPlayer is set.
     */
    private var playerView: PlayerView? = null
    private var exoMediaPlayer: SimpleExoPlayer? = null
    /**
     * Starts true so the first layout toggle switches to portrait; every toggle flips it, in both
     * the IVS and ExoPlayer paths.
     */
    private var fullscreen: Boolean = true
    private var fullscreenButton: ImageView? = null
    /**
     * Tracks whether the IVS control overlay is shown; flipped by taps on the IVS view.
     */
    private var playerControlVisibility: Boolean = true
    private lateinit var videoVM: VideoVM
    private lateinit var ivsPlayer: IVSPlayer

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_ecourse_video_player)
        initialiseView()

        // Gson returns null for a missing extra, which leaves step null and skips every player
        // set-up below.
        videoVM.step = Gson().fromJson(
                intent.getStringExtra("VideoStep"),
                Available_Courses.Result.Course.Lessons.Steps::class.java
        )
        videoVM.let {
            if (it.step != null && it.step?.url != null) {
                // A player value of 7 skips the view model and the videoUrl observer; the iframe
                // is built from the id parsed out of the URL.
                if (it.step?.player == 7) {
                    val youtubewebview = findViewById<WebView>(R.id.youtubewebview)
                    youtubewebview.visibility = View.VISIBLE
                    initYoutubeView(getVideoId(it.step?.url))
                } else {
                    // The url null check above guarantees a value at this point.
                    it.checkIsVimeoURL(it.step?.url!!)
                }
            }
        }
        // Runs on each emission of videoUrl, and each run builds a fresh player of the chosen kind
        // from the emitted string.
        videoVM.videoUrl.observe(this@ECourseVideoPlayerActivity, { response ->
            if (videoVM.step != null && videoVM.step!!.player == 8) {
                val flIVSPlayer = findViewById<ConstraintLayout>(R.id.flIVSPlayer)
                flIVSPlayer.visibility = View.VISIBLE
                setUpIVSPlayer(response)
            } else {
                val exoplayer = findViewById<SimpleExoPlayerView>(R.id.exoplayer)
                exoplayer.visibility = View.VISIBLE
                setUpExoPlayer(response)
            }
        })

        // Posts completion only for steps that are not IVS, in the user's own courses, and not yet
        // marked complete; a null step has a null player, which also passes the first check.
        if (videoVM.step?.player != 8) {
            if (PrefManager.isMyCourse) {
                if (videoVM.step?.isComplete != true) {
                    videoVM.sendPostResumeCompletion()
                }
            }
        }
    }
    /**
     * Builds the IVS path: wires the custom controls, loads the URL, reacts to player events and
     * applies the portrait layout once.
     */
    private fun setUpIVSPlayer(response: String) {
        playerView = findViewById(com.obvomex.IceNineKills.R.id.ivsplayerView)
        ivsPlayer = IVSPlayer(this)
        fullscreenButton = findViewById(R.id.fullscreenButton);
        AppUtils.changeIndeterminateProgressColor(this, findViewById(R.id.pbPlayer))
        // The view and controls go to IVSPlayer before loadURL, so the player starts with its
        // controls attached.
        ivsPlayer.setUpActionButtons(playerView, fullscreenButton, findViewById(R.id.seek_bar), findViewById(R.id.play_button_view))
        ivsPlayer.loadURL(response)
        ivsPlayer.addListener(object : IVSPlayerEventListener {
            override fun onQualityChanged(quality: Quality) {

            }

            override fun onStateChanged(state: com.amazonaws.ivs.player.Player.State) {
                // On READY the placeholder background turns transparent, the spinner hides, and
                // the controls hide three seconds later.
                if (state == com.amazonaws.ivs.player.Player.State.READY) {
                    val videoPlayer = findViewById<RelativeLayout>(R.id.rlVideoPlayer)
                    videoPlayer.setBackgroundColor(Color.TRANSPARENT)

                    val pbPlayer = findViewById<ProgressBar>(R.id.pbPlayer)
                    pbPlayer.visibility = View.GONE

                    Handler().postDelayed({
                        val controller = findViewById<LinearLayout>(R.id.player_controls)
                        controller.visibility = View.GONE
                    }, 3000)
                }
            }

            @RequiresApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
            override fun onRebuffering() {
                // Five seconds after a rebuffer, seeks to the position equal to the reported
                // duration.
                Handler().postDelayed({
                    ivsPlayer.seekTo(ivsPlayer.duration)
                }, 5000)
            }

            override fun onSeekCompleted(time: Long) {

            }

            override fun onVideoSizeChanged(width: Int, height: Int) {

            }

            override fun onError(exception: PlayerException) {

            }

            override fun onDurationChanged(duration: Long) {
                // A positive duration reloads the same URL, then eight seconds later sets the seek
                // bar maximum in whole seconds, e.g. 125,400 ms gives 125.
                if (duration > 0) {
                    // Reload the URL
                    ivsPlayer.load(ivsPlayer.url);
                    // Wait for player to accumulate duration
                    Handler().postDelayed({
                        Log.e("duration", (ivsPlayer.duration / 1000).toString())
                        findViewById<SeekBar>(R.id.seek_bar)!!.max = (ivsPlayer.duration / 1000).toInt()
                    }, 8000);
                }
            }
        })

        // The initial call flips fullscreen from true to false and applies the portrait layout;
        // later taps alternate.
        changeLayoutOrientation()
        fullscreenButton!!.setOnClickListener {
            changeLayoutOrientation()
        }

        val seekBar = findViewById<SeekBar>(R.id.seek_bar)
        seekBar?.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                // The bar counts seconds while seekTo takes milliseconds, so a user drag to 42
                // seeks to 42,000; changes made by code are ignored.
                if (fromUser) ivsPlayer.seekTo(progress * 1000)
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {
                // While the thumb is dragged during playback, the button shows the play icon; the
                // pause icon returns on release.
                if (ivsPlayer.playerStatus) {
                    val playButtonView = findViewById<ImageView>(R.id.play_button_view)
                    playButtonView?.setImageDrawable(ContextCompat.getDrawable(this@ECourseVideoPlayerActivity, R.drawable.exo_controls_play))
                }
            }

            override fun onStopTrackingTouch(seekBar: SeekBar) {
                if (ivsPlayer.playerStatus) {
                    val playButtonView = findViewById<ImageView>(R.id.play_button_view)
                    playButtonView?.setImageDrawable(ContextCompat.getDrawable(this@ECourseVideoPlayerActivity, R.drawable.exo_controls_pause))
                }
                // After a drag in the user's own course, posts the current position in seconds
                // unless the step is already complete.
                if (PrefManager.isMyCourse) {
                    if (videoVM.step!!.isComplete!!) {
                    } else {
                        val sec = Utilities.getSecFromMiliSec(ivsPlayer.currentPosition)
                        videoVM.sendPostResumeCompletion(videoVM.step!!.lesson_step_id!!, sec, 1, 0, "null")
                    }
                }
            }
        })

       // When stopped, shows the pause icon, starts playback and restarts the poll loop; when
       // playing, only pauses and leaves the icon change to the running loop.
       findViewById<ImageView>(R.id.play_button_view)?.setOnClickListener(
                    object : View.OnClickListener {
                        override fun onClick(view: View?) {
                            if (!ivsPlayer.playerStatus) {
                                val playButtonView = findViewById<ImageView>(R.id.play_button_view)
                                playButtonView?.setImageDrawable(ContextCompat.getDrawable(this@ECourseVideoPlayerActivity, R.drawable.exo_controls_pause))
                                ivsPlayer.play()
                                runPlayer()
                            } else {
                                ivsPlayer.pause()
                            }
                        }
                    }
            )

        // Each tap on the video toggles the control overlay and records the new state.
        findViewById<PlayerView>(R.id.ivsplayerView)?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                if (playerControlVisibility) {
                    findViewById<LinearLayout>(R.id.player_controls)?.visibility = View.GONE
                    playerControlVisibility = false
                } else {
                    findViewById<LinearLayout>(R.id.player_controls)?.visibility = View.VISIBLE
                    playerControlVisibility = true
                }
            }
        })
    }

    /**
     * Portrait sizes the IVS view to full width and a third of the height, e.g. a 1080×2400 screen
     * gives 1080×800, with the controls anchored to the view's bottom; landscape uses the full
     * size and anchors them to the container's bottom. getRealScreenSize's first value is used as
     * width, its second as height.
     */
    private fun changeLayoutOrientation() {
        if (fullscreen) {
            setToolbarVisibility(true)
            window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
            fullscreenButton?.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_fullscreen_expand))
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
            val dimensions: Pair<Int, Int> = getRealScreenSize(this)
            findViewById<PlayerView>(R.id.ivsplayerView).layoutParams.height = dimensions.second / 3
            findViewById<PlayerView>(R.id.ivsplayerView).layoutParams.width = dimensions.first
            fullscreen = false

            // The set clones the container's current constraints, changes only the controls'
            // bottom anchor, and takes effect only when applyTo runs.
            val playerLayout: ConstraintSet = ConstraintSet()
            playerLayout.clone(findViewById<ConstraintLayout>(R.id.flIVSPlayer))
            playerLayout.connect(findViewById<LinearLayout>(R.id.player_controls).id, ConstraintSet.BOTTOM, findViewById<PlayerView>(R.id.ivsplayerView).id, ConstraintSet.BOTTOM)
            playerLayout.applyTo(findViewById<ConstraintLayout>(R.id.flIVSPlayer))
        } else {
            setToolbarVisibility(false)
            window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
            fullscreenButton?.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_fullscreen_shrink))
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
            val dimensions: Pair<Int, Int> = getRealScreenSize(this)
            findViewById<PlayerView>(R.id.ivsplayerView).layoutParams.height = dimensions.second
            findViewById<PlayerView>(R.id.ivsplayerView).layoutParams.width = dimensions.first
            fullscreen = true

            val playerLayout: ConstraintSet = ConstraintSet()
            playerLayout.clone(findViewById<ConstraintLayout>(R.id.flIVSPlayer))
            playerLayout.connect(findViewById<LinearLayout>(R.id.player_controls).id, ConstraintSet.BOTTOM, findViewById<ConstraintLayout>(R.id.flIVSPlayer).id, ConstraintSet.BOTTOM)
            playerLayout.applyTo(findViewById<ConstraintLayout>(R.id.flIVSPlayer))
        }
    }

    private fun runPlayer() {
        // runBlocking returns as soon as launch does, because a GlobalScope job is not its child,
        // so the caller is never held. The loop runs on the main thread, as it changes views,
        // until onStop cancels the job saved in job or a later tap starts it anew.
        runBlocking {
            job?.cancel()
            job = GlobalScope.launch(Dispatchers.Main) {
                while (true) {
                    // While the position differs from the duration, the bar shows both in whole
                    // seconds, e.g. 61,900 ms of 120,000 gives 61 of 120; once they match, the bar
                    // keeps its last values.
                    if (ivsPlayer.duration != ivsPlayer.currentPosition) {
                        val seek = findViewById<SeekBar>(R.id.seek_bar)
                        seek?.max = (ivsPlayer.duration / 1000).toInt()
                        seek?.progress = (ivsPlayer.currentPosition / 1000).toInt()
                        // The coroutine already runs on the main dispatcher, so runOnUiThread runs
                        // this block at once rather than posting it.
                        runOnUiThread {
                            if (ivsPlayer.playerStatus) {
                                val playButtonView = findViewById<ImageView>(R.id.play_button_view)
                                playButtonView?.setImageDrawable(ContextCompat.getDrawable(this@ECourseVideoPlayerActivity, R.drawable.exo_controls_pause))
                            }
                        }
                    }
                    // Sets the icon on each tick from the player's state, so pauses from any
                    // source show up within one tick.
                    if (ivsPlayer.playerStatus) {
                        val playButtonView = findViewById<ImageView>(R.id.play_button_view)
                        playButtonView?.setImageDrawable(ContextCompat.getDrawable(this@ECourseVideoPlayerActivity, R.drawable.exo_controls_pause))
                    } else {
                        val playButtonView = findViewById<ImageView>(R.id.play_button_view)
                        playButtonView?.setImageDrawable(ContextCompat.getDrawable(this@ECourseVideoPlayerActivity, R.drawable.exo_controls_play))
                    }
                    // Yields for 50 ms, giving about twenty view updates per second without
                    // blocking the main thread.
                    delay(50)
                }
            }
        }
    }

    private fun initialiseView() {
        setScreenTitle("Video")
        setToolbar(false)

        // The view model is scoped to this activity and must exist before onCreate reads or writes
        // videoVM.
        videoVM = ViewModelProvider(this).get(VideoVM::class.java)
    }

    // YOUTUBE video
    private fun initYoutubeView(videoId: String?) {
        try {
            val mimeType = "text/html"
            val encoding: String? = null
            // The id is concatenated into the embed URL; a null id becomes the text "null".
            val html = "<iframe width=\"1280\" height=\"720\" src=\"https://www.youtube.com/embed/" + videoId + "\" title=\"YouTube video player\" " +
                    "frameborder=\"0\" allow=\"accelerometer; autoplay; clipboard-write; encrypted-media; gyroscope; picture-in-picture\" allowfullscreen></iframe>"
            val youtubewebview: WebView = findViewById(R.id.youtubewebview)
            // A null encoding leaves loadData to use its default handling of the HTML string; the
            // web view settings are applied after this call.
            youtubewebview.loadData(html, mimeType, encoding)

            youtubewebview.settings.javaScriptEnabled = true
            youtubewebview.settings.domStorageEnabled = true
            youtubewebview.settings.builtInZoomControls = true
            youtubewebview.settings.displayZoomControls = false
            youtubewebview.settings.loadWithOverviewMode = true
            youtubewebview.settings.useWideViewPort = true
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun getVideoId(videoUrl: String?): String? {
        // A null or empty URL returns this initial value; a URL that does not match returns null
        // from getYouTubeId; any exception is printed and the current value returned.
        var result: String? = ""
        try {
            if (!TextUtils.isEmpty(videoUrl)) {
                result = getYouTubeId(videoUrl)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return result
    }

    /**
     * Extracts the YouTube video Id
     *
     * @param youTubeUrl URL of the youtube video
     * @return video Id
     */
    private fun getYouTubeId(youTubeUrl: String?): String? {
        var videoId: String? = null
        val regex =
                "^((?:https?:)?//)?((?:www|m)\\.)?((?:youtube\\.com|youtu.be|youtube-nocookie.com))(/(?:[\\w\\-]+\\?v=|feature=|watch\\?|e/|embed/|v/)?)([\\w\\-]+)(\\S+)?$"
        val pattern: Pattern = Pattern.compile(regex, Pattern.CASE_INSENSITIVE)

        val matcher: Matcher = pattern.matcher(youTubeUrl)
        // matches() requires the whole string to fit the pattern, not just part of it.
        if (matcher.matches()) {
            videoId = matcher.group(5)
        }
        return videoId
    }

    override fun onPause() {
        super.onPause()
        // Stops ExoPlayer output while in the background; the IVS player is paused in onStop
        // instead.
        exoMediaPlayer?.playWhenReady = false
    }

    /**
     * Any ExoPlayer error shows a cancelable dialog; the player is left as it is.
     */
    override fun onPlayerError(error: ExoPlaybackException) {
        val builder: AlertDialog.Builder = AlertDialog.Builder(this)
        builder.setTitle("Could not able to play video")
        builder.setMessage("It seems that something is going wrong.\nPlease try again.")
        builder.setCancelable(true)
        val dialog: AlertDialog = builder.create()
        dialog.show()
    }

    /**
     * Releases ExoPlayer if it was built; otherwise releases any player attached to the IVS view.
     */
    override fun onDestroy() {
        super.onDestroy()
        if (exoMediaPlayer != null) {
            exoMediaPlayer?.release()
        }
        else {
            if(playerView != null) {
                if (playerView != null && playerView?.player != null) playerView?.player?.release()
            }
        }
    }

    override fun onStop() {
        super.onStop()
        // Stops the poll loop so it does not keep touching views while the activity is not
        // visible.
        job?.apply {
            if (isActive) {
                cancel()
            }
        }
        // A non-null playerView means setUpIVSPlayer assigned ivsPlayer, so this access cannot hit
        // an uninitialised lateinit.
        if (playerView != null) ivsPlayer.pause()
    }

    // ExoPlayer
    @SuppressLint("ClickableViewAccessibility")
    private fun setUpExoPlayer(response: String) {
        // Adaptive track selection together with the bandwidth meter lets ExoPlayer switch quality
        // levels for adaptive streams.
        val bandwidthMeter: BandwidthMeter = DefaultBandwidthMeter()
        val videoTrackSelectionFactory: ExoTrackSelection.Factory = AdaptiveTrackSelection.Factory()
        val trackSelector: TrackSelector = DefaultTrackSelector(videoTrackSelectionFactory)
        //Initialize the player

        val loadControl: LoadControl = DefaultLoadControl()
        exoMediaPlayer = SimpleExoPlayer.Builder(this).setTrackSelector(trackSelector).setLoadControl(loadControl).setBandwidthMeter(bandwidthMeter).build()

        val exoPlayer = findViewById<SimpleExoPlayerView>(R.id.exoplayer)
        // Attaching the player to the view gives it ExoPlayer's built-in controls, including
        // exo_progress and exo_fullscreen_icon used below.
        exoPlayer.player = exoMediaPlayer
        findViewById<SimpleExoPlayerView>(R.id.exoplayer).keepScreenOn = true

        // Any URL containing "m3u8" takes the HLS source, e.g. ".../index.m3u8?token=x"; every
        // other URL is played as a progressive file.
        if (response.contains("m3u8")) {
            val videoUri = Uri.parse(response)

            val mediaSource = buildMediaSource(videoUri)
            exoMediaPlayer?.prepare(mediaSource)
        } else {
            //Prepare the player with the source and URL
            val mediaSource: MediaSource = ProgressiveMediaSource.Factory(
                    DefaultDataSourceFactory(this, Util.getUserAgent(this, "ExoPlayer")),
                    DefaultExtractorsFactory()
            ).createMediaSource(Uri.parse(response))
            exoMediaPlayer?.prepare(mediaSource)
        }

        // Registers the activity so onPlayerError can show its dialog.
        exoMediaPlayer?.addListener(this)

        findViewById<SimpleExoPlayerView>(R.id.exoplayer).requestFocus()
        // Playback starts as soon as the source is prepared enough to play.
        exoMediaPlayer?.playWhenReady = true

        val seekBar: DefaultTimeBar = findViewById<SimpleExoPlayerView>(R.id.exoplayer).findViewById(R.id.exo_progress)

        // change progress-bar color
        seekBar.apply {
            setBackgroundColor(resources.getColor(R.color.transparent))
            // The stored primary color must be a string Color.parseColor accepts, such as
            // "#RRGGBB", or parseColor throws.
            setScrubberColor(Color.parseColor(PrefManager.getPrimaryColor()))
            setPlayedColor(Color.parseColor(PrefManager.getPrimaryColor()))
            setUnplayedColor(resources.getColor(R.color.grey))
            setBufferedColor(resources.getColor(R.color.card_back_trans))
        }

        // Unlike the IVS path, no layout is applied up front, so the first tap goes to portrait;
        // the toggle resizes the view but leaves constraints unchanged.
        fullscreenButton = findViewById<SimpleExoPlayerView>(R.id.exoplayer).findViewById(R.id.exo_fullscreen_icon)
        fullscreenButton!!.setOnClickListener {
            if (fullscreen) {
                setToolbarVisibility(true)
                window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
                fullscreenButton!!.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_fullscreen_expand))
                requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                val dimensions = getRealScreenSize(this)
                findViewById<SimpleExoPlayerView>(R.id.exoplayer).layoutParams.height = dimensions.second / 3
                findViewById<SimpleExoPlayerView>(R.id.exoplayer).layoutParams.width = dimensions.first
                fullscreen = false
            } else {
                setToolbarVisibility(false)
                window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
                fullscreenButton!!.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_fullscreen_shrink))
                requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
                val dimensions: Pair<Int, Int> = getRealScreenSize(this)
                findViewById<SimpleExoPlayerView>(R.id.exoplayer).layoutParams.height = dimensions.second
                findViewById<SimpleExoPlayerView>(R.id.exoplayer).layoutParams.width = dimensions.first
                fullscreen = true
            }
        }
    }

    override fun onLoadingChanged(isLoading: Boolean) {
    }

    override fun onPlayerStateChanged(playWhenReady: Boolean, playbackState: Int) {
    }

    override fun onTracksChanged(trackGroups: TrackGroupArray, trackSelections: TrackSelectionArray) {
    }

    /**
     * Builds an HLS source whose segments load through a default data source with an "ExoPlayer"
     * user agent.
     */
    private fun buildMediaSource(uri: Uri): MediaSource {
        val dataSourceFactory: DataSource.Factory = DefaultDataSourceFactory(this, Util.getUserAgent(this, "ExoPlayer"))
        return HlsMediaSource.Factory(dataSourceFactory).createMediaSource(uri)
    }
}
