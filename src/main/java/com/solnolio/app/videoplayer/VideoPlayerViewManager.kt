/*
 * Bridges a React Native view registered as "VideoPlayer" to VideoPlayerView. The framework
 * creates each view through createViewInstance, and the generated VideoPlayerManagerDelegate sends
 * every incoming prop and the seek command to the matching override here. Each override hands its
 * value straight to the view, except urls, which is first flattened into a List<String>. The seven
 * player events are exported as direct events. A dropped view is released after the base class has
 * done its own teardown, and recycling is disabled, so each mounted view is a fresh instance.
 */
package com.solnolio.app.videoplayer

import com.facebook.react.bridge.ReadableArray
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.common.MapBuilder
import com.facebook.react.module.annotations.ReactModule
import com.facebook.react.uimanager.SimpleViewManager
import com.facebook.react.uimanager.ThemedReactContext
import com.facebook.react.uimanager.ViewManagerDelegate
import com.facebook.react.viewmanagers.VideoPlayerManagerDelegate
import com.facebook.react.viewmanagers.VideoPlayerManagerInterface

@ReactModule(name = VideoPlayerViewManager.REACT_CLASS)
class VideoPlayerViewManager : SimpleViewManager<VideoPlayerView>(),
    VideoPlayerManagerInterface<VideoPlayerView> {

    /**
     * Receives prop names and commands from the framework and calls the setters and seek below; it
     * holds this manager, so each manager has its own delegate.
     */
    private val managerDelegate = VideoPlayerManagerDelegate<VideoPlayerView, VideoPlayerViewManager>(this)

    override fun getDelegate(): ViewManagerDelegate<VideoPlayerView>? = managerDelegate

    // IMPORTANT: The name returned here must match the name exported via React Native
    override fun getName(): String = REACT_CLASS

    /**
     * Every call builds a new view, because prepareToRecycleView returns null and no instance is
     * ever reused.
     */
    override fun createViewInstance(context: ThemedReactContext) = VideoPlayerView(context)

    override fun onDropViewInstance(view: VideoPlayerView) {
        // Base teardown runs first, then the view frees its player; release is called once for
        // each dropped view.
        super.onDropViewInstance(view)
        view.release()
    }

    override fun setUrl(view: VideoPlayerView, value: String?) {
        view.setUrl(value)
    }

    override fun setUrls(view: VideoPlayerView, value: ReadableArray?) {
        // A null array yields an empty list, so the view always receives a list.
        val urls = mutableListOf<String>()
        value?.let { arr ->
            for (i in 0 until arr.size()) {
                // Null entries are skipped, e.g. ["a", null, "b"] becomes ["a", "b"].
                arr.getString(i)?.let { urls.add(it) }
            }
        }
        view.setUrls(urls)
    }

    override fun setPaused(view: VideoPlayerView, value: Boolean) {
        view.setPaused(value)
    }

    override fun setMuted(view: VideoPlayerView, value: Boolean) {
        view.setMuted(value)
    }

    override fun setShouldRepeatOnEnd(view: VideoPlayerView, value: Boolean) {
        view.setShouldRepeatOnEnd(value)
    }

    override fun setResizeMode(view: VideoPlayerView, value: String?) {
        view.setResizeMode(value)
    }

    override fun setSelectedTextTrack(view: VideoPlayerView, value: ReadableMap?) {
        view.setSelectedTextTrack(value)
    }

    override fun setSubtitleStyle(view: VideoPlayerView, value: ReadableMap?) {
        view.setSubtitleStyle(value)
    }

    // ✅ Handle JS command-based seek
    override fun seek(view: VideoPlayerView, seconds: Double) {
        // Seconds are passed on unchanged; no clamping to the media length happens here.
        view.seekTo(seconds)
    }

    override fun prepareToRecycleView(reactContext: ThemedReactContext, view: VideoPlayerView): VideoPlayerView? {
        // View Recycling is disabled for this component.
        return null
    }

    /**
     * Each key is the native event name and registrationName is the JS prop that receives it; the
     * two are identical here. An event missing from this map cannot reach JS as a direct event.
     */
    override fun getExportedCustomDirectEventTypeConstants(): MutableMap<String, Any> {
        return MapBuilder.builder<String, Any>()
            .put("onPlayerItemStartLoading", MapBuilder.of("registrationName", "onPlayerItemStartLoading"))
            .put("onPlayerItemReady", MapBuilder.of("registrationName", "onPlayerItemReady"))
            .put("onPlayerItemError", MapBuilder.of("registrationName", "onPlayerItemError"))
            .put("onPlaybackProgress", MapBuilder.of("registrationName", "onPlaybackProgress"))
            .put("onSeek", MapBuilder.of("registrationName", "onSeek"))
            .put("onEnd", MapBuilder.of("registrationName", "onEnd"))
            .put("onBuffer", MapBuilder.of("registrationName", "onBuffer"))
            .build();
    }

    companion object {
        const val REACT_CLASS = "VideoPlayer"
    }
}
