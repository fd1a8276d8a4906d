/*
 * Plays one-second WAVs served from a local HTTP server through RNAudioPlayer and its real
 * ExoPlayer. Robolectric's clock and main looper move in 10 ms steps while ExoPlayer's thread runs
 * in real time. The tests read onEvent events to check ready, progress, end and error reports,
 * along with section looping, pause, volume, unloading and the cache. Each test gets its own
 * server and app, and the server is stopped afterwards.
 */
package com.solnolio.app.audioplayer

import android.os.SystemClock
import androidx.media3.exoplayer.ExoPlayer
import com.solnolio.app.TestApp
import com.sun.net.httpserver.HttpServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowSystemClock
import java.net.InetSocketAddress
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.time.Duration
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.math.roundToInt

/**
 * A mono 8 kHz WAV of 1 s of silence. Robolectric's AudioTrack counts PCM as played once written, so PCM may end at
 * once; mu-law has no decoder here, so the player times it by its own clock, as a device plays it.
 */
internal fun wav(muLaw: Boolean): ByteArray {
    // Bytes per sample are 1 for mu-law and 2 for 16-bit PCM, so one second at 8000 Hz is 8000 or
    // 16000 bytes.
    val size = if (muLaw) 1 else 2
    // Writes a 44-byte header: the RIFF size is 36 plus the data size. The 16-byte fmt chunk holds
    // format 7 (mu-law) or 1 (PCM), 1 channel, 8000 Hz, a byte rate of 8000 × size, a block align
    // of size and 8 × size bits. The data chunk follows with its bytes left zeroed.
    return ByteBuffer.allocate(44 + 8000 * size).order(ByteOrder.LITTLE_ENDIAN)
        .put("RIFF".toByteArray()).putInt(36 + 8000 * size).put("WAVEfmt ".toByteArray()).putInt(16)
        .putShort(if (muLaw) 7 else 1).putShort(1).putInt(8000).putInt(8000 * size).putShort(size.toShort())
        .putShort((8 * size).toShort()).put("data".toByteArray()).putInt(8000 * size).array()
}

/** Serves /pcm… and /mulaw… on 127.0.0.1, 404 for the rest, and keeps the paths asked for. */
internal class MediaServer {
    val requests = CopyOnWriteArrayList<String>()
    /**
     * Port 0 lets the system choose a free port, which url reads back.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { ex ->
            val path = ex.requestURI.path.also { requests.add(it) }
            val body = if (path.startsWith("/pcm") || path.startsWith("/mulaw")) wav(path.startsWith("/mulaw")) else null
            // A length of -1 means the 404 has no body; a 200 sends the exact length.
            ex.sendResponseHeaders(if (body == null) 404 else 200, body?.size?.toLong() ?: -1)
            body?.let { ex.responseBody.write(it) }
            ex.close()
        }
        start()
    }

    fun url(path: String) = "http://127.0.0.1:${server.address.port}$path"
    fun stop() = server.stop(0)
}

/** Moves the fake clock and the main looper 10 ms a step (ExoPlayer's own thread is real) until [done]; 60 s at most. */
internal fun runUntil(done: () -> Boolean) {
    // 6000 steps of 10 ms give the 60 s limit, and the 1 ms real sleep lets ExoPlayer's thread run
    // between steps.
    repeat(6000) {
        if (done()) return
        ShadowSystemClock.advanceBy(Duration.ofMillis(10)); ShadowLooper.idleMainLooper(); Thread.sleep(1)
    }
    throw AssertionError("timed out")
}

/**
 * Runs until Robolectric's clock reaches ms past now, within runUntil's 60 s limit.
 */
internal fun runFor(ms: Long) = (SystemClock.uptimeMillis() + ms).let { end -> runUntil { SystemClock.uptimeMillis() >= end } }

/** The time between the next two events that [count] counts. */
internal fun interval(count: () -> Int): Long {
    // Waits for the count to reach 1, then measures clock time until it reaches 2. The count must
    // start below 1 for this to measure the first gap.
    runUntil { count() == 1 }
    val t = SystemClock.uptimeMillis()
    runUntil { count() == 2 }
    return SystemClock.uptimeMillis() - t
}

@Suppress("UNCHECKED_CAST")
internal fun <T> Any.field(name: String) = javaClass.getDeclaredField(name).apply { isAccessible = true }.get(this) as T

@RunWith(RobolectricTestRunner::class)
class RNAudioPlayerTest {
    private val server = MediaServer()
    private val app = TestApp()
    private val audio = app.module<RNAudioPlayer>("RNAudioPlayer")
    private val url = server.url("/mulaw.wav")

