/*
 * Exposes one React Native method that builds a new SFZDownloader from the app context on each
 * call and passes it the given URL through loadMidiSoundFont. The module keeps no state between
 * calls.
 */
package com.solnolio.app.midi

import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.solnolio.player.SFZDownloader
import java.io.UnsupportedEncodingException
import java.net.MalformedURLException

class SFZDownloaderModule(private val context: ReactApplicationContext) : ReactContextBaseJavaModule(context) {
    override fun getName() = "RNSFZDownloader"

    @Throws(UnsupportedEncodingException::class, MalformedURLException::class)
    @ReactMethod
    fun startDownload(url: String) {
        SFZDownloader(context).loadMidiSoundFont(url)
    }
}
