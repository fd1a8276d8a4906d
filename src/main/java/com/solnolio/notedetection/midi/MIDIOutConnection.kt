/*
 * Wraps one USB MIDI output so callers can read its name and send raw bytes on cable 1.
 */
package com.solnolio.notedetection.midi

import jp.kshoji.driver.midi.device.MidiOutputDevice

class MIDIOutConnection(outputDevice: MidiOutputDevice) {
    private var device = outputDevice
    private val cable: Int = 1


    fun getName(): String {
        return device.productName ?: ""
    }

    /**
     * msg must be a ByteArray. A leading 0xF0 sends the whole array as system exclusive; otherwise
     * exactly its first three bytes are sent.
     */
    fun send(msg: Any) {
        val byteArray = msg as ByteArray
        when (byteArray[0]) {
            (0xF0).toByte() -> device.sendMidiSystemExclusive(cable, byteArray)
            else -> device.sendMidiMessage(
                cable,
                byteArray[0],
                byteArray[1],
                byteArray[2]
            )
        }
    }
}
