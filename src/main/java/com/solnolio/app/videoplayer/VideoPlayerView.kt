/*
 * A React Native view that plays one media URL with Media3 ExoPlayer on a TextureView and draws
 * decoded subtitle cues in a SubtitleView stacked above it. Prop setters store the desired state
 * and push it straight into the player. The player listener turns playback changes into bridge
 * events sent through emitEvent. Readiness is reported once per item, joining the duration with
 * track lists read from the latest Tracks snapshot. A main-looper Handler drives the debounced
 * buffering event and the progress ticks, and applyAspect resizes the TextureView whenever the
 * view size, video size or resize mode changes.
 */
package com.solnolio.app.videoplayer

import android.annotation.SuppressLint
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.view.TextureView
import android.widget.FrameLayout
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.TrackSelectionOverride
import androidx.media3.common.Tracks
import androidx.media3.common.VideoSize
import androidx.media3.common.text.CueGroup
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.SubtitleView
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.ReactContext
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.WritableArray
import com.facebook.react.bridge.WritableMap
import com.facebook.react.uimanager.UIManagerHelper

/**
 * Native Android video player backed by Media3 ExoPlayer.
 *
 * It loads a URL, exposes pause/mute/resize/selectedTextTrack props,
 * emits start-loading/ready/progress/buffer/end/error/seek events, and renders the
 * decoded subtitle cues in a SubtitleView on top of the surface.
 *
 * Ownership: the view owns its [ExoPlayer] instance; [release] tears everything down.
 */
