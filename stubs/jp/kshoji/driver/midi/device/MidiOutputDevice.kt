// Stand-in for the USB MIDI driver (device driver, not available here): a USB MIDI output. It keeps what it is sent
// instead of transferring it: the device is not here.
package jp.kshoji.driver.midi.device

import android.hardware.usb.UsbDevice

class MidiOutputDevice(
    val usbDevice: UsbDevice,
    val productName: String?,
    val manufacturerName: String?,
) {
    /** One message as it was sent: the cable and its bytes. */
    class SentMessage(val cable: Int, val bytes: ByteArray)

    private val sentMessages = mutableListOf<SentMessage>()

    /** Everything sent, oldest first. */
    val sent: List<SentMessage>
        get() = synchronized(sentMessages) { sentMessages.toList() }

    fun sendMidiMessage(cable: Int, byte1: Byte, byte2: Byte, byte3: Byte) {
        keep(cable, byteArrayOf(byte1, byte2, byte3))
    }

    fun sendMidiSystemExclusive(cable: Int, systemExclusive: ByteArray) {
        keep(cable, systemExclusive.copyOf())
    }

    private fun keep(cable: Int, bytes: ByteArray) {
        synchronized(sentMessages) { sentMessages.add(SentMessage(cable, bytes)) }
    }
}
