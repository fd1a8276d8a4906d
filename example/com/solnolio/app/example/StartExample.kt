package com.solnolio.app.example

import android.content.Context
import android.media.AudioManager
import com.facebook.react.JSEventListener
import com.facebook.react.ReactApplication
import com.solnolio.app.MainActivity
import com.solnolio.app.deviceVolume.RNDeviceVolumeModule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper

/**
 * The start: launches MainActivity under Robolectric (which makes MainApplication), then does what
 * the JavaScript app would: subscribes to RNDeviceVolume's onVolumeChange and prints what comes back.
 * Not a test: run it with the README's start command.
 */
@RunWith(RobolectricTestRunner::class)
class StartExample {
    @Test
    fun start() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val reactHost = (activity.application as ReactApplication).reactHost
        println("Started ${activity.javaClass.simpleName} in ${activity.application.javaClass.simpleName}")
        reactHost.jsEventListener = JSEventListener { eventName, _, data -> println("JavaScript received $eventName: $data") }

        val deviceVolume = reactHost.getNativeModule("RNDeviceVolume") as RNDeviceVolumeModule
        deviceVolume.addListener("onVolumeChange")

        // The user presses a volume button: the system changes the music volume and broadcasts it.
        val audioManager = activity.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC) / 2, 0)
        activity.sendBroadcast(android.content.Intent("android.media.VOLUME_CHANGED_ACTION"))
        ShadowLooper.idleMainLooper()
    }
}
