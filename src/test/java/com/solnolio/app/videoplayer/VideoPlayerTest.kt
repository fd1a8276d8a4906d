/*
 * Plays WAV files from a local MediaServer through a VideoPlayerView made by the React host, and
 * checks the events it emits, its ExoPlayer and its layout. Props are set and commands dispatched
 * through the host, the same way JS reaches the view. Events are read back by name from TestApp.
 * runUntil and runFor advance time until a condition holds or for a set span. The player and the
 * listener are taken from the view's fields so that state no event reports can be checked. The
 * server is stopped after each test.
 */
package com.solnolio.app.videoplayer

import androidx.media3.common.C
import androidx.media3.common.Format
import androidx.media3.common.MimeTypes
import androidx.media3.common.Player
import androidx.media3.common.TrackGroup
import androidx.media3.common.Tracks
import androidx.media3.common.VideoSize
import androidx.media3.exoplayer.ExoPlayer
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.ReadableMap
import com.solnolio.app.TestApp
import com.solnolio.app.audioplayer.MediaServer
import com.solnolio.app.audioplayer.field
import com.solnolio.app.audioplayer.interval
import com.solnolio.app.audioplayer.runFor
import com.solnolio.app.audioplayer.runUntil
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class VideoPlayerTest {
    private val server = MediaServer()
    private val app = TestApp()
    /**
     * Created with view tag 7.
     */
    private val view = app.reactHost.createView("VideoPlayer", 7) as VideoPlayerView
    private val player = view.field<ExoPlayer>("player")

    @After
    fun stop() = server.stop()

    /**
     * Goes through the host's prop update, so the view sees the same path a prop from JS takes.
     */
    private fun set(name: String, value: Any?) = app.reactHost.updateProp(view, name, value)
    /**
     * Event payloads as plain maps. An event without data gives null.
     */
    private fun data(name: String) = app.events(name).map { (it.data as ReadableMap?)?.toHashMap() }
    /**
     * The currentTime of every progress report, in seconds, in order.
     */
    private fun times() = data("onPlaybackProgress").map { it!!["currentTime"] as Double }

    @Test
    fun `plays the first of urls and reports start, buffer, ready with its tracks, and the end`() {
        set("urls", Arguments.createArray().apply { pushString(server.url("/pcm.wav")); pushString(server.url("/pcm2.wav")) })
        set("paused", false)
        // The loop stops only at the end of playback. Every later assertion reads the events
        // gathered by then.
        runUntil { app.events("onEnd").isNotEmpty() }
        val names = listOf("onPlayerItemStartLoading", "onBuffer", "onPlayerItemReady", "onPlaybackProgress", "onEnd")
        // distinct keeps first appearances, so this checks the order in which each event kind
        // first occurs.
        assertEquals(names, app.events.map { it.name }.distinct())
        assertEquals(mapOf("isBuffering" to false), data("onBuffer").last())
        val track = mapOf("title" to "", "language" to "", "type" to MimeTypes.AUDIO_RAW)
        // duration is in seconds: the file lasts 1 s and has one raw audio track with no title or
        // language.
        assertEquals(mapOf("duration" to 1.0, "textTracks" to listOf<Any>(), "audioTracks" to listOf(track)), data("onPlayerItemReady")[0])
        assertEquals(1.0, times().last(), 0.0)
        assertEquals(listOf(mapOf("finished" to true)), data("onEnd"))
        // The second URL is never fetched.
        assertEquals(listOf("/pcm.wav"), server.requests)
    }

    @Test
    fun `paused holds playback, playing reports progress every 250 ms, seek moves it and reports onSeek`() {
        set("url", server.url("/mulaw.wav"))
        set("paused", true)
        // The item becomes ready while paused, and a further second of running brings no progress.
        runUntil { app.events("onPlayerItemReady").isNotEmpty() }
        runFor(1000)
        assertEquals(listOf<Double>(), times())
        set("paused", false)
        // Once playing, progress events arrive 250 ms apart.
        assertEquals(250L, interval { times().size })
        // The seek argument is in seconds.
        app.reactHost.dispatchCommand(view, "seek", Arguments.createArray().apply { pushDouble(0.2) })
        runUntil { app.events("onEnd").isNotEmpty() }
        assertEquals(0.2, data("onSeek")[0]!!["seekTime"])
        // seekTime is the target, while currentTime is the position before the seek, about 0.5 s
        // here.
        assertEquals(0.5, data("onSeek")[0]!!["currentTime"] as Double, 0.1)
        // Progress moved back after the seek: the third report is below the second.
        assertTrue(times()[2] < times()[1])
    }

    @Test
    fun `muted silences the player, shouldRepeatOnEnd plays again instead of ending`() {
        set("url", server.url("/mulaw.wav"))
        set("muted", true)
        set("shouldRepeatOnEnd", true)
        set("paused", false)
        // Muting sets the player's volume to 0 at once.
        assertEquals(0f, player.volume)
        // A falling currentTime shows that playback restarted from the beginning without an onEnd.
        runUntil { times().zipWithNext().any { (a, b) -> b < a } }
        assertEquals(0, app.events("onEnd").size)
        set("muted", false)
        set("shouldRepeatOnEnd", false)
        // Unmuting restores full volume. With repeat off, the next end is reported.
        assertEquals(1f, player.volume)
        runUntil { app.events("onEnd").isNotEmpty() }
    }

    @Test
    fun `a URL that answers 404 reports onPlayerItemError`() {
        set("url", server.url("/missing.wav"))
        // The 404 ends in an onPlayerItemError with a message.
        runUntil { app.events("onPlayerItemError").isNotEmpty() }
        assertTrue((data("onPlayerItemError")[0]!!["error"] as String).isNotEmpty())
        // Buffering was reported true first and is back to false within 200 ms.
        assertEquals(mapOf("isBuffering" to true), data("onBuffer")[0])
        runFor(200)
        assertEquals(mapOf("isBuffering" to false), data("onBuffer").last())
    }

    @Test
    fun `dropping the view releases its player`() {
        app.reactHost.dropView(view)
        // Dropping the view releases the player.
        assertTrue(player.isReleased)
    }

    @Test
    fun `resizeMode contain fits the video in the view, cover fills the view`() {
        // Lets the view lay out so its width and height are known.
        ShadowLooper.idleMainLooper()
        val (w, h) = view.width to view.height
        // Sets the mode, then hands the listener a video size as the player would. The first
        // child's layout params hold the result.
        fun size(mode: String, video: VideoSize) = view.getChildAt(0).layoutParams.let {
            set("resizeMode", mode)
            view.field<Player.Listener>("playerListener").onVideoSizeChanged(video)
            it.width to it.height
        }
        // contain with a 1600×900 video in a w×h view spans the width, giving height w*9/16. A
        // 900×1600 video spans the height instead.
        assertEquals(w to w * 9 / 16, size("contain", VideoSize(1600, 900)))
        assertEquals(h * 9 / 16 to h, size("contain", VideoSize(900, 1600)))
        // cover fills the view in both directions, so 1600×900 gets height h and width h*16/9,
        // which runs past the view's width.
        assertEquals(h * 16 / 9 to h, size("cover", VideoSize(1600, 900)))
        assertEquals(w to w * 16 / 9, size("cover", VideoSize(900, 1600)))
    }

    @Test
    fun `selectedTextTrack picks a text track by title or language, the system's, or none, subtitleStyle pads them`() {
        val text = { label: String, language: String ->
            Format.Builder().setSampleMimeType(MimeTypes.TEXT_VTT).setLabel(label).setLanguage(language).build()
        }
        // Two WebVTT tracks, Deutsch/de at index 0 and English CC/en at index 1, handed to the
        // listener as if the player had found them.
        val group = TrackGroup(text("Deutsch", "de"), text("English CC", "en"))
        val handled = intArrayOf(C.FORMAT_HANDLED, C.FORMAT_HANDLED)
        view.field<Player.Listener>("playerListener")
            .onTracksChanged(Tracks(listOf(Tracks.Group(group, false, handled, booleanArrayOf(false, false)))))
        // Sets the prop, then returns the player's resulting track selection parameters.
        fun select(type: String, value: String?) = set("selectedTextTrack", Arguments.createMap().apply {
            putString("type", type)
            putString("value", value)
        }).let { player.trackSelectionParameters }
        fun enabled(type: String, value: String?) = C.TRACK_TYPE_TEXT !in select(type, value).disabledTrackTypes

        // Selecting by title forces the matching track, by its index, in an override.
        assertEquals(listOf(1), select("title", "English CC").overrides[group]?.trackIndices)
        // Selecting by language only sets the preferred language, with no override, even though no
        // fr track exists.
        assertEquals(listOf("fr"), select("language", "fr").preferredTextLanguages)
        assertTrue(select("language", "fr").overrides.isEmpty())
        // system leaves the preferred language list empty.
        assertEquals(listOf<String>(), select("system", null).preferredTextLanguages)
        // Only disabled turns text tracks off.
        assertEquals(listOf(true, true, true, false), listOf("title", "language", "system", "disabled").map { enabled(it, "fr") })

        set("subtitleStyle", Arguments.createMap().apply { putDouble("paddingBottom", 20.0) })
        // paddingBottom is applied to the view's second child.
        assertEquals(20, view.getChildAt(1).paddingBottom)
    }
}
