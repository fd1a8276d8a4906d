// Stand-in for the USB MIDI driver (device driver, not available here): a USB MIDI input. No USB transfer is made;
// the events of a device reach the app through the driver's callbacks, which a test may call.
package jp.kshoji.driver.midi.device

import android.hardware.usb.UsbDevice

class MidiInputDevice(
    val usbDevice: UsbDevice,
    val productName: String?,
    val manufacturerName: String?,
)
