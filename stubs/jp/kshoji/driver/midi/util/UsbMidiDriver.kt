// Stand-in for the USB MIDI driver (device driver, not available here): open() finds the attached USB devices with a
// MIDI streaming interface (and the permission to use them) through UsbManager and follows attach and detach
// broadcasts, reporting their inputs and outputs to the callbacks. No USB transfer is made: the device is not here.
package jp.kshoji.driver.midi.util

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import androidx.core.content.ContextCompat
import androidx.core.content.IntentCompat
import jp.kshoji.driver.midi.device.MidiInputDevice
import jp.kshoji.driver.midi.device.MidiOutputDevice

abstract class UsbMidiDriver(private val context: Context) {

    private val usbManager = context.getSystemService(Context.USB_SERVICE) as UsbManager?
    private val attachedDevices = linkedMapOf<UsbDevice, Pair<List<MidiInputDevice>, List<MidiOutputDevice>>>()
    private var receiver: BroadcastReceiver? = null

    fun open() {
        if (receiver != null) return
        val usbReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                val usbDevice = IntentCompat.getParcelableExtra(intent, UsbManager.EXTRA_DEVICE, UsbDevice::class.java) ?: return
                when (intent.action) {
                    UsbManager.ACTION_USB_DEVICE_ATTACHED -> attach(usbDevice)
                    UsbManager.ACTION_USB_DEVICE_DETACHED -> detach(usbDevice)
                }
            }
        }
        val filter = IntentFilter().apply {
            addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED)
            addAction(UsbManager.ACTION_USB_DEVICE_DETACHED)
        }
        ContextCompat.registerReceiver(context, usbReceiver, filter, ContextCompat.RECEIVER_EXPORTED)
        receiver = usbReceiver
        usbManager?.deviceList?.values?.forEach { attach(it) }
    }

    fun close() {
        receiver?.let { context.unregisterReceiver(it) }
        receiver = null
        attachedDevices.keys.toList().forEach { detach(it) }
    }

    private fun attach(usbDevice: UsbDevice) {
        if (attachedDevices.containsKey(usbDevice)) return
        if (usbManager?.hasPermission(usbDevice) != true) return

        val inputs = mutableListOf<MidiInputDevice>()
        val outputs = mutableListOf<MidiOutputDevice>()
        for (interfaceIndex in 0 until usbDevice.interfaceCount) {
            val usbInterface = usbDevice.getInterface(interfaceIndex)
            if (usbInterface.interfaceClass != UsbConstants.USB_CLASS_AUDIO || usbInterface.interfaceSubclass != MIDI_STREAMING_SUBCLASS) continue
            for (endpointIndex in 0 until usbInterface.endpointCount) {
                val endpoint = usbInterface.getEndpoint(endpointIndex)
                if (endpoint.type != UsbConstants.USB_ENDPOINT_XFER_BULK && endpoint.type != UsbConstants.USB_ENDPOINT_XFER_INT) continue
                if (endpoint.direction == UsbConstants.USB_DIR_IN) {
                    inputs.add(MidiInputDevice(usbDevice, usbDevice.productName, usbDevice.manufacturerName))
                } else {
                    outputs.add(MidiOutputDevice(usbDevice, usbDevice.productName, usbDevice.manufacturerName))
                }
            }
        }
        if (inputs.isEmpty() && outputs.isEmpty()) return

        attachedDevices[usbDevice] = inputs to outputs
        onDeviceAttached(usbDevice)
        inputs.forEach { onMidiInputDeviceAttached(it) }
        outputs.forEach { onMidiOutputDeviceAttached(it) }
    }

    private fun detach(usbDevice: UsbDevice) {
        val (inputs, outputs) = attachedDevices.remove(usbDevice) ?: return
        inputs.forEach { onMidiInputDeviceDetached(it) }
        outputs.forEach { onMidiOutputDeviceDetached(it) }
        onDeviceDetached(usbDevice)
    }

    abstract fun onDeviceAttached(usbDevice: UsbDevice)

    abstract fun onDeviceDetached(usbDevice: UsbDevice)

    abstract fun onMidiInputDeviceAttached(midiInputDevice: MidiInputDevice)

    abstract fun onMidiInputDeviceDetached(midiInputDevice: MidiInputDevice)

    abstract fun onMidiOutputDeviceAttached(midiOutputDevice: MidiOutputDevice)

    abstract fun onMidiOutputDeviceDetached(midiOutputDevice: MidiOutputDevice)

    abstract fun onMidiNoteOff(midiInputDevice: MidiInputDevice, cable: Int, channel: Int, note: Int, velocity: Int)

    abstract fun onMidiNoteOn(midiInputDevice: MidiInputDevice, cable: Int, channel: Int, note: Int, velocity: Int)

    abstract fun onMidiControlChange(midiInputDevice: MidiInputDevice, cable: Int, channel: Int, function: Int, value: Int)

    abstract fun onMidiSystemExclusive(midiInputDevice: MidiInputDevice, cable: Int, systemExclusive: ByteArray)

    abstract fun onMidiActiveSensing(midiInputDevice: MidiInputDevice, cable: Int)

    abstract fun onMidiCableEvents(midiInputDevice: MidiInputDevice, cable: Int, runningStatus: Int, dataByte1: Int, dataByte2: Int)

    abstract fun onMidiChannelAftertouch(midiInputDevice: MidiInputDevice, cable: Int, channel: Int, pressure: Int)

    abstract fun onMidiContinue(midiInputDevice: MidiInputDevice, cable: Int)

    abstract fun onMidiMiscellaneousFunctionCodes(midiInputDevice: MidiInputDevice, cable: Int, byte1: Int, byte2: Int, byte3: Int)

    abstract fun onMidiPitchWheel(midiInputDevice: MidiInputDevice, cable: Int, channel: Int, amount: Int)

    abstract fun onMidiPolyphonicAftertouch(midiInputDevice: MidiInputDevice, cable: Int, channel: Int, note: Int, pressure: Int)

    abstract fun onMidiProgramChange(midiInputDevice: MidiInputDevice, cable: Int, channel: Int, program: Int)

    abstract fun onMidiReset(midiInputDevice: MidiInputDevice, cable: Int)

    abstract fun onMidiSingleByte(midiInputDevice: MidiInputDevice, cable: Int, byte1: Int)

    abstract fun onMidiSongPositionPointer(midiInputDevice: MidiInputDevice, cable: Int, position: Int, beats: Int)

    abstract fun onMidiSongSelect(midiInputDevice: MidiInputDevice, cable: Int, song: Int, beats: Int)

    abstract fun onMidiStart(midiInputDevice: MidiInputDevice, cable: Int)

    abstract fun onMidiStop(midiInputDevice: MidiInputDevice, cable: Int)

    abstract fun onMidiSystemCommonMessage(midiInputDevice: MidiInputDevice, cable: Int, bytes: ByteArray)

    abstract fun onMidiTimeCodeQuarterFrame(midiInputDevice: MidiInputDevice, cable: Int, timing: Int, beats: Int)

    abstract fun onMidiTimingClock(midiInputDevice: MidiInputDevice, cable: Int)

    abstract fun onMidiTuneRequest(midiInputDevice: MidiInputDevice, cable: Int)

    private companion object {
        /** USB audio class subclass of a MIDI streaming interface. */
        const val MIDI_STREAMING_SUBCLASS = 3
    }
}
