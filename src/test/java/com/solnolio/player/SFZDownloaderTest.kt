/*
 * Checks that SFZDownloaderModule.startDownload fetches an SFZ file and the samples its regions
 * name into a folder of the app's files directory, then tells the engine either the file's path or
 * an error. A loopback HttpServer answers from the files map, records each requested raw path in
 * hits, and fails a path a set number of times through failsLeft. The engine call is seen only as
 * a line printed to System.out, which download captures.
 */
package com.solnolio.player

import com.solnolio.app.TestApp
import com.solnolio.app.midi.SFZDownloaderModule
import com.sun.net.httpserver.HttpServer
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.PrintStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SFZDownloaderTest {
    private val app = TestApp()
    /**
     * Keyed by the encoded raw path, so a sample named with a space is served under %20. A path
     * not in the map gets 404.
     */
    private val files = ConcurrentHashMap<String, String>()
    /**
     * Failures still owed per path, counted down on each request. For example, 2 becomes 1, then
     * 0, then -1: two failed answers, then success. A path not in the map never fails.
     */
    private val failsLeft = ConcurrentHashMap<String, Int>()
    /**
     * Every request in arrival order, failed ones included; server threads write it while the test
     * reads it.
     */
    private val hits = CopyOnWriteArrayList<String>()
    /**
     * Port 0 lets the system pick a free port, which url reads back.
     */
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
        createContext("/") { exchange ->
            val path = exchange.requestURI.rawPath.also { hits.add(it) }
            // A failing request gets a status line OkHttp rejects (ProtocolException), which OkHttp itself does not retry.
            val fails = (failsLeft.computeIfPresent(path) { _, n -> n - 1 } ?: -1) >= 0
            val body = files[path]?.takeUnless { fails }?.toByteArray()
            exchange.sendResponseHeaders(if (fails) 1000 else if (body == null) 404 else 200, body?.size?.toLong() ?: -1)
            body?.let { exchange.responseBody.write(it) }
            exchange.close()
        }
        start()
    }
    private val url = "http://127.0.0.1:${server.address.port}/fonts/piano.sfz"
    /**
     * Named after the SFZ file without its extension; the organ test expects organ/organ.sfz.
     */
    private val folder = File(app.activity.filesDir, "piano")
    /**
     * Two regions name a.flac and "b c.flac". The tests count only these two samples, so g.flac on
     * the group line is expected never to be requested.
     */
    private val sfz = "<control> default_path=x\n<region> sample=a.flac key=60\n<region> lokey=61 sample=b c.flac\n<group> sample=g.flac\n"

    @After
    fun stop() = server.stop(0)

    /** What the engine is handed when startDownload(url) has done its work. */
    private fun download(url: String = this.url): String {
        val out = System.out
        val buffer = ByteArrayOutputStream()
        System.setOut(PrintStream(buffer, true))
        try {
            app.module<SFZDownloaderModule>("RNSFZDownloader").startDownload(url)
            // Polls every 20 ms for about 10 s at most until the module prints something. If
            // nothing arrives, an empty string comes back and the assertions fail.
            for (i in 0 until 500) if (buffer.toString().isEmpty()) Thread.sleep(20)
        } finally {
            System.setOut(out)
        }
        return buffer.toString().trim().also(::println)
    }

    @Test
    fun downloadsTheSoundFontAndItsSamplesThenHandsItsPathToTheEngine() {
        files.putAll(mapOf("/fonts/piano.sfz" to sfz, "/fonts/Samples/a.flac" to "A", "/fonts/Samples/b%20c.flac" to "BC"))
        assertEquals("[AndroidPlayer] nativeSetMidiSoundFontPath(${File(folder, "piano.sfz")})", download())
        assertEquals(sfz, File(folder, "piano.sfz").readText())
        assertEquals(listOf("A", "BC"), listOf("a.flac", "b c.flac").map { File(folder, "Samples/$it").readText() })
        assertEquals(3, hits.size)
    }

    @Test
    fun aSoundFontWithNoSamplesToFetchIsHandedToTheEngine() {
        files["/fonts/piano.sfz"] = "<control> default_path=x\n"
        assertEquals("[AndroidPlayer] nativeSetMidiSoundFontPath(${File(folder, "piano.sfz")})", download())
    }

    @Test
    fun keptSoundFontAndSamplesAreNotFetchedAgain() {
        File(folder, "Samples").mkdirs()
        File(folder, "piano.sfz").writeText(sfz)
        File(folder, "Samples/a.flac").writeText("A")
        files["/fonts/Samples/b%20c.flac"] = "BC"
        assertEquals("[AndroidPlayer] nativeSetMidiSoundFontPath(${File(folder, "piano.sfz")})", download())
        // Only the missing sample is requested; the kept SFZ is not fetched again either.
        assertEquals(listOf("/fonts/Samples/b%20c.flac"), hits)
    }

    @Test
    fun failedRequestsAreRetried() {
        files.putAll(mapOf("/fonts/piano.sfz" to sfz, "/fonts/Samples/a.flac" to "A", "/fonts/Samples/b%20c.flac" to "BC"))
        // Two failed answers and then the file, so a.flac is requested three times.
        failsLeft["/fonts/Samples/a.flac"] = 2
        assertEquals("[AndroidPlayer] nativeSetMidiSoundFontPath(${File(folder, "piano.sfz")})", download())
        assertEquals(3, hits.count { it == "/fonts/Samples/a.flac" })
    }

    @Test
    fun failuresReachTheEngineAsErrorReports() {
        files.putAll(mapOf("/fonts/piano.sfz" to sfz, "/fonts/Samples/a.flac" to "A"))
        val report = download()
        // "b c.flac" is not served and gets 404, so one of the two samples fails.
        assertTrue(report, report.startsWith("[AndroidPlayer] nativeReportMidiSoundFontDownloadError(1 of 2 sample downloads failed"))

        val missing = url.replace("piano", "organ")
        assertEquals("[AndroidPlayer] nativeReportMidiSoundFontDownloadError(Couldn't load SFZ file: $missing)", download(missing))
        // A missing SFZ leaves no file behind.
        assertFalse(File(app.activity.filesDir, "organ/organ.sfz").exists())
    }
}
