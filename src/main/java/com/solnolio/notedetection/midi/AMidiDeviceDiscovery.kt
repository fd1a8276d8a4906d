package com.solnolio.notedetection.midi

import android.bluetooth.BluetoothDevice
import android.content.Context
import android.media.midi.MidiDevice
import android.media.midi.MidiDeviceInfo
import android.media.midi.MidiManager
import android.os.Handler
import android.os.Looper
import android.util.Log

/**
 * Discovers Android MIDI devices and exposes them to the native layer
 * via an open [MidiDevice] handle passed to JNI.
 *
 * Devices already connected at [start] time are opened immediately. New devices
 * connecting or disconnecting at runtime are handled via [MidiManager.DeviceCallback].
 *
 * Bluetooth devices are opened with [openBluetoothDevice] and closed with
 * [closeBluetoothDevice]; both report to the native layer via
 * [nativeOnDeviceOpened] and [nativeOnDeviceRemoved].
 */
class AMidiDeviceDiscovery(private val context: Context) {

    // ====== Fields ======

    private var userContext: Long = 0

    private val midiManager = context.getSystemService(Context.MIDI_SERVICE) as MidiManager
    private val handler = Handler(Looper.getMainLooper())
    private val openDevices = mutableMapOf<Int, MidiDevice>()
    private val bluetoothAddressToDeviceId = mutableMapOf<String, Int>() // address → deviceId for BLE

    private val TAG = "AMidiDeviceDiscovery"

    // ====== Public API ======

    /**
     * Opens all already-connected MIDI devices and registers a callback to
     * open/close devices as they connect and disconnect at runtime.
     */
    fun start(userContext: Long) {
        this.userContext = userContext
        instance = this
        midiManager.registerDeviceCallback(deviceCallback, handler)
        val devices = midiManager.devices
        Log.d(TAG, "start: found ${devices.size} existing device(s)")
        for (info in devices) {
            Log.d(TAG, "start: existing device: ${info.properties.getString(MidiDeviceInfo.PROPERTY_NAME)} type=${info.type} id=${info.id} inputPorts=${info.inputPortCount} outputPorts=${info.outputPortCount}")
            openDevice(info)
        }
    }

    /**
     * Closes all open MIDI device connections and unregisters the device
     * callback.
     */
    fun stop() {
        midiManager.unregisterDeviceCallback(deviceCallback)
        openDevices.values.forEach { it.close() }
        openDevices.clear()
    }

    // ====== Device lifecycle ======

    private fun openDevice(info: MidiDeviceInfo) {
        val id = info.id
        if (openDevices.containsKey(id)) {
            Log.d(TAG, "openDevice: id=$id already open, skipping")
            return
        }
        Log.d(TAG, "openDevice: opening id=$id")
        try {
            midiManager.openDevice(info, { device ->
                if (device == null) {
                    Log.e(TAG, "openDevice: failed to open id=$id")
                    return@openDevice
                }
                // A concurrent openDevice() call for the same ID may have already completed.
                // Detect this here so the native layer sees exactly one add per device.
                if (openDevices.containsKey(id)) {
                    Log.d(TAG, "openDevice: id=$id already open, closing duplicate")
                    device.close()
                    return@openDevice
                }
                Log.d(TAG, "openDevice: opened id=$id, passing to native")
                openDevices[id] = device
                val name = info.properties.getString(MidiDeviceInfo.PROPERTY_NAME) ?: ""
                val manufacturer = info.properties.getString(MidiDeviceInfo.PROPERTY_MANUFACTURER) ?: ""
                val isBluetooth = info.type == MidiDeviceInfo.TYPE_BLUETOOTH
                nativeOnDeviceOpened(device, id, name, manufacturer, isBluetooth, userContext)
            }, handler)
        } catch (e: IllegalArgumentException) {
            // The device went away before it could be opened.
            Log.w(TAG, "openDevice: device id=$id disappeared before it could be opened")
        }
    }

    // ====== Bluetooth MIDI (app-initiated) ======

    /**
     * Close a Bluetooth MIDI device by its original BLE address and notify
     * the native layer of its removal.
     */
    fun closeBluetoothDevice(address: String) {
        val deviceId = bluetoothAddressToDeviceId.remove(address) ?: return
        val device = openDevices.remove(deviceId) ?: return
        Log.d(TAG, "closeBluetoothDevice: closing id=$deviceId address=$address")
        device.close()
        nativeOnDeviceRemoved(deviceId, userContext)
    }

    /**
     * Opens a Bluetooth MIDI device and passes it to the native layer via
     * [nativeOnDeviceOpened]. If the device is already open it is not passed
     * again, and the second handle is closed. The callback receives whether opening succeeded.
     */
    fun openBluetoothDevice(bluetoothDevice: BluetoothDevice, callback: ((Boolean) -> Unit)? = null) {
        val address = bluetoothDevice.address
        Log.d(TAG, "openBluetoothDevice: $address")
        @Suppress("MissingPermission")
        midiManager.openBluetoothDevice(bluetoothDevice, { device ->
            if (device == null) {
                Log.e(TAG, "openBluetoothDevice: failed")
                callback?.invoke(false)
                return@openBluetoothDevice
            }
            val info = device.info
            val deviceId = info.id
            // Skip devices that are already open.
            if (!openDevices.containsKey(deviceId)) {
                openDevices[deviceId] = device
                bluetoothAddressToDeviceId[address] = deviceId
                val name = info.properties.getString(MidiDeviceInfo.PROPERTY_NAME) ?: ""
                val manufacturer = info.properties.getString(MidiDeviceInfo.PROPERTY_MANUFACTURER) ?: ""
                Log.d(TAG, "openBluetoothDevice: opened id=$deviceId name=$name, passing to native")
                nativeOnDeviceOpened(device, deviceId, name, manufacturer, true, userContext)
            } else {
                device.close()
            }
            callback?.invoke(true)
        }, handler)
    }

    // ====== Callbacks ======

    private val deviceCallback = object : MidiManager.DeviceCallback() {
        override fun onDeviceAdded(info: MidiDeviceInfo) {
            Log.d(TAG, "onDeviceAdded: ${info.properties.getString(MidiDeviceInfo.PROPERTY_NAME)} type=${info.type} id=${info.id}")
            // Bluetooth devices are opened through openBluetoothDevice() instead.
            if (info.type == MidiDeviceInfo.TYPE_BLUETOOTH) return
            openDevice(info)
        }

        override fun onDeviceRemoved(info: MidiDeviceInfo) {
            val id = info.id
            Log.d(TAG, "onDeviceRemoved: id=$id")
            openDevices.remove(id)?.close()
            nativeOnDeviceRemoved(id, userContext)
        }
    }

    // ====== JNI → C++ ======
    external fun nativeOnDeviceOpened(device: MidiDevice, deviceId: Int, deviceName: String, manufacturer: String, isBluetooth: Boolean, userContext: Long)
    external fun nativeOnDeviceRemoved(deviceId: Int, userContext: Long)

    companion object {
        /** Instance set by [start]; used to open and close Bluetooth MIDI devices from elsewhere. */
        var instance: AMidiDeviceDiscovery? = null
    }
}
