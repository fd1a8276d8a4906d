package com.solnolio.app.deviceVolume

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.media.AudioManager
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.WritableMap
import com.facebook.react.modules.core.DeviceEventManagerModule

class RNDeviceVolumeModule(private val reactContext: ReactApplicationContext) : ReactContextBaseJavaModule(reactContext) {
    /**
     * Null until the first event is sent and again on each subscription, so those calls to
     * sendCurrentVolume always emit.
     */
    private var lastEmittedVolume: Int? = null

    override fun getName(): String = "RNDeviceVolume"

    private val volumeReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            // This broadcast arrives for volume changes on any stream; the check on
            // lastEmittedVolume drops those that leave the music stream unchanged.
            if (intent?.action == "android.media.VOLUME_CHANGED_ACTION") {
                sendCurrentVolume()
            }
        }
    }

    override fun initialize() {
        super.initialize()
        val filter = IntentFilter("android.media.VOLUME_CHANGED_ACTION")
        reactContext.registerReceiver(volumeReceiver, filter)
    }

    override fun invalidate() {
        super.invalidate()
        // Paired with the registration in initialize; unregistering a receiver that is not
        // registered throws IllegalArgumentException.
        reactContext.unregisterReceiver(volumeReceiver)
    }

    // Emits the current volume as soon as JS subscribes to volume changes
    @ReactMethod
    fun addListener(eventName: String) {
        // Forgets the last emitted volume, so a later subscription gets the volume even if unchanged.
        if (eventName == "onVolumeChange") {
            lastEmittedVolume = null
            sendCurrentVolume()
        }
    }

    /**
     * No-op: the receiver stays registered until invalidate, whatever JS listeners remain.
     */
    @ReactMethod
    fun removeListeners(@Suppress("UNUSED_PARAMETER") count: Int) {}

    private fun sendCurrentVolume() {
        val manager = reactContext.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        val currentVolume = manager.getStreamVolume(AudioManager.STREAM_MUSIC)
        val maxVolume = manager.getStreamMaxVolume(AudioManager.STREAM_MUSIC)

        // Only emit volume events on actual changes, not on any volume button click
        if (lastEmittedVolume == null || currentVolume != lastEmittedVolume) {
            lastEmittedVolume = currentVolume
            sendEvent(currentVolume.toDouble() / maxVolume)
        }
    }

    private fun sendEvent(volume: Double?) {
        if (volume != null) {
            val params: WritableMap = Arguments.createMap().apply {
                putDouble("volume", volume)
            }
            reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java).emit("onVolumeChange", params)
        }
    }
}
