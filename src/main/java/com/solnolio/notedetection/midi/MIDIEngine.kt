/*
 * Connects a USB MIDI driver to native code through three external functions. The driver calls
 * back here as devices attach and detach and as messages arrive. The engine keeps its own lists of
 * inputs and outputs, and on each change it sends native code the whole current list as MIDIDevice
 * or MIDIOutConnection arrays. Note on, note off, control change and system exclusive messages are
 * passed on as raw bytes, with a System.nanoTime timestamp and the USB device id; every other
 * message kind is ignored. The driver is opened from the constructor.
 */
package com.solnolio.notedetection.midi

import android.content.Context
import android.hardware.usb.UsbDevice
import jp.kshoji.driver.midi.device.MidiInputDevice
import jp.kshoji.driver.midi.device.MidiOutputDevice
import jp.kshoji.driver.midi.util.UsbMidiDriver

class MIDIEngine(context: Context) : UsbMidiDriver(context) {
    /**
     * The engine tracks these lists itself so that it can send the complete set to native code
     * after every attach or detach.
     */
    private val midiInputDevices = arrayListOf<MidiInputDevice>()
    private val midiOutputDevices = arrayListOf<MidiOutputDevice>()

    /**
     * Passes the currently attached input devices to native code
     */
    external fun nativeMidiDeviceCallback(midiDevices: Array<MIDIDevice>)

    /**
     * Passes an incoming midi message (e.g. note on/off events etc) to native code
     */
    external fun nativeMidiMessageCallback(midiData: ByteArray, timestampNanos: Long, deviceID: Int)
    /**
     * Receives every output that is currently attached, each one wrapped so that native code can
     * send bytes to it.
     */
    external fun nativeMidiOutConnectionsChangedCallback(midiOutConnections: Array<MIDIOutConnection>)


    init {
        open()
    }

    /**
     * Raw USB attach and detach are not reported; only the MIDI-level callbacks below update the
     * device lists.
     */
    override fun onDeviceAttached(usbDevice: UsbDevice) {
        // no-op
    }

    override fun onDeviceDetached(usbDevice: UsbDevice) {
        // no-op
    }


    override fun onMidiInputDeviceAttached(midiInputDevice: MidiInputDevice) {
        midiInputDevices.add(midiInputDevice)
        // The whole list is sent, not only the new device, so native code can replace its view in
        // one step.
        nativeMidiDeviceCallback(midiInputDevices.toMIDIDeviceArray())
    }

    override fun onMidiInputDeviceDetached(midiInputDevice: MidiInputDevice) {
        // remove returns false for a device that was never added, and in that case native code is
        // told nothing.
        if (midiInputDevices.remove(midiInputDevice)) {
            nativeMidiDeviceCallback(midiInputDevices.toMIDIDeviceArray())
        }
    }

    override fun onMidiNoteOff(
        midiInputDevice: MidiInputDevice,
        cable: Int,
        channel: Int,
        note: Int,
        velocity: Int
    ) {
        // The status byte is 0x80 with the channel in the low nibble. For example, channel 3, note
        // 60 and velocity 100 give 0x83, 0x3C, 0x64.
        val midiData = byteArrayOf(
            (0x80 or channel.toByte().toInt()).toByte(),
            note.toByte(),
            velocity.toByte()
        )

        // The timestamp is taken when this callback runs. The USB device id matches
        // MIDIDevice.uniqueID, so native code can tell which input sent the message.
        nativeMidiMessageCallback(midiData, System.nanoTime(), midiInputDevice.usbDevice.deviceId)
    }

    override fun onMidiNoteOn(
        midiInputDevice: MidiInputDevice,
        cable: Int,
        channel: Int,
        note: Int,
        velocity: Int
    ) {
        // 0x90 becomes -112 after toByte().toInt(), but the final toByte() keeps only the low 8
        // bits, so channel 3 still gives status 0x93.
        val midiData = byteArrayOf(
            ((0x90).toByte().toInt() or channel).toByte(),
            note.toByte(),
            velocity.toByte()
        )
        nativeMidiMessageCallback(midiData, System.nanoTime(), midiInputDevice.usbDevice.deviceId)
    }

    override fun onMidiControlChange(
        midiInputDevice: MidiInputDevice,
        cable: Int,
        channel: Int,
        function: Int,
        value: Int
    ) {
        // The status byte 0xB0 is combined with the channel, followed by the controller number and
        // its value. For example, channel 0, controller 7 and value 127 give 0xB0, 0x07, 0x7F.
        val midiData = byteArrayOf(
            (0xB0).toByte().toInt().or(channel).toByte(),
            function.toByte(),
            value.toByte()
        )
        nativeMidiMessageCallback(midiData, System.nanoTime(), midiInputDevice.usbDevice.deviceId)
    }

