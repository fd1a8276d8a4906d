/*
 * Watches the system's audio devices and forwards each add or remove callback to native code
 * through audioDeviceChanged, but only after setUserContext has supplied a native handle.
 * Registration happens in the constructor, and close both unregisters and clears the handle, so
 * late callbacks do nothing. isUsingBluetooth queries the current input devices on every read
 * instead of caching a value.
 */
package com.solnolio.notedetection.Audio

import android.content.Context
import android.media.AudioDeviceCallback
import android.media.AudioDeviceInfo
import android.media.AudioManager

import java.io.Closeable

class AudioDeviceListener(context: Context) :
    AudioDeviceCallback(), Closeable {

    private val audioManager: AudioManager =
        context.getSystemService(Context.AUDIO_SERVICE) as AudioManager

    /**
     * Null until setUserContext is called; while it is null, device changes are ignored.
     */
    private var userContext: Long? = null

    init {
        audioManager.registerAudioDeviceCallback(this, null)
    }

    override fun close() {
        userContext = null
        audioManager.unregisterAudioDeviceCallback(this)
    }

    @get:JvmName("getIsUsingBluetooth")
    val isUsingBluetooth: Boolean
        get() {
            return audioManager
                .getDevices(AudioManager.GET_DEVICES_INPUTS)
                .firstOrNull { it.type == AudioDeviceInfo.TYPE_BLUETOOTH_SCO || it.type == AudioDeviceInfo.TYPE_BLUETOOTH_A2DP } != null
        }

    override fun onAudioDevicesAdded(addedDevices: Array<out AudioDeviceInfo>) {
        userContext?.let {
            audioDeviceChanged(it)
        }
    }

    override fun onAudioDevicesRemoved(removedDevices: Array<out AudioDeviceInfo>) {
        userContext?.let {
            audioDeviceChanged(userContext = it)
        }
    }

    fun setUserContext(ctx: Long) {
        userContext = ctx
    }

    external fun audioDeviceChanged(userContext: Long)
}
