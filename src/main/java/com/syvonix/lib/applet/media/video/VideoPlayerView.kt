package com.syvonix.lib.applet.media.video

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.syvonix.lib.applet.media.video.playercontext.PlayerContext
import com.syvonix.lib.applet.media.video.playercontext.VideoPlayer
import com.syvonix.lib.applet.model.PlayerOptions
import java.util.Locale

/**
 * A page video's controls over its picture: the poster (or the frame last shown) while the video
 * does not play, the centre play button, and the control bar (play/pause, time) that a tap on the
 * video shows or hides. They follow the player through its time updates.
 */
class VideoPlayerView(context: Context) : FrameLayout(context), VideoPlayer.TimeUpdateListener,
    PlayerContext.FrameListener {

    /** Told when the control bar is shown or hidden. */
    interface VideoControlsListener {
        fun onControlsToggled(player: PlayerContext, show: Boolean)
    }

    private val poster = ImageView(context)
    private val centerPlay = ImageView(context).apply { setImageResource(android.R.drawable.ic_media_play) }
    private val playButton = ImageView(context).apply { setImageResource(android.R.drawable.ic_media_play) }
    private val time = TextView(context).apply { setTextColor(Color.WHITE) }
    private val bar = LinearLayout(context).apply {
        gravity = Gravity.CENTER_VERTICAL
        addView(playButton)
        addView(time)
    }
    /** The player the controls follow. */
    var player: PlayerContext? = null
        private set
    private var toggleListener: VideoControlsListener? = null
    private var barsHidden = false

    val controlBarsAlpha: Float
        get() = bar.alpha

    init {
        addView(poster, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        addView(centerPlay, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER))
        addView(bar, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM))
        setOnClickListener { toggleControlBars() }
        val play = OnClickListener {
            player?.let { if (it.isPlaying()) it.pausePlayback() else it.startFromState(context) }
        }
        centerPlay.setOnClickListener(play)
        playButton.setOnClickListener(play)
    }

    fun isControlBarsHidden(): Boolean = bar.visibility != View.VISIBLE

    fun setOnControlBarsToggleListener(listener: VideoControlsListener?) {
        toggleListener = listener
    }

    fun setObjectFitMode(mode: String) {
        poster.scaleType = when (mode) {
            "fill" -> ImageView.ScaleType.FIT_XY
            "cover" -> ImageView.ScaleType.CENTER_CROP
            else -> ImageView.ScaleType.FIT_CENTER
        }
    }

    /** The bar shows unless the options turn the controls off; the centre button while not playing. */
    fun updateControls() {
        val options = player?.getOptions()
        bar.visibility = if (options?.controls == false || barsHidden) View.GONE else View.VISIBLE
        val playing = player?.isPlaying() == true
        centerPlay.visibility = if (options?.showCenterPlayBtn != false && !playing) View.VISIBLE else View.GONE
        playButton.setImageResource(if (playing) android.R.drawable.ic_media_pause else android.R.drawable.ic_media_play)
        poster.visibility = if (playing) View.GONE else View.VISIBLE
        (parent as? VideoContainer)?.onControlsChanged()
    }

    fun onOptionsChanged(options: PlayerOptions) {
        updateControls()
    }

    /** Back to the start: no frame, no time. */
    fun reset() {
        poster.setImageBitmap(null)
        time.text = ""
        updateControls()
    }

    /** The player this view is bound to, or none (when its container lets the player go). */
    fun bind(player: PlayerContext?) {
        if (player === this.player) return
        this.player?.setFrameListener(null)
        this.player = player
        player?.setFrameListener(this)
    }

    override fun onTimeUpdate(player: VideoPlayer, position: Int, duration: Int) {
        bind(player as? PlayerContext)
        time.text = String.format(Locale.US, "%s / %s", format(position), format(duration))
        updateControls()
        (parent as? VideoContainer)?.showDanmuUntil(position)
    }

    override fun onFrameReady(frame: Bitmap?, source: String) {
        poster.setImageBitmap(frame)
    }

    private fun toggleControlBars() {
        val show = isControlBarsHidden()
        barsHidden = !show
        updateControls()
        player?.let { toggleListener?.onControlsToggled(it, show) }
    }

    private fun format(ms: Int): String = String.format(Locale.US, "%02d:%02d", ms / 60000, ms / 1000 % 60)
}