    @After
    fun stop() = server.stop()

    private fun events() = app.events("onEvent").map { it.data as Map<*, *> }
    private fun count(type: String) = events().count { it["type"] == type }
    private fun progress() = events().filter { it["type"] == "ON_PROGRESS" }
    /**
     * Multiplying currentTime by 4 and rounding gives quarter seconds, so 0.25, 0.5 and 0.75 s
     * read as 1, 2 and 3.
     */
    private fun quarters() = progress().map { (it["currentTime"] as Double * 4).roundToInt() }
    private fun durations() = progress().map { it["seekableDuration"] }.toSet()

    @Test
    fun `play reports ready once, progress every 250 ms and the end, then stops, playing again reuses the item`() {
        audio.play(url, 0.5)
        // Measured between the first two progress events.
        assertEquals(250L, interval { progress().size })
        runUntil { count("DID_PLAY_TO_END") == 1 }
        // Two more seconds after the end show that the player has stopped: no further end event
        // arrives.
        runFor(2000)
        val firstPass = quarters()
        assertEquals(listOf(1, 2, 3), firstPass.take(3))
        assertEquals(setOf(1.0), durations())
        assertEquals(1, count("DID_PLAY_TO_END"))

        // Playing the same URL after the end starts again from 0, and READY_TO_PLAY stays at 1, so
        // the loaded item is reused.
        audio.play(url, 0.5)
        runUntil { count("DID_PLAY_TO_END") == 2 }
        assertEquals(listOf(1, 2, 3), quarters().drop(firstPass.size).take(3))
        assertEquals(1, count("READY_TO_PLAY"))
    }

    @Test
    fun `playSection starts at the section start, reports time within the section and loops at its end`() {
        // For the 200–600 ms section, seekableDuration is its length, 0.4 s. Each pass gives two
        // progress reports and an end event, and looping never reloads the item.
        audio.playSection(url, 200.0, 600.0, 1.0)
        runUntil { count("DID_PLAY_TO_END") == 2 }
        assertEquals(listOf(1, 2, 1, 2), quarters())
        assertEquals(setOf(0.4), durations())
        assertEquals(1, count("READY_TO_PLAY"))
    }

    @Test
    fun `a section from the track start loops at its end too`() {
        // With start 0, the section still ends at 400 ms rather than at the track end.
        audio.playSection(url, 0.0, 400.0, 1.0)
        runUntil { count("DID_PLAY_TO_END") == 2 }
        assertEquals(listOf(1, 2, 1, 2), quarters())
        assertEquals(setOf(0.4), durations())
    }

    @Test
    fun `pause holds the position until play resumes it, setVolume sets the volume, unloadPlayerItem drops the item`() {
        val player = audio.field<ExoPlayer>("player")
        audio.play(url, 0.5)
        runUntil { progress().size == 2 }
        assertEquals(0.5f, player.volume)
        audio.pause()
        runFor(1000)
        // A null volume gives 1.0. Progress resumes at 0.75 s after the 1 s pause, so the pause
        // kept the position.
        audio.play(url, null)
        runUntil { progress().size == 3 }
        assertEquals(listOf(1, 2, 3), quarters())
        assertEquals(1f, player.volume)
        audio.setVolume(0.25)
        // The volume survives unloading. With no item, no progress arrives for a second, and the
        // next play loads again, giving a second READY_TO_PLAY.
        audio.unloadPlayerItem()
        runFor(1000)
        assertEquals(0.25f, player.volume)
        assertEquals(3, progress().size)
        audio.play(url, 1.0)
        runUntil { count("READY_TO_PLAY") == 2 }
    }

    @Test
    fun `a URL that cannot be loaded reports an error`() {
        // The server answers 404 for this path, so the player reports one ERROR with a message and
        // never becomes ready.
        audio.play(server.url("/missing.wav"), 1.0)
        runUntil { count("ERROR") == 1 }
        assertEquals(0, count("READY_TO_PLAY"))
        assertTrue((events().single { it["type"] == "ERROR" }["error"] as String).isNotEmpty())
    }

    @Test
    fun `a second play of a URL is served from the cache`() {
        // A random path keeps earlier tests from having cached this URL. A single server request
        // then shows that the play after unloading came from the cache.
        val url = server.url("/pcm-${UUID.randomUUID()}.wav")
        audio.play(url, 1.0)
        runUntil { count("DID_PLAY_TO_END") == 1 }
        audio.unloadPlayerItem()
        audio.play(url, 1.0)
        runUntil { count("DID_PLAY_TO_END") == 2 }
        assertEquals(2, count("READY_TO_PLAY"))
        assertEquals(1, server.requests.size)
    }
}