@SuppressLint("ViewConstructor")
class VideoPlayerView(
    context: Context,
) : FrameLayout(context) {

  // region — Event names
  companion object {
    /**
     * emitEvent passes these strings as the event name to VideoPlayerEvent.
     */
    const val EVENT_START_LOADING = "onPlayerItemStartLoading"
    const val EVENT_READY = "onPlayerItemReady"
    const val EVENT_BUFFER = "onBuffer"
    const val EVENT_PROGRESS = "onPlaybackProgress"
    const val EVENT_END = "onEnd"
    const val EVENT_ERROR = "onPlayerItemError"
    const val EVENT_SEEK = "onSeek"

    /**
     * About four onPlaybackProgress events per second while playing.
     */
    private const val PROGRESS_INTERVAL_MS = 250L

    // Delay before a buffering state is reported as isBuffering = true.
    private const val BUFFER_DEBOUNCE_MS = 150L
  }

  /**
   * Built once per view; the player is only released in release.
   */
  private val player: ExoPlayer = ExoPlayer.Builder(context).build()

  private val textureView: TextureView = TextureView(context)
  private val subtitleView: SubtitleView = SubtitleView(context)

  private val mainHandler = Handler(Looper.getMainLooper())

  // Desired state (from props).
  private var shouldPlay: Boolean = false
  private var resizeMode: ResizeMode = ResizeMode.CONTAIN

  // Requested text-track selection — re-applied whenever the tracks change.
  private var pendingTextTrack: TextTrackSelection? = null

  // Last reported tracks snapshot (used to build the onPlayerItemReady payload).
  private var lastTracks: Tracks = Tracks.EMPTY
  /**
   * Cleared by setUrl and onMediaItemTransition and set by maybeEmitReady, so onPlayerItemReady
   * fires once per item even though both STATE_READY and onTracksChanged can trigger it.
   */
  private var hasFiredReadyForCurrentItem = false

  // Cache of the video's intrinsic size, delivered by ExoPlayer's
  // `onVideoSizeChanged`. Used by `applyAspect` to letterbox or fill.
  private var videoWidth = 0
  /**
   * Both stay 0 until the first onVideoSizeChanged, and applyAspect does nothing while either is
   * 0.
   */
  private var videoHeight = 0

  // Posted with a delay so short buffering phases don't report
  // isBuffering = true.
  private val emitBufferingTrue = Runnable {
    // If endBuffering runs within 150 ms of STATE_BUFFERING, it removes this runnable before it
    // fires, so JS only sees isBuffering = false.
    emitEvent(EVENT_BUFFER, Arguments.createMap().apply {
      putBoolean("isBuffering", true)
    })
  }

  // endregion

  // region — Props (called from VideoPlayerViewManager)

  fun setUrl(url: String?) {
    // A null or empty URL removes the item, emits no start-loading event and leaves the ready flag
    // as it is.
    if (url.isNullOrEmpty()) {
      player.clearMediaItems()
      return
    }
    // Sent before the item is set and prepared, so it comes before any event the new item
    // produces.
    emitEvent(EVENT_START_LOADING, null)
    hasFiredReadyForCurrentItem = false
    player.setMediaItem(MediaItem.fromUri(url))
    player.prepare()
  }

  /**
   * An empty list becomes setUrl(null) and clears playback; for ["a", "b"] only "a" plays.
   */
  fun setUrls(urls: List<String>) {
    // Only the first URL is played.
    val first = urls.firstOrNull()
    setUrl(first)
  }

  fun setPaused(paused: Boolean) {
    // Kept apart from the player so onAttachedToWindow can restore it after a detach forced
    // playWhenReady to false.
    shouldPlay = !paused
    player.playWhenReady = shouldPlay
  }

  fun setMuted(muted: Boolean) {
    // Unmuting always sets volume 1, so no other volume level survives a mute toggle.
    player.volume = if (muted) 0f else 1f
  }

  fun setShouldRepeatOnEnd(shouldRepeat: Boolean) {
    // With REPEAT_MODE_ONE, ExoPlayer restarts the item instead of entering STATE_ENDED, so onEnd
    // is not emitted while repeating.
    player.repeatMode =
        if (shouldRepeat) Player.REPEAT_MODE_ONE else Player.REPEAT_MODE_OFF
  }

  fun setResizeMode(mode: String?) {
    // Any unrecognised string falls back to CONTAIN, and applyAspect only reruns when the mode
    // actually changes.
    val next = when (mode) {
      "cover" -> ResizeMode.COVER
      "contain", null -> ResizeMode.CONTAIN
      else -> ResizeMode.CONTAIN
    }
    if (next != resizeMode) {
      resizeMode = next
      applyAspect()
    }
  }

  fun setSelectedTextTrack(map: ReadableMap?) {
    // A null map or a missing type means "disabled"; value stays null when it is absent or
    // explicitly null.
    val type = map?.takeIf { it.hasKey("type") }?.getString("type") ?: "disabled"
    val value = map?.takeIf { it.hasKey("value") && !it.isNull("value") }?.getString("value")
    pendingTextTrack = TextTrackSelection(type, value)
    // Stored so onTracksChanged can apply it again; a title chosen before tracks load finds no
    // override now and is matched later.
    applyTextTrackSelection(pendingTextTrack!!)
  }

  fun setSubtitleStyle(map: ReadableMap?) {
    // Only paddingBottom is applied here.
    val paddingBottom = map?.takeIf { it.hasKey("paddingBottom") && !it.isNull("paddingBottom") }
        ?.getDouble("paddingBottom") ?: 0.0
    // The prop is in dp: 20 at density 2.75 gives 55 px, and fractions are truncated.
    val pxValue = (paddingBottom * resources.displayMetrics.density).toInt()
    if (subtitleView.paddingBottom == pxValue) return
    // Left, top and right padding are reset to 0.
    subtitleView.setPadding(0, 0, 0, pxValue)
  }

  fun seekTo(seconds: Double) {
    // Read before seeking, so onSeek carries both the old position and the target.
    val current = player.currentPosition / 1000.0
    // Seconds become whole milliseconds, truncated: 12.3456 gives 12345.
    player.seekTo((seconds * 1000).toLong())
    emitEvent(EVENT_SEEK, Arguments.createMap().apply {
      putDouble("currentTime", current)
      putDouble("seekTime", seconds)
    })
  }

  // endregion

  // region — Lifecycle

  fun release() {
    // Timers and the pending buffering runnable are removed before the player is released, so no
    // queued runnable reads a released player.
    stopProgressTimer()
    mainHandler.removeCallbacks(emitBufferingTrue)
    player.removeListener(playerListener)
    player.release()
  }

  // Pause while detached from the window.
  override fun onDetachedFromWindow() {
    super.onDetachedFromWindow()
    // Only the player is paused; shouldPlay is left as set, so a reattach resumes playback.
    player.playWhenReady = false
    stopProgressTimer()
  }

  // Restore the requested play state when attached again.
  override fun onAttachedToWindow() {
    super.onAttachedToWindow()
    player.playWhenReady = shouldPlay
    // startProgressTimer first removes any queued tick, so starting here and in
    // onPlayWhenReadyChanged still leaves a single tick loop.
    if (shouldPlay && player.playbackState == Player.STATE_READY) {
      startProgressTimer()
    }
  }

  // Force a full measure + layout pass after every requestLayout so the
  // TextureView / SubtitleView are re-laid out at the current bounds.
  override fun requestLayout() {
    super.requestLayout()
    // width and height are read when the posted block runs, so the pass uses the bounds current at
    // that time.
    post {
      measure(
        MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
        MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY),
      )
      layout(left, top, right, bottom)
    }
  }

  override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
    super.onSizeChanged(w, h, oldw, oldh)
    // Each size change recomputes the TextureView fit.
    applyAspect()
  }

  // endregion

  // region — Player listener

  private fun maybeEmitReady() {
    if (hasFiredReadyForCurrentItem) return
    hasFiredReadyForCurrentItem = true
    // An unknown duration (C.TIME_UNSET) is reported as 0.0; otherwise ms become seconds, e.g.
    // 90500 gives 90.5.
    val duration = player.duration.takeIf { it != C.TIME_UNSET }?.let { it / 1000.0 } ?: 0.0
    emitEvent(EVENT_READY, Arguments.createMap().apply {
      putDouble("duration", duration)
      // Both lists come from lastTracks as it stands at this call.
      putArray("textTracks", trackList(C.TRACK_TYPE_TEXT))
      putArray("audioTracks", trackList(C.TRACK_TYPE_AUDIO))
    })
  }

  private val playerListener = object : Player.Listener {
    override fun onPlaybackStateChanged(playbackState: Int) {
      when (playbackState) {
        Player.STATE_BUFFERING -> {
          // Progress stops at once while buffering, but isBuffering = true is sent only after the
          // debounce.
          mainHandler.postDelayed(emitBufferingTrue, BUFFER_DEBOUNCE_MS)
          stopProgressTimer()
        }
        Player.STATE_READY -> {
          // READY, ENDED and IDLE always emit isBuffering = false, even when no true was sent.
          endBuffering()
          maybeEmitReady()
          if (player.playWhenReady) {
            startProgressTimer()
          }
        }
        Player.STATE_ENDED -> {
          endBuffering()
          stopProgressTimer()
          // A final progress event with currentTime equal to duration comes just before onEnd.
          val duration = player.duration.takeIf { it != C.TIME_UNSET }?.let { it / 1000.0 } ?: 0.0
          emitEvent(EVENT_PROGRESS, Arguments.createMap().apply {
            putDouble("currentTime", duration)
            putDouble("seekableDuration", duration)
          })
          emitEvent(EVENT_END, Arguments.createMap().apply {
            putBoolean("finished", true)
          })
        }
        Player.STATE_IDLE -> {
          endBuffering()
          stopProgressTimer()
        }
      }
    }

    // Cancel a pending debounced buffering(true) and flip back to false.
    private fun endBuffering() {
      mainHandler.removeCallbacks(emitBufferingTrue)
      emitEvent(EVENT_BUFFER, Arguments.createMap().apply {
        putBoolean("isBuffering", false)
      })
    }

    // Pausing stops the timer; playing starts it only when the player is already READY.
    override fun onPlayWhenReadyChanged(playWhenReady: Boolean, reason: Int) {
      if (playWhenReady && player.playbackState == Player.STATE_READY) {
        startProgressTimer()
      } else {
        stopProgressTimer()
      }
    }

    override fun onPlayerError(error: PlaybackException) {
      emitEvent(EVENT_ERROR, Arguments.createMap().apply {
        // Falls back from the localized message to the raw message to a fixed text.
        putString("error", error.localizedMessage ?: error.message ?: "Unknown Error")
      })
    }

    override fun onTracksChanged(tracks: Tracks) {
      lastTracks = tracks
      // Overrides refer to TrackGroups from the current tracks, so the stored selection is looked
      // up again against each new snapshot.
      pendingTextTrack?.let { applyTextTrackSelection(it) }
      // On first READY after start-loading, we combine duration + tracks
      // into a single onPlayerItemReady event.
      if (!hasFiredReadyForCurrentItem && player.playbackState == Player.STATE_READY) {
        maybeEmitReady()
      }
    }

    override fun onMediaItemTransition(
      mediaItem: MediaItem?,
      reason: Int,
    ) {
      // Any transition clears the flag, so the next READY or track change reports the item again.
      hasFiredReadyForCurrentItem = false
    }

    override fun onVideoSizeChanged(videoSize: VideoSize) {
      videoWidth = videoSize.width
      videoHeight = videoSize.height
      applyAspect()
    }

      override fun onCues(cueGroup: CueGroup) {
          // Cues are passed straight to the SubtitleView, which draws them over the video.
          subtitleView.setCues(cueGroup.cues)
      }
  }

  // endregion

  // region — Resize (CONTAIN / COVER)

  private fun applyAspect() {
    if (videoWidth <= 0 || videoHeight <= 0 || width <= 0 || height <= 0) return
    val viewW = width.toFloat()
    val viewH = height.toFloat()
    val videoAspect = videoWidth.toFloat() / videoHeight
    val viewAspect = viewW / viewH
    // Example: a 1920x1080 video (aspect 1.78) in a 1000x1000 view (aspect 1.0) gives 1000x562.5
    // for CONTAIN and about 1777.8x1000 for COVER.
    val (targetW, targetH) = when (resizeMode) {
      ResizeMode.CONTAIN -> {
        // Letterbox/pillarbox to fit inside the view.
        if (videoAspect > viewAspect) {
          viewW to (viewW / videoAspect)
        } else {
          (viewH * videoAspect) to viewH
        }
      }
      ResizeMode.COVER -> {
        // Fill the view, cropping the excess.
        if (videoAspect > viewAspect) {
          (viewH * videoAspect) to viewH
        } else {
          viewW to (viewW / videoAspect)
        }
      }
    }
    val next = textureView.layoutParams as LayoutParams
    val w = targetW.toInt()
    val h = targetH.toInt()
    // layoutParams are only reassigned on a change, because setting them requests a layout, which
    // runs the overridden requestLayout and posts a measure pass.
    if (next.width != w || next.height != h || next.gravity != android.view.Gravity.CENTER) {
      next.width = w
      next.height = h
      next.gravity = android.view.Gravity.CENTER
      textureView.layoutParams = next
    }
  }

  // endregion

  // region — Text tracks

  private data class TextTrackSelection(val type: String, val value: String?)

  /**
   * Only supported tracks are listed, and missing label, language or MIME type become "".
   */
  private fun trackList(trackType: Int): WritableArray {
    val array = Arguments.createArray()
    for (group in lastTracks.groups) {
      if (group.type != trackType) continue
      for (i in 0 until group.mediaTrackGroup.length) {
        if (!group.isTrackSupported(i)) continue
        val format = group.mediaTrackGroup.getFormat(i)
        val entry = Arguments.createMap().apply {
          putString("title", format.label ?: "")
          putString("language", format.language ?: "")
          putString("type", format.sampleMimeType ?: "")
        }
        array.pushMap(entry)
      }
    }
    return array
  }

  private fun applyTextTrackSelection(selection: TextTrackSelection) {
    val builder = player.trackSelectionParameters.buildUpon()
    // Overrides are cleared every time, so an earlier title choice does not linger under a
    // language or system selection.
    builder.clearOverridesOfType(C.TRACK_TYPE_TEXT)

    when (selection.type) {
      "disabled" -> {
        builder.setTrackTypeDisabled(C.TRACK_TYPE_TEXT, true)
      }
      "title" -> {
        builder.setTrackTypeDisabled(C.TRACK_TYPE_TEXT, false)
        val title = selection.value
        if (title != null) {
          val target = findTextOverride(title)
          if (target != null) {
            builder.addOverride(target)
          }
        }
      }
      "language" -> {
        builder.setTrackTypeDisabled(C.TRACK_TYPE_TEXT, false)
        // A null value sets no preferred language.
        builder.setPreferredTextLanguage(selection.value)
      }
      "system" -> {
        // Enable text tracks without a preferred language.
        builder.setTrackTypeDisabled(C.TRACK_TYPE_TEXT, false)
        builder.setPreferredTextLanguage(null)
      }
      else -> {
        // Any unknown type disables text tracks, as "disabled" does.
        builder.setTrackTypeDisabled(C.TRACK_TYPE_TEXT, true)
      }
    }

    player.trackSelectionParameters = builder.build()
  }

  /**
   * The first text track whose label equals the title wins across all groups, and null is returned
   * when none matches, e.g. before any tracks are known.
   */
  private fun findTextOverride(title: String): TrackSelectionOverride? {
    for (group in lastTracks.groups) {
      if (group.type != C.TRACK_TYPE_TEXT) continue
      val mediaGroup = group.mediaTrackGroup
      for (i in 0 until mediaGroup.length) {
        val format = mediaGroup.getFormat(i)
        if (format.label == title) {
          // Forces this single track index within its group.
          return TrackSelectionOverride(mediaGroup, listOf(i))
        }
      }
    }
    return null
  }

  // endregion

  // region — Progress timer

  private val progressRunnable = object : Runnable {
    override fun run() {
      // When not READY the run returns without reposting, so the loop stops until
      // startProgressTimer is called again.
      if (player.playbackState != Player.STATE_READY) return
      val current = player.currentPosition / 1000.0
      val duration =
          player.duration.takeIf { it != C.TIME_UNSET }?.let { it / 1000.0 } ?: 0.0
      emitEvent(EVENT_PROGRESS, Arguments.createMap().apply {
        putDouble("currentTime", current)
        putDouble("seekableDuration", duration)
      })
      // Reposts itself, so ticks keep coming every 250 ms while READY.
      mainHandler.postDelayed(this, PROGRESS_INTERVAL_MS)
    }
  }

  private fun startProgressTimer() {
    // Removing first keeps repeated starts from stacking parallel tick loops.
    stopProgressTimer()
    mainHandler.postDelayed(progressRunnable, PROGRESS_INTERVAL_MS)
  }

  private fun stopProgressTimer() {
    mainHandler.removeCallbacks(progressRunnable)
  }

  // endregion

  // region — Event emit helper

  private fun emitEvent(name: String, payload: WritableMap?) {
    // Events are dropped when the context is not a ReactContext or no dispatcher is found.
    val ctx = context as? ReactContext ?: return
    val surfaceId = UIManagerHelper.getSurfaceId(ctx)
    val dispatcher = UIManagerHelper.getEventDispatcher(ctx) ?: return
    // The view's own id is the target the event is dispatched to.
    dispatcher.dispatchEvent(VideoPlayerEvent(surfaceId, id, name, payload))
  }

  // endregion

  init {
    // SubtitleView must be on top so cues draw above the video surface.
    addView(
        textureView,
        LayoutParams(
            LayoutParams.MATCH_PARENT,
            LayoutParams.MATCH_PARENT,
            android.view.Gravity.CENTER,
        ),
    )
    // The TextureView starts at MATCH_PARENT, centered; applyAspect later replaces its size with
    // pixel values.
    addView(
        subtitleView,
        LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT),
    )
    // This init block runs after all property initializers above it, so playerListener and
    // progressRunnable already exist when they are used here.
    player.setVideoTextureView(textureView)
    player.addListener(playerListener)
  }
}
