package com.solnolio.app.audioplayer

import android.content.Context
import android.os.Handler
import android.os.Looper
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.database.StandaloneDatabaseProvider
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.datasource.cache.CacheDataSource
import androidx.media3.datasource.cache.LeastRecentlyUsedCacheEvictor
import androidx.media3.datasource.cache.SimpleCache
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.WritableMap
import com.facebook.react.module.annotations.ReactModule
import com.facebook.react.modules.core.DeviceEventManagerModule
import com.solnolio.app.NativeRNAudioPlayerSpec
import java.io.File

/**
 * Event-type names sent in the `type` field of `onEvent`.
 */
private object EventType {
  const val READY_TO_PLAY = "READY_TO_PLAY"
  const val DID_PLAY_TO_END = "DID_PLAY_TO_END"
  const val ON_PROGRESS = "ON_PROGRESS"
  const val ERROR = "ERROR"
}

/**
 * Native audio player backed by Media3 ExoPlayer. The player runs on the main looper and is only
 * touched from the main thread.
 */
@ReactModule(name = "RNAudioPlayer")
class RNAudioPlayer(reactContext: ReactApplicationContext) : NativeRNAudioPlayerSpec(reactContext) {
  companion object {
    private const val PROGRESS_INTERVAL_MS = 250L

    private const val DEFAULT_VOLUME = 1.0f

    // Byte budget for the shared LRU audio cache.
    private const val CACHE_MAX_BYTES = 25L * 1024L * 1024L
    private const val CACHE_DIR_NAME = "audio-cache"

    @Volatile
    private var sharedCache: SimpleCache? = null

    /**
     * Returns the process-wide cache shared by all player instances, creating it on first use.
     */
    private fun sharedCache(context: Context): SimpleCache =
      sharedCache ?: synchronized(this) {
        sharedCache ?: SimpleCache(
          File(context.applicationContext.cacheDir, CACHE_DIR_NAME),
          LeastRecentlyUsedCacheEvictor(CACHE_MAX_BYTES),
          StandaloneDatabaseProvider(context.applicationContext)
        ).also { sharedCache = it }
      }
  }

  private val mainHandler = Handler(Looper.getMainLooper())

  private val player: ExoPlayer
  private val cacheDataSourceFactory: CacheDataSource.Factory
  private val playerListener: Player.Listener
  private val progressRunnable: Runnable

  private var currentUrl: String? = null
  private var hasFiredReadyForCurrentItem = false
  private var startTimeMs: Long? = null
  private var endTimeMs: Long? = null

  init {
    cacheDataSourceFactory = CacheDataSource.Factory()
      .setCache(sharedCache(reactContext))
      .setUpstreamDataSourceFactory(DefaultHttpDataSource.Factory())
      // Fall back to the upstream source when the cache fails.
      .setFlags(CacheDataSource.FLAG_IGNORE_CACHE_ON_ERROR)

    player = ExoPlayer.Builder(reactContext)
      .setLooper(Looper.getMainLooper())
      .setMediaSourceFactory(
        DefaultMediaSourceFactory(reactContext)
          .setDataSourceFactory(cacheDataSourceFactory)
      )
      .build()

    playerListener = object : Player.Listener {
      override fun onPlaybackStateChanged(state: Int) {
        when (state) {
          Player.STATE_READY -> {
            if (!hasFiredReadyForCurrentItem) {
              hasFiredReadyForCurrentItem = true
              sendSimpleEvent(EventType.READY_TO_PLAY)
              startTimeMs?.takeIf { it > 0 }?.let { player.seekTo(it) }
            }
            if (player.playWhenReady) startProgressTimer()
          }
          Player.STATE_ENDED -> {
            sendSimpleEvent(EventType.DID_PLAY_TO_END)
            // Stop and return the playhead to the section start so a later play starts from there.
            player.playWhenReady = false
            player.seekTo(startTimeMs?.takeIf { it > 0 } ?: 0L)
            stopProgressTimer()
          }
          Player.STATE_IDLE, Player.STATE_BUFFERING -> stopProgressTimer()
        }
      }

      override fun onPlayerError(error: PlaybackException) {
        emit(Arguments.createMap().apply {
          putString("type", EventType.ERROR)
          putString("error", error.localizedMessage ?: error.message ?: "Unknown Error")
        })
      }
    }

    mainHandler.post { player.addListener(playerListener) }

    // Reports the playback position every PROGRESS_INTERVAL_MS while the player is ready.
    progressRunnable = object : Runnable {
      override fun run() {
        if (player.playbackState != Player.STATE_READY) return
        val currentMs = player.currentPosition
        val durationMs = player.duration.takeIf { it != C.TIME_UNSET } ?: 0L
        var currentSeconds = currentMs / 1000.0
        var durationSeconds = durationMs / 1000.0

        val start = startTimeMs
        val end = endTimeMs

        // With a section start set, report the position relative to the section start and the
        // section's length as the duration; otherwise report the track's own position and duration.
        if (start != null && currentMs >= 0) {
          currentSeconds -= start / 1000.0
        }
        if (start != null && end != null && end >= start) {
          durationSeconds = (end - start) / 1000.0
        }

        sendProgressEvent(currentSeconds, durationSeconds)

        // Loop back to the section start once the section end is reached.
        if (start != null && end != null && end >= start && currentSeconds >= durationSeconds) {
          sendSimpleEvent(EventType.DID_PLAY_TO_END)
          player.seekTo(start)
        }
        mainHandler.postDelayed(this, PROGRESS_INTERVAL_MS)
      }
    }
  }

