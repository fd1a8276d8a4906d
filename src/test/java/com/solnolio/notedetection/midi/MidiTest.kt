/*
 * Feeds USB MIDI devices, platform MIDI devices and Bluetooth LE MIDI peripherals into the note
 * detection MIDI classes, and checks the lines Engine captures. FakeMidiService answers the
 * platform MIDI calls. On the Bluetooth side, Robolectric's adapter shadow supplies a Piano whose
 * GATT connections discover a MIDI service, and BluetoothMidiManager is started with context 7.
 * Engine is created first so the first calls are captured, and it is closed after each test.
 */
package com.solnolio.notedetection.midi

import android.Manifest.permission.BLUETOOTH_CONNECT
import android.Manifest.permission.BLUETOOTH_SCAN
import android.bluetooth.*
import android.bluetooth.le.*
import android.content.Context
import android.hardware.usb.*
import android.media.midi.*
import android.media.midi.MidiDeviceInfo.*
import android.os.*
import androidx.core.os.bundleOf
import com.solnolio.app.TestApp
import com.solnolio.notedetection.Engine
import com.solnolio.notedetection.midi.BluetoothMidiScanner.Companion.MIDI_SERVICE_UUID
import java.nio.ByteBuffer
import java.time.Duration.*
import java.util.UUID
import jp.kshoji.driver.midi.device.*
import org.junit.After
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.*

/** The MIDI service Robolectric lacks: lists, opens and closes devices. */
private class FakeMidiService : IMidiManager.Default() {
    // Every listener a client registers, so tests can announce devices being added or removed.
    val listeners = mutableListOf<IMidiDeviceListener>()
    // What getDevices returns.
    var present = arrayOf<MidiDeviceInfo>()
    // The device info that openBluetoothDevice opens. When null, the open fails.
    var bluetooth: MidiDeviceInfo? = null
    // Counts closeDevice calls.
    var closed = 0

    override fun getDevices() = present
    override fun registerListener(t: IBinder?, listener: IMidiDeviceListener) { listeners.add(listener) }
    override fun openDevice(t: IBinder?, info: MidiDeviceInfo, to: IMidiDeviceOpenCallback) = open(info, to)
    override fun openBluetoothDevice(t: IBinder?, device: BluetoothDevice?, to: IMidiDeviceOpenCallback) = open(bluetooth, to)
    override fun closeDevice(t: IBinder?, device: IBinder?) { closed++ }

    // A null info hands the callback a null server, which the opening side reports as a failed
    // open.
    private fun open(info: MidiDeviceInfo?, to: IMidiDeviceOpenCallback) =
        to.onDeviceOpened(info?.let { object : IMidiDeviceServer.Default() { override fun getDeviceInfo() = it } }, Binder())
}

@RunWith(RobolectricTestRunner::class)
class MidiTest {
    private val engine = Engine()
    /**
     * Registered before the app and the MIDI classes reach the MIDI service, so their MidiManager
     * talks to this one.
     */
    private val service = FakeMidiService().also { ShadowServiceManager.addBinderService(Context.MIDI_SERVICE, IMidiManager::class.java, it) }
    private val app = TestApp()
    private val midi = MIDIEngine(app.activity)
    private val usb = UsbDevice.Builder("usb", 1, 2, 0, 0, 0, "", "", "1", arrayOf(), "", false, false, true, false, false).build(IUsbSerialReader.Default())
    private val keys = MidiInputDevice(usb, "Keys", "Acme")

    /**
     * Bluetooth is switched on so scanning and connecting can start.
     */
    private val adapter = app.activity.getSystemService(BluetoothManager::class.java)!!.adapter.also { shadowOf(it).setEnabled(true) }
    private val permissions = arrayOf(BLUETOOTH_SCAN, BLUETOOTH_CONNECT)
    private val piano = "AA:BB:CC:DD:EE:01"
    private val device = shadowOf(adapter.getRemoteDevice(piano)).apply { setName("Piano") }
    private val char = BluetoothGattCharacteristic(UUID.fromString("7772E5DB-3868-4112-A1A9-F2669D106BF3"), 0x14, 0x11)
    /**
     * Context 7 is the last argument of every Bluetooth line this manager sends.
     */
    private val manager = BluetoothMidiManager(app.activity).apply { start(7) }
    /**
     * A getter that returns the latest GATT connection made to Piano.
     */
    private val gatt get() = device.bluetoothGatts.last()

