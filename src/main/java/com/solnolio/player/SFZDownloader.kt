/*
 * Makes an SFZ sound font and its FLAC samples available on local storage, then hands the SFZ path
 * to native code. loadMidiSoundFont reads the stored SFZ text or downloads and saves it, builds
 * sample URLs from its region lines under a Samples folder beside the SFZ URL, and enqueues
 * downloads for samples that are not on disk. Each sample, whether found on disk or downloaded,
 * goes through onProcessedRequest. It counts processed URLs under a lock and, once all are
 * counted, either sets the native path or reports the failures. Downloads go to a ".download" file
 * that is renamed into place only when complete.
 */
package com.solnolio.player

import android.content.Context
import android.util.Log
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.net.URI
import java.net.URL
import java.net.URLDecoder
import java.util.Scanner
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

internal const val TAG = "SFZDownloader"

class SFZDownloader(private val context: Context) {

    /**
     * Built on first use and shared by the blocking SFZ download and the queued sample downloads.
     */
    private val client: OkHttpClient by lazy {
        OkHttpClient.Builder()
            .cache(null) // we have our own caching
            .addInterceptor(RetryOnErrorInterceptor())
            .build()
    }

    /**
     * A sample name is the text on a "<region>" line from just after "sample=" through the end of
     * ".flac".
     */
    private val regionMarker = "<region>"
    private val startingMarker = "sample="
    private val endingMarker = ".flac"

    @Suppress("unused")
    fun loadMidiSoundFont(url: String) {
        val trackFile = getLocalSoundFontFile(url, context)
        // Null means both the local read and the download failed, so no samples are requested.
        val sfzFile = loadMidiSoundFontFile(url, trackFile) ?: run {
            nativeReportMidiSoundFontDownloadError("Couldn't load SFZ file: $url")
            return
        }
        val sfzFileUrls = parseSoundFontFileAndGetSampleFileURLs(sfzFile, getBaseUrlForSamples(url))
        val samplesFolder = getSoundFontSamplesFolder(url, context)
        // The callback runs on an OkHttp thread, or on this thread when every sample already
        // exists or there are none.
        downloadSampleFiles(sfzFileUrls, samplesFolder) {
            /* Once all samples are available, hand the SFZ file path to the native side. */
            nativeSetMidiSoundFontPath(trackFile.path)
        }
    }

    /**
     * The elvis applies to the whole try expression, so a missing file and a failed read both lead
     * to a download.
     */
    private fun loadMidiSoundFontFile(url: String, sfzFile: File): String? = try {
        if (sfzFile.exists()) sfzFile.readText(Charsets.UTF_8)
        else null
    } catch (e: Exception) {
        /* In case reading fails, redownload (and update) the sfz file. */
        Log.e(TAG, "Unable to read local SFZ file: $sfzFile", e)
        null
    } ?: downloadMidiSoundFontFile(url)

    private fun parseSoundFontFileAndGetSampleFileURLs(sfzFile: String, baseUrl: String): Set<String> {
        // A linked set drops samples that several regions share and keeps file order.
        val samples = LinkedHashSet<String>()
        val scanner = Scanner(sfzFile)
        while (scanner.hasNextLine()) {
            try {
                val line = scanner.nextLine()
                if (!line.startsWith(regionMarker)) continue
                // For "<region> sample=Piano A0.flac", the name is "Piano A0.flac", its raw path
                // is "Piano%20A0.flac", and the URL is baseUrl/Piano%20A0.flac. A line without the
                // markers can make substring throw, and that line is logged and skipped.
                val start = line.indexOf(startingMarker) + startingMarker.length
                val end = line.indexOf(endingMarker) + endingMarker.length
                val sample = line.substring(start, end)
                val rawPath = URI(null, null, sample, null).rawPath
                samples.add("$baseUrl/$rawPath")
            } catch (e: Exception) {
                Log.e(TAG, e.message!!)
            }
        }

        return samples
    }

    /**
     * Both collections are shared by every callback from this call. Access to them is guarded by
     * the processedUrls lock.
     */
    private fun downloadSampleFiles(sampleFileUrls: Set<String>, samplesFolder: File, onDownloadsCompleted: () -> Unit) {
        val processedUrls = LinkedHashSet<String>()
        val failureMessages = LinkedHashMap<String, String>()
        // Nothing to download: no request will complete the set.
        if (sampleFileUrls.isEmpty()) onDownloadsCompleted()

        for (url in sampleFileUrls) {
            // The last URL segment is still percent-encoded, so "Piano%20A0.flac" is decoded back
            // to the name stored on disk.
            val localFileName = URLDecoder.decode(getFileName(url), "utf-8")
            val sample = File(samplesFolder, localFileName)

            // A present file counts as processed at once, which can finish the set before any
            // request completes.
            if (sample.exists()) {
                onProcessedRequest(processedUrls, onDownloadsCompleted, sampleFileUrls, failureMessages, url, null)
                continue
            }

            // sample is missing locally, download it
            val downloader: (String, Exception?) -> Unit = { downloadedUrl, error ->
                onProcessedRequest(processedUrls, onDownloadsCompleted, sampleFileUrls, failureMessages, downloadedUrl, error)
            }
            downloadAndSaveSampleFile(client, url, sample, downloader)
        }
    }

    /**
     * OkHttp calls exactly one of onFailure or onResponse for the enqueued call. Each path there
     * reports the URL once.
     */
    private fun downloadAndSaveSampleFile(client: OkHttpClient, url: String, destFile: File, onRequestProcessed: (String, Exception?) -> Unit) {
        val request = Request.Builder().url(url).build()

        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                onRequestProcessed(url, e)
            }

