/*
 * Reports the names of all connected MIDI devices to JavaScript whenever the system adds or
 * removes one. The addListener and removeListeners calls keep a subscriber count. The device
 * callback is registered when that count reaches 1 and unregistered when it drops to zero or
 * below. Each change emits the full current name list, not just the device that changed.
 */
package com.solnolio.app.midi

import android.content.Context
import android.media.midi.MidiDeviceInfo
import android.media.midi.MidiManager
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.module.annotations.ReactModule
import com.facebook.react.modules.core.DeviceEventManagerModule

@ReactModule(name = "RNMIDIDeviceListener")
class MIDIDeviceListenerModule(private val context: ReactApplicationContext) : ReactContextBaseJavaModule(context) {
    override fun getName() = "RNMIDIDeviceListener"
    /**
     * The MIDI service may be missing, so this is nullable; then registration is skipped and no
     * event is emitted.
     */
    private val midiManager = context.getSystemService(Context.MIDI_SERVICE) as MidiManager?

    private val deviceCallback = object : MidiManager.DeviceCallback() {
        override fun onDeviceAdded(device: MidiDeviceInfo) {
            onDeviceListChanged()
        }

        override fun onDeviceRemoved(device: MidiDeviceInfo) {
            onDeviceListChanged()
        }
    }

    @ReactMethod
    fun addListener(eventName: String) {
        listenerCount += 1
        if (listenerCount == 1) {
            midiManager?.registerDeviceCallback(deviceCallback, null)
        }
    }

    private var listenerCount = 0

    @ReactMethod
    fun removeListeners(count: Int) {
        // For example, two addListener calls followed by removeListeners(2) bring the count from 2
        // to 0 and unregister the callback.
        listenerCount -= count
        if (listenerCount <= 0) {
            midiManager?.unregisterDeviceCallback(deviceCallback)
        }
    }

    fun onDeviceListChanged() {
        val midiManager = midiManager ?: return

        val currentDeviceNames = midiManager.devices.map {
            // A device without a name property is listed as "unknown", so there is one entry per
            // device and names can repeat.
            it.properties.getString(MidiDeviceInfo.PROPERTY_NAME) ?: "unknown"
        }

        context.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java).emit(
            "onMIDIDeviceListChanged",
            currentDeviceNames.toReactNativeBridgeCompatibleList()
        )
    }
}