    init {
        // A descriptor for the enable value that is checked after connecting.
        char.addDescriptor(BluetoothGattDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"), 0x10))
        // Every connection to Piano discovers a MIDI service holding char.
        device.setGattConnectionInterceptor { shadowOf(it).addDiscoverableService(BluetoothGattService(MIDI_SERVICE_UUID, 0).apply { addCharacteristic(char) }) }
    }

    @After fun close() = engine.close()

    @Test fun `USB MIDI devices, their SysEx and outputs reach the engine`() {
        val pads = MidiInputDevice(usb, null, null)
        midi.onMidiInputDeviceAttached(keys)
        midi.onMidiInputDeviceAttached(pads)
        midi.onMidiInputDeviceDetached(keys)
        // A device with no name or manufacturer prints both as empty.
        val (k, p) = listOf("Keys, manufacturer=Acme", ", manufacturer=").map { "MIDIDevice(name=$it, uniqueID=0)" }
        // Each attach or detach sends the whole current list: keys, then keys and pads, then pads.
        assertEquals(listOf("[$k]", "[$k, $p]", "[$p]").map { "nativeMidiDeviceCallback($it)" }, engine.take())

        val before = System.nanoTime()
        midi.onMidiProgramChange(pads, 0, 2, 5)
        midi.onMidiSystemExclusive(pads, 0, byteArrayOf(0xF0.toByte(), 0x7E, 0xF7.toByte()))
        // Only the SysEx gives a line, with its bytes, a System.nanoTime timestamp and id 0. The
        // program change adds none.
        val (sysex, time, id) = engine.take().single().removeSuffix(")").split(", ")
        assertEquals(listOf("nativeMidiMessageCallback([F0 7E F7]", "0"), listOf(sysex, id))
        assertTrue(time.toLong() in before..System.nanoTime())

        val synth = MidiOutputDevice(usb, "Synth", "Acme")
        midi.onMidiOutputDeviceAttached(synth)
        midi.onMidiOutputDeviceDetached(synth)
        assertEquals(listOf("[Synth]", "[]").map { "nativeMidiOutConnectionsChangedCallback($it)" }, engine.take())
        MIDIOutConnection(synth).send(byteArrayOf(0x90.toByte(), 60, 100, 1))
        MIDIOutConnection(synth).send(byteArrayOf(0xF0.toByte(), 1, 0xF7.toByte()))
        // The four-byte note message is cut to its three bytes when sent, while the SysEx goes out
        // unchanged.
        assertEquals(listOf(listOf(0x90, 60, 100), listOf(0xF0, 1, 0xF7)), synth.sent.map { m -> m.bytes.map { it.toInt() and 0xFF } })
    }

    @Test fun `channel messages have the channel in the status byte's low nibble`() {
        // Channels 0 and 15 are the lowest and the highest.
        for (channel in listOf(0, 15)) {
            midi.onMidiNoteOff(keys, 0, channel, 60, 0)
            midi.onMidiNoteOn(keys, 0, channel, 127, 1)
            midi.onMidiControlChange(keys, 0, channel, 64, 127)
        }
        // The low nibble carries the channel: note off 0x80 becomes 0x8F and note on 0x90 becomes
        // 0x9F on channel 15.
        assertEquals(listOf("[80 3C 00]", "[90 7F 01]", "[B0 40 7F]", "[8F 3C 00]", "[9F 7F 01]", "[BF 40 7F]"),
            engine.take().map { it.substringAfter("(").substringBefore(",") })
    }

    /**
     * Platform device info under the given type, id and name, with Acme as manufacturer.
     */
    private fun device(type: Int, id: Int, name: String) =
        MidiDeviceInfo(type, id, 1, 1, null, null, bundleOf(PROPERTY_NAME to name, PROPERTY_MANUFACTURER to "Acme"), false, -1)

    @Test fun `platform MIDI devices are opened once each, and closed`() {
        val usbKeys = device(TYPE_USB, 3, "Keys")
        service.present = arrayOf(usbKeys)
        val discovery = AMidiDeviceDiscovery(app.activity)
        discovery.start(42)
        // Keys is announced again through the listener, and a Bluetooth device, Air, is added too.
        for (info in listOf(usbKeys, device(TYPE_USB, 4, "Pads"), device(TYPE_BLUETOOTH, 5, "Air"))) service.listeners.forEach { it.onDeviceAdded(info) }
        service.listeners.forEach { it.onDeviceRemoved(usbKeys) }
        // Keeps the part after -1, so entries compare by id, name, manufacturer, flag and context.
        val calls = { engine.take().map { it.substringAfter("-1, ") } }
        // Keys appears once and its removal is reported, then Pads appears. Air, added through the
        // listener, never does.
        assertEquals(listOf("3, Keys, Acme, false, 42)", "nativeOnDeviceRemoved(3, 42)", "4, Pads, Acme, false, 42)"), calls())

        service.bluetooth = device(TYPE_BLUETOOTH, 6, "Piano")
        val results = mutableListOf<Boolean>()
        // Opening Piano twice reports it once, yet both callbacks get true.
        repeat(2) { discovery.openBluetoothDevice(adapter.getRemoteDevice(piano)) { results.add(it) } }
        assertEquals(listOf("6, Piano, Acme, true, 42)"), calls())
        discovery.closeBluetoothDevice(piano)
        service.bluetooth = null
        // With no Bluetooth info to hand over, the open fails and reports false.
        discovery.openBluetoothDevice(adapter.getRemoteDevice(piano)) { results.add(it) }
        // stop reports Piano as removed.
        discovery.stop()
        assertEquals(listOf("nativeOnDeviceRemoved(6, 42)"), calls())
        assertEquals(listOf(true, true, false), results)
        // Four device closes reached the service over the whole test.
        assertEquals(4, service.closed)
    }

    private fun advertise(address: String = piano, service: UUID = MIDI_SERVICE_UUID) {
        // The UUID's 16 bytes, reversed so the least significant byte comes first, the order
        // advertising data uses.
        val uuid = ByteBuffer.allocate(16).putLong(service.mostSignificantBits).putLong(service.leastSignificantBits).array().reversedArray()
        // The length 17 covers the type byte and the 16 UUID bytes.
        val record = ScanRecord.parseFromBytes(byteArrayOf(17, 7) + uuid)
        shadowOf(adapter.bluetoothLeScanner).addScanResult(ScanResult(adapter.getRemoteDevice(address), record, -50, System.nanoTime()))
    }

    /**
     * The line for Piano's connection state s under context c.
     */
    private fun state(s: Int, c: Int = 7) = "nativeOnBluetoothConnectionStateChanged($piano, $s, $c)"

    /**
     * Ends with one connect attempt and returns only that attempt's lines, with the scan lines
     * taken away.
     */
    private fun connect(): List<String> {
        shadowOf(app.activity.application).grantPermissions(*permissions)
        advertise()
        manager.startScanning()
        engine.take()
        manager.connectDevice(piano)
        return engine.take()
    }

    /**
     * Status 0 with new state 2, that is GATT_SUCCESS and STATE_CONNECTED, as a device that has
     * just connected reports.
     */
    private fun connected() = shadowOf(gatt).gattCallback.onConnectionStateChange(gatt, 0, 2)

    @Test fun `scanning asks for permissions, then finds each MIDI device once a scan`() {
        advertise()
        advertise()
        // A device advertising another UUID is not a MIDI device.
        advertise("AA:BB:CC:DD:EE:02", UUID.randomUUID())
        manager.startScanning()
        // Without permissions, the scan first asks for them with request code 9001.
        assertEquals(9001, shadowOf(app.activity).lastRequestedPermission.requestCode)
        shadowOf(app.activity.application).grantPermissions(*permissions)
        app.activity.onRequestPermissionsResult(9001, permissions, intArrayOf(0, 0))
        // Two advertisements from Piano give one DeviceFound, and the other device gives none.
        val found = engine.take().drop(1)
        manager.stopScanning()
        assertEquals(listOf("ScanStateChanged(true, 7)", "DeviceFound(Piano, $piano, 7)", "ScanStateChanged(false, 7)"),
            (found + engine.take()).map { it.removePrefix("nativeOnBluetooth") })
    }

    @Test fun `connecting is retried after 3 s, a connected device gets MIDI and is known until disconnected`() {
        assertEquals(listOf(state(1)), connect())
        // No retry at 2999 ms.
        ShadowSystemClock.advanceBy(ofMillis(2999))
        assertEquals(listOf<String>(), engine.take())
        // At 3000 ms the connection is tried again and reported as state 1 again.
        ShadowSystemClock.advanceBy(ofMillis(1))
        assertEquals(listOf(state(1)), engine.take())
        connected()
        // Once connected, the 3 s mark brings no retry, only the connected state 2.
        ShadowSystemClock.advanceBy(ofSeconds(3))
        assertEquals(listOf(state(2)), engine.take())
        // Notifications were enabled on the characteristic's descriptor.
        assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, char.descriptors[0].value)
        manager.sendMidiData(piano, byteArrayOf(0x90.toByte(), 60, 100))
        // The written packet is the message preceded by two 0x80 bytes.
        assertEquals(listOf(0x80, 0x80, 0x90, 60, 100), shadowOf(gatt).latestWrittenBytes.map { it.toInt() and 0xFF })

        // A new manager under context 8 still knows Piano from the earlier connection, so it
        // reports finding it and starts connecting.
        val later = BluetoothMidiManager(app.activity).apply { start(8) }
        later.connectKnownDevices()
        assertEquals(listOf("nativeOnBluetoothDeviceFound(Piano, $piano, 8)", state(1, 8)), engine.take())
        later.disconnectDevice(piano)
        // After disconnectDevice, Piano is no longer tried. The only line is state 0 from the
        // disconnect.
        later.connectKnownDevices()
        assertEquals(listOf(state(0, 8)), engine.take())
    }