            override fun onResponse(call: Call, response: Response) {
                response.use {
                    // The destination only appears after a full copy and rename, so an interrupted
                    // download is never taken for a finished sample on the next load.
                    val tempFile = File(destFile.path + ".download")
                    try {
                        if (!response.isSuccessful) {
                            throw IOException("Unable to download file: $url, Response: $response")
                        }
                        val inputStream = response.body?.byteStream()
                            ?: throw IOException("Unable to download file: $url, Response: $response")

                        FileOutputStream(tempFile).use { outputStream ->
                            inputStream.copyTo(outputStream)
                        }

                        if (!tempFile.renameTo(destFile)) {
                            throw IOException("Unable to move downloaded file into place: $destFile")
                        }
                        onRequestProcessed(url, null) // no exception
                    } catch (e: Exception) {
                        // The partial file is removed so it is not left beside the samples.
                        tempFile.delete()
                        onRequestProcessed(url, e)
                    }
                }
            }
        })
    }

    private fun onProcessedRequest(
        processedUrls: MutableSet<String>,
        onDownloadsCompleted: () -> Unit,
        sampleFileUrls: Set<String>,
        failureMessages: MutableMap<String, String>,
        url: String,
        exception: Exception?
    ) {
        if (exception != null) {
            Log.e(TAG, "Couldn't download $url", exception)
        }

        val allDownloadsCompleted: Boolean
        val failures: Map<String, String>

        // Adding, recording and counting happen atomically across OkHttp threads. The failure map
        // is copied so the callbacks run outside the lock.
        synchronized(processedUrls) {
            processedUrls.add(url)
            if (exception != null) {
                failureMessages[url] = exception.message ?: exception.toString()
            }

            // URLs are unique in the set, so completion means every sample was reported once.
            allDownloadsCompleted = processedUrls.size == sampleFileUrls.size
            failures = failureMessages.toMap()
        }

        if (allDownloadsCompleted) {
            if (failures.isEmpty()) {
                onDownloadsCompleted()
            } else {
                // With 8 failures, five are listed and more is " … and 3 more". With five or
                // fewer, takeIf gives null and orEmpty gives "".
                val sampleErrors = failures.entries.take(5).joinToString("; ") { "${it.key} (${it.value})" }
                val more = (failures.size - 5).takeIf { it > 0 }?.let { " … and $it more" }.orEmpty()
                nativeReportMidiSoundFontDownloadError(
                    "${failures.size} of ${sampleFileUrls.size} sample downloads failed, not setting soundfont path. First failures: $sampleErrors$more"
                )
            }
        }
    }

    private fun downloadMidiSoundFontFile(url: String): String? {
        // no usable local copy of the sfz file, so we need to download it
        return try {
            val request = Request.Builder().url(url).build()
            // This is a blocking call on the caller's thread, unlike the sample downloads.
            val response = client.newCall(request).execute()
            if (!response.isSuccessful) throw IOException("Unable to download file: $url, Response: $response")
            // If writing the copy throws, the catch discards the text and returns null. Only a
            // failed rename is tolerated.
            response.body?.string()?.also { sfzFile ->
                saveSoundFontFile(sfzFile, url)
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error downloading SFZ file: $url")
            null
        }
    }

    private fun saveSoundFontFile(sfzFile: String, url: String) {
        val file = getLocalSoundFontFile(url, context)
        val tempFile = File(file.path + ".download")
        tempFile.writeText(sfzFile)
        if (!tempFile.renameTo(file)) {
            // No need to crash the app because of this. We still have the downloaded sfzFile to use.
            // It will be redownloaded on every load until this works.
            tempFile.delete()
        }
    }

    companion object {
        private const val midiSoundFontSamplesDirectory = "Samples"

        private fun getBaseFileName(url: String): String {
            val fileName = getFileName(url)
            // A file name without a dot makes lastIndexOf return -1, and substring throws.
            return fileName.substring(0, fileName.lastIndexOf("."))
        }

        private fun getFileName(url: String): String = File(URL(url).file).name

        private fun getSoundFontFolder(url: String, context: Context): File {
            val folderName = getBaseFileName(url)
            val soundFontFolder = File(context.filesDir, folderName)
            if (!soundFontFolder.exists()) {
                soundFontFolder.mkdir()
            }
            return soundFontFolder
        }

        fun getLocalSoundFontFile(url: String, context: Context): File {
            val folder = getSoundFontFolder(url, context)
            val fileName = getFileName(url)
            return File(folder, fileName)
        }

        fun getBaseUrlForSamples(url: String): String {
            val fileUrl = url.substring(0, url.indexOf(getFileName(url)))
            val baseURL = URL(fileUrl)
            return URL(baseURL, midiSoundFontSamplesDirectory).toString()
        }

        fun getSoundFontSamplesFolder(url: String, context: Context): File {
            val soundFontFolder = getSoundFontFolder(url, context)
            // mkdir is not recursive. It relies on getSoundFontFolder having created the parent
            // first.
            val samplesFolder = File(soundFontFolder, midiSoundFontSamplesDirectory)
            if (!samplesFolder.exists()) {
                samplesFolder.mkdir()
            }
            return samplesFolder
        }
    }

    private external fun nativeReportMidiSoundFontDownloadError(errorMessage: String)
    private external fun nativeSetMidiSoundFontPath(sfzFilePath: String)
}