    override fun onMidiSystemExclusive(
        midiInputDevice: MidiInputDevice,
        cable: Int,
        systemExclusive: ByteArray
    ) {
        // The message is passed on whole. copyOf gives native code its own array instead of the
        // one the driver supplied.
        nativeMidiMessageCallback(systemExclusive.copyOf(), System.nanoTime(), midiInputDevice.usbDevice.deviceId)
    }

    /**
     * Outputs use the same full-list update as inputs, through the output callback.
     */
    override fun onMidiOutputDeviceAttached(midiOutputDevice: MidiOutputDevice) {
        midiOutputDevices.add(midiOutputDevice)
        nativeMidiOutConnectionsChangedCallback(midiOutputDevices.toMIDIOutConnectionArray())
    }

    override fun onMidiOutputDeviceDetached(midiOutputDevice: MidiOutputDevice) {
        if (midiOutputDevices.remove(midiOutputDevice)) {
            nativeMidiOutConnectionsChangedCallback(midiOutputDevices.toMIDIOutConnectionArray())
        }
    }

    /**
     * This callback and the rest below are empty, so these message kinds never reach native code.
     */
    override fun onMidiActiveSensing(midiInputDevice: MidiInputDevice, cable: Int) {
        // no-op
    }

    override fun onMidiCableEvents(
        midiInputDevice: MidiInputDevice,
        cable: Int,
        runningStatus: Int,
        dataByte1: Int,
        dataByte2: Int
    ) {
        // no-op
    }

    override fun onMidiChannelAftertouch(
        midiInputDevice: MidiInputDevice,
        cable: Int,
        channel: Int,
        pressure: Int
    ) {
        // no-op
    }

    override fun onMidiContinue(midiInputDevice: MidiInputDevice, cable: Int) {
        // no-op
    }

    override fun onMidiMiscellaneousFunctionCodes(
        midiInputDevice: MidiInputDevice,
        cable: Int,
        byte1: Int,
        byte2: Int,
        byte3: Int
    ) {
        // no-op
    }

    override fun onMidiPitchWheel(
        midiInputDevice: MidiInputDevice,
        cable: Int,
        channel: Int,
        amount: Int
    ) {
        // no-op
    }

    override fun onMidiPolyphonicAftertouch(
        midiInputDevice: MidiInputDevice,
        cable: Int,
        channel: Int,
        note: Int,
        pressure: Int
    ) {
        // no-op
    }

    override fun onMidiProgramChange(
        midiInputDevice: MidiInputDevice,
        cable: Int,
        channel: Int,
        program: Int
    ) {
        // no-op
    }

    override fun onMidiReset(midiInputDevice: MidiInputDevice, cable: Int) {
        // no-op
    }

    override fun onMidiSingleByte(midiInputDevice: MidiInputDevice, cable: Int, byte1: Int) {
        // no-op
    }

    override fun onMidiSongPositionPointer(
        midiInputDevice: MidiInputDevice,
        cable: Int,
        position: Int,
        beats: Int
    ) {
        // no-op
    }

    override fun onMidiSongSelect(
        midiInputDevice: MidiInputDevice,
        cable: Int,
        song: Int,
        beats: Int
    ) {
        // no-op
    }

    override fun onMidiStart(midiInputDevice: MidiInputDevice, cable: Int) {
        // no-op
    }

    override fun onMidiStop(midiInputDevice: MidiInputDevice, cable: Int) {
        // no-op
    }

    override fun onMidiSystemCommonMessage(
        midiInputDevice: MidiInputDevice,
        cable: Int,
        bytes: ByteArray
    ) {
        // no-op
    }

    override fun onMidiTimeCodeQuarterFrame(
        midiInputDevice: MidiInputDevice,
        cable: Int,
        timing: Int,
        beats: Int
    ) {
        // no-op
    }

    override fun onMidiTimingClock(midiInputDevice: MidiInputDevice, cable: Int) {
        // no-op
    }

    override fun onMidiTuneRequest(midiInputDevice: MidiInputDevice, cable: Int) {
        // no-op
    }
}

/**
 * A null product or manufacturer name becomes an empty string. uniqueID is the USB device id that
 * is also sent with each message.
 */
private fun MidiInputDevice.toMIDIDevice(): MIDIDevice {
    return MIDIDevice(
        name = this.productName ?: "",
        manufacturer = this.manufacturerName ?: "",
        uniqueID = this.usbDevice.deviceId
    )
}

private fun ArrayList<MidiInputDevice>.toMIDIDeviceArray(): Array<MIDIDevice> {
    return this.map { midiDevice ->
        @Suppress("DEPRECATION") midiDevice.toMIDIDevice()
    }.toTypedArray()
}

/**
 * Each call builds a new wrapper, so native code receives new MIDIOutConnection objects on every
 * output change.
 */
private fun MidiOutputDevice.toMIDIOutConnection(): MIDIOutConnection {
    return MIDIOutConnection(this)
}

private fun ArrayList<MidiOutputDevice>.toMIDIOutConnectionArray(): Array<MIDIOutConnection> {
    return this.map { device -> device.toMIDIOutConnection() }.toTypedArray()
}