    @Test fun `BLE MIDI packets become timed messages, SysEx spans packets, running status ends one`() {
        connect()
        connected()
        // Drops the connection lines.
        engine.take()
        for (packet in listOf(
            listOf(0x81, 0x82, 0x90, 60, 100, 0x83, 0xC0, 5, 0x84, 0xF8, 0x85, 0xE0, 0, 64, 61, 0),
            listOf(0x80, 0x80, 0xF0, 0x7E, 1), listOf(0x80, 2, 3), listOf(0x80, 0x81, 0xF7, 0x82, 0xB0, 64, 127),
            listOf(0x80, 5, 6), listOf(0x80, 0x80, 0xF2, 1), listOf(0, 0x80, 0x90, 1, 2),
        )) {
            // Each packet arrives as a characteristic change, the way notifications from the
            // device would.
            char.value = ByteArray(packet.size) { packet[it].toByte() }
            shadowOf(gatt).gattCallback.onCharacteristicChanged(gatt, char, char.value)
        }
        // Each entry keeps the message bytes and their time. The SysEx begun in one packet is
        // reported in parts as later packets deliver them.
        assertEquals(listOf("[90 3C 64], 130", "[C0 05], 131", "[F8], 132", "[E0 00 40], 133", "[F0 7E 01], 0", "[02 03], 0", "[F7], 1", "[B0 40 7F], 2"),
            engine.take().map { it.substringAfter(", ").substringBeforeLast(",") })
    }
}
