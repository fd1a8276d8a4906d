// Stand-in for the USB MIDI driver (device driver, not available here). No USB transfer is made and no device is
// found: the device is not here. A test reports devices and their events through the callbacks, as the driver does.
package jp.kshoji.driver.midi.util

import android.content.Context
import android.hardware.usb.UsbDevice
import jp.kshoji.driver.midi.device.MidiInputDevice
import jp.kshoji.driver.midi.device.MidiOutputDevice

/**
 * The context is ignored in this stub, whereas the driver uses it to reach the USB service.
 */
@Suppress("UNUSED_PARAMETER")
abstract class UsbMidiDriver(context: Context) {

    /**
     * Empty in this stub, so opening starts nothing and no attach callback follows; in the driver,
     * open starts watching for USB devices and reports them through these callbacks.
     */
    fun open() {}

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
}