  override fun invalidate() {
    mainHandler.post {
      player.removeListener(playerListener)
      player.release()
      stopProgressTimer()
    }
    super.invalidate()
  }

  override fun play(url: String, volume: Double?) {
    mainHandler.post { playWithUrl(url, null, null, volume) }
  }

  override fun playSection(url: String, startMs: Double, endMs: Double, volume: Double?) {
    mainHandler.post {
      playWithUrl(
        url,
        startMs.takeIf { it >= 0.0 }?.toLong(),
        endMs.takeIf { it > 0.0 }?.toLong(),
        volume
      )
    }
  }

  override fun pause() {
    mainHandler.post {
      player.playWhenReady = false
      stopProgressTimer()
    }
  }

  override fun setVolume(volume: Double) {
    mainHandler.post {
      player.volume = volume.toFloat()
    }
  }

  override fun unloadPlayerItem() {
    mainHandler.post {
      player.stop()
      player.clearMediaItems()
      currentUrl = null
      startTimeMs = null
      endTimeMs = null
      hasFiredReadyForCurrentItem = false
      stopProgressTimer()
    }
  }

  override fun addListener(eventName: String) {
    // Intentionally a no-op.
  }

  override fun removeListeners(count: Double) {
    // Intentionally a no-op.
  }

  /** Must be called on the main thread. */
  private fun playWithUrl(url: String, startMs: Long?, endMs: Long?, volume: Double?) {
    player.volume = volume?.toFloat() ?: DEFAULT_VOLUME
    startTimeMs = startMs
    endTimeMs = endMs

    // Reuse the already-prepared item when the same URL is played again; only re-prepare when
    // the URL changes or the player is idle (e.g. after unloadPlayerItem).
    if (currentUrl == url && player.playbackState != Player.STATE_IDLE) {
      startMs?.takeIf { it > 0 }?.let { player.seekTo(it) }
      player.playWhenReady = true
      if (player.playbackState == Player.STATE_READY) startProgressTimer()
      return
    }

    currentUrl = url
    hasFiredReadyForCurrentItem = false
    player.setMediaItem(MediaItem.fromUri(url))
    player.prepare()
    player.playWhenReady = true
  }

  /** Must be called on the main thread. */
  private fun startProgressTimer() {
    mainHandler.removeCallbacks(progressRunnable)
    mainHandler.postDelayed(progressRunnable, PROGRESS_INTERVAL_MS)
  }

  /** Must be called on the main thread. */
  private fun stopProgressTimer() {
    mainHandler.removeCallbacks(progressRunnable)
  }

  private fun onMain(block: () -> Unit) {
    mainHandler.post(block)
  }

  /** Sends an `onEvent` carrying only a `type`. */
  private fun sendSimpleEvent(type: String) {
    val body = Arguments.createMap().apply {
      putString("type", type)
    }
    emit(body)
  }

  private fun sendProgressEvent(currentTimeSeconds: Double, seekableDurationSeconds: Double) {
    val body = Arguments.createMap().apply {
      putString("type", EventType.ON_PROGRESS)
      putDouble("currentTime", currentTimeSeconds)
      putDouble("seekableDuration", seekableDurationSeconds)
    }
    emit(body)
  }

  private fun emit(body: WritableMap) {
    reactApplicationContext
      .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
      .emit("onEvent", body)
  }
}
