/*
 * Connects to one BLE MIDI peripheral at a time and reports scan results, connection states and
 * incoming MIDI messages to native code through external callbacks tagged with userContext. start
 * must run first, because it creates the BluetoothMidiScanner that scanning and auto-connect need.
 * Scanning fills discoveredDevices. connectDevice opens a GATT link to one of those addresses
 * under a 3-second retry timer. Service discovery then queues CCCD writes that run one at a time,
 * and only after the last one completes is the address saved and reported as connected.
 * Notifications are split into MIDI messages by parseBLEMidiPacket, with inSysex carrying SysEx
 * state across packets.
 */
package com.solnolio.notedetection.midi

import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log
import androidx.core.app.ActivityCompat
import java.util.UUID

private val TAG = "BluetoothMidiManager"
/**
 * Taken from the scanner, so the service lookups here use the same UUID the scanner exposes.
 */
private val MIDI_SERVICE_UUID = BluetoothMidiScanner.MIDI_SERVICE_UUID
/**
 * MIDI data characteristic: sendMidiData writes to it, and its notifications are parsed in
 * onCharacteristicChanged.
 */
private val MIDI_CHAR_UUID = UUID.fromString("7772E5DB-3868-4112-A1A9-F2669D106BF3")
/**
 * Client Characteristic Configuration descriptor; writing ENABLE_NOTIFICATION_VALUE to it makes
 * the peripheral send notifications.
 */
private val CCCD_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")

/**
 * Codes passed as state to nativeOnBluetoothConnectionStateChanged, so native code must use the
 * same numbers. DISCOVERED is also sent after disconnectDevice, meaning known but not connected.
 */
const val CONNECTION_STATE_DISCOVERED = 0
const val CONNECTION_STATE_CONNECTING = 1
const val CONNECTION_STATE_CONNECTED = 2
const val CONNECTION_STATE_FAILED = 3

/**
 * Manages Bluetooth MIDI (BLE) device scanning, connection, and data transfer.
 * The native side is notified via JNI callbacks.
 */
class BluetoothMidiManager(private val context: Context) {

    /**
     * The addresses are kept as a set, so saving one address twice leaves a single entry.
     */
    private val PREF_KEY_KNOWN_ADDRESSES = "known_addresses"
    /**
     * Lazy, so the preferences file is first opened when it is read or written, not at
     * construction.
     */
    private val prefs by lazy {
        context.getSharedPreferences("ble_midi_known_devices", Context.MODE_PRIVATE)
    }

    private val handler = Handler(Looper.getMainLooper())

    /**
     * Native handle passed back with every callback; it is 0 until start runs.
     */
    private var userContext = 0L

    /* ── scanner ─────────────────────────────────────────────────── */

    private var scanner: BluetoothMidiScanner? = null
    private var isScanning = false

    /** address → BluetoothDevice for devices found during scan. */
    private val discoveredDevices = mutableMapOf<String, BluetoothDevice>()

    /* ── GATT ───────────────────────────────────────────────────── */

    private var activeGatt: BluetoothGatt? = null
    /**
     * The address that GATT callbacks report under. disconnectGatt clears it, so callbacks
     * arriving after a disconnect return early.
     */
    private var connectedAddress: String? = null
    /**
     * True while a SysEx begun in an earlier packet has not yet seen 0xF7, so the next packet can
     * be read as continuation data.
     */
    private var inSysex = false

    /* ── auto-reconnect ────────────────────────────────────────── */

    private var connectionTimeoutRunnable: Runnable? = null
    private var hasRetried = false

    companion object {
        /**
         * Request code given to requestPermissions, so the permission result can be matched to a
         * deferred scan.
         */
        const val BLUETOOTH_SCAN_PERMISSION_REQUEST = 9001

        /**
         * The currently started manager, if any.
         */
        var instance: BluetoothMidiManager? = null
    }

    /* ── pending scan (waiting for permission) ──────────────────── */

    private var pendingScanAfterPermission = false

    /* ── public API ─────────────────────────────────────────────── */

    fun start(userContext: Long) {
        this.userContext = userContext
        instance = this

        // A new scanner is made on each start; before that, startScanning and connectKnownDevices
        // return without doing anything.
        scanner = BluetoothMidiScanner(context)
    }

    /**
     * Scanning and the GATT are shut down before the scanner is dropped. Clearing
     * discoveredDevices means connectDevice needs a new scan or connectKnownDevices before it can
     * connect again.
     */
    fun stop() {
        stopScanning()
        disconnectGatt()
        scanner = null
        discoveredDevices.clear()
        instance = null
    }

    fun startScanning() {
        val scanner = scanner ?: return
        // Prevents a second scan from starting while one is running.
        if (isScanning) return

        if (scanner.hasPermissions()) {
            beginScan(scanner)
        } else {
            // Set before the request so onPermissionsGranted can resume the scan. When context is
            // not an Activity, no dialog is shown and the flag stays set.
            pendingScanAfterPermission = true
            val activity = context as? Activity ?: return
            ActivityCompat.requestPermissions(
                    activity,
                    scanner.requiredPermissions(),
                    BLUETOOTH_SCAN_PERMISSION_REQUEST
            )
        }
    }

    fun stopScanning() {
        // Returns early when idle, so native code hears false only after a true.
        if (!isScanning) return
        scanner?.stopScan()
        isScanning = false
        nativeOnBluetoothScanStateChanged(false, userContext)
    }

    fun connectDevice(address: String) {
        // Only devices already known to this manager (scanned or resolved) can be connected.
        val device = discoveredDevices[address] ?: return

        // Any earlier connection is torn down first, so at most one GATT is ever held.
        disconnectGatt()

        nativeOnBluetoothConnectionStateChanged(address, CONNECTION_STATE_CONNECTING, userContext)
        Log.d(TAG, "connectDevice: $address (bondState=${device.bondState})")

        // For devices that are not bonded, briefly start and cancel Classic Bluetooth discovery
        // before opening the BLE GATT connection.
        if (device.bondState == BluetoothDevice.BOND_NONE) {
            // A SecurityException from these adapter calls is ignored and the connection attempt
            // goes on.
            try {
                val bluetoothManager = context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager
                val adapter = bluetoothManager.adapter
                adapter?.startDiscovery()
                adapter?.cancelDiscovery()
            } catch (_: SecurityException) {}
        }

        try {
            // autoConnect is false, so a direct connection is attempted now; TRANSPORT_LE forces a
            // BLE link on dual-mode devices.
            val gatt = device.connectGatt(context, false, gattCallback, BluetoothDevice.TRANSPORT_LE)
            activeGatt = gatt
            // Calls a method named refresh by reflection when the class has one; any exception,
            // including its absence, is swallowed.
            try { gatt?.let { it.javaClass.getMethod("refresh").invoke(it) } } catch (_: Exception) {}
            // Set after activeGatt so callbacks can match this attempt; the timeout below checks
            // both fields.
            connectedAddress = address

            // 3-second connection timeout — if still not connected, retry
            connectionTimeoutRunnable?.let { handler.removeCallbacks(it) }
            val runnable = Runnable {
                // After 3000 ms, if no state callback has cancelled this runnable and the same
                // address is still pending, the attempt is torn down and restarted. connectDevice
                // schedules a fresh timer, so this repeats every 3 seconds until a callback
                // cancels it or the address changes.
                if (activeGatt != null && connectedAddress == address) {
                    Log.d(TAG, "Connection timeout, retrying: $address")
                    disconnectGatt()
                    connectedAddress = address
                    connectDevice(address)
                }
            }
            handler.postDelayed(runnable, 3000L)
            connectionTimeoutRunnable = runnable
        } catch (e: SecurityException) {
            Log.e(TAG, "connectGatt failed: $e")
            // Only SecurityException is caught here; native code is told the attempt failed and no
            // timer is scheduled.
            nativeOnBluetoothConnectionStateChanged(address, CONNECTION_STATE_FAILED, userContext)
        }
    }

    fun disconnectDevice(address: String) {
        Log.d(TAG, "disconnectDevice: $address (connected=$connectedAddress)")
        // The address is forgotten before disconnecting, so connectKnownDevices will not choose it
        // again.
        removeKnownDevice(address)
        disconnectGatt()
        // Reported as DISCOVERED rather than FAILED, so the device stays listed as available.
        nativeOnBluetoothConnectionStateChanged(address, CONNECTION_STATE_DISCOVERED, userContext)
    }

    fun sendMidiData(address: String, midiData: ByteArray) {
        // Data for any address other than the connected one is dropped silently, as are writes
        // made before services are discovered.
        if (address != connectedAddress) return
        val gatt = activeGatt ?: return
        val service = gatt.services?.firstOrNull { it.uuid == MIDI_SERVICE_UUID } ?: return
        val char = service.getCharacteristic(MIDI_CHAR_UUID) ?: return

        // Wrap raw MIDI bytes in BLE MIDI packet format:
        // [0x80 header | 0x80 timestamp-LSB | MIDI data...]
        val packet = ByteArray(2 + midiData.size)
        packet[0] = 0x80.toByte()  // BLE MIDI header (service byte)
        packet[1] = 0x80.toByte()  // timestamp LSB (no timing info)
        // For 3 bytes such as 90 3C 64, the packet is 80 80 90 3C 64.
        System.arraycopy(midiData, 0, packet, 2, midiData.size)

        @Suppress("DEPRECATION")
        try {
            // Android 13 and later take the value as an argument; older versions need value and
            // writeType set on the characteristic object before the write.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                gatt.writeCharacteristic(char, packet, BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE)
            } else {
                char.value = packet
                char.writeType = BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE
                gatt.writeCharacteristic(char)
            }
        } catch (e: SecurityException) {
            Log.w(TAG, "sendMidiData failed: $e")
        }
    }

    private fun saveKnownDevice(address: String) {
        // The stored set is copied before it is changed, because the set returned by getStringSet
        // must not be modified in place.
        val knownDevices = prefs.getStringSet(PREF_KEY_KNOWN_ADDRESSES, emptySet()).orEmpty().toMutableSet()
        knownDevices.add(address)
        // apply writes to disk in the background; in-memory reads see the change at once.
        prefs.edit().putStringSet(PREF_KEY_KNOWN_ADDRESSES, knownDevices).apply()
    }

    private fun removeKnownDevice(address: String) {
        val knownDevices = prefs.getStringSet(PREF_KEY_KNOWN_ADDRESSES, emptySet()).orEmpty().toMutableSet()
        knownDevices.remove(address)
        prefs.edit().putStringSet(PREF_KEY_KNOWN_ADDRESSES, knownDevices).apply()
    }

    /**
     * Auto-connects to the first saved device that the Bluetooth adapter can resolve.
     * The paired device list is only used for logging.
     */
    fun connectKnownDevices() {
        Log.d(TAG, "connectKnownDevices: starting auto-connect")

        val scanner = scanner
        if (scanner == null) {
            Log.d(TAG, "connectKnownDevices: aborting, scanner is null (start() not called yet?)")
            return
        }
        if (!scanner.hasPermissions()) {
            Log.d(TAG, "connectKnownDevices: aborting, missing Bluetooth permissions")
            return
        }

        val adapter: BluetoothAdapter? = try {
            val bluetoothManager = context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager
            bluetoothManager.adapter
        } catch (_: Exception) { null }
        if (adapter == null) {
            Log.d(TAG, "connectKnownDevices: aborting, no Bluetooth adapter")
            return
        }

        // The iteration order of this set decides which known device is tried; no record of
        // recency is kept.
        val knownDevices = prefs.getStringSet(PREF_KEY_KNOWN_ADDRESSES, emptySet()) ?: emptySet()
        Log.d(TAG, "connectKnownDevices: ${knownDevices.size} known device(s): $knownDevices")
        if (knownDevices.isEmpty()) {
            Log.d(TAG, "connectKnownDevices: aborting, no known devices saved")
            return
        }

        // Addresses of system-paired (bonded) devices
        val bondedDevices = try {
            // Bonded addresses only feed the log line below.
            adapter.bondedDevices?.map { it.address }?.toSet() ?: emptySet()
        } catch (_: SecurityException) { emptySet() }
        Log.d(TAG, "connectKnownDevices: ${bondedDevices.size} bonded device(s): $bondedDevices")

        // Only auto-connect to ONE device at a time.
        for (address in knownDevices) {

            val device = try {
                // getRemoteDevice returns an object for any well-formed address, even when the
                // device is out of range; a malformed address throws and is skipped.
                adapter.getRemoteDevice(address)
            } catch (e: Exception) {
                Log.d(TAG, "connectKnownDevices: skipping $address — getRemoteDevice failed: $e")
                continue
            }

            // Added to discoveredDevices because connectDevice only accepts addresses found there.
            discoveredDevices[address] = device
            val deviceName = try { device.name ?: address } catch (_: SecurityException) { address }
            val paired = bondedDevices.contains(address)
            Log.d(TAG, "connectKnownDevices: auto-connecting to $deviceName ($address, bonded=$paired)")
            // Reported as found first, so native code knows the device before the CONNECTING state
            // arrives.
            nativeOnBluetoothDeviceFound(deviceName, address, userContext)
            connectDevice(address)
            // Stops after the first address that resolves, even if that connection later fails.
            break
        }
    }

    /**
     * Resumes a scan that startScanning deferred. It does nothing unless a scan is pending, and it
     * checks permissions again because some may have been denied.
     */
    fun onPermissionsGranted() {
        if (pendingScanAfterPermission) {
            pendingScanAfterPermission = false
            val scanner = scanner ?: return
            if (scanner.hasPermissions()) {
                beginScan(scanner)
            }
        }
    }

    /* ── private helpers ────────────────────────────────────────── */

    private fun beginScan(scanner: BluetoothMidiScanner) {
        // Earlier results are dropped at each scan start, so only addresses seen in this scan, or
        // added later by connectKnownDevices, can be connected.
        discoveredDevices.clear()
        isScanning = true
        nativeOnBluetoothScanStateChanged(true, userContext)

        scanner.startScan(object : BluetoothMidiScanner.Listener {
            override fun onDeviceFound(device: BluetoothDevice) {
                // Posted to the main-looper handler before discoveredDevices is touched.
                handler.post {
                    val address = device.address
                    discoveredDevices[address] = device
                    // Reading the name can throw SecurityException; then, and also when the name
                    // is null, the address is used as the name.
                    val name = try { device.name ?: address } catch (_: SecurityException) { address }
                    nativeOnBluetoothDeviceFound(name, address, userContext)
                }
            }

            override fun onScanFailed(errorCode: Int) {
                handler.post {
                    // A failed scan is reported as stopped, so isScanning and the native side
                    // agree.
                    isScanning = false
                    nativeOnBluetoothScanStateChanged(false, userContext)
                }
            }
        })
    }

    /**
     * Both fields are cleared even if disconnect or close throws SecurityException, so later
     * callbacks for this GATT find no address and return.
     */
    private fun disconnectGatt() {
        try {
            activeGatt?.disconnect()
            activeGatt?.close()
        } catch (_: SecurityException) {}
        activeGatt = null
        connectedAddress = null
    }

    /* ── BLE MIDI packet parsing ─────────────────────────────────── */

    /**
     * Parse a BLE MIDI packet per the BLE MIDI spec:
     *   byte 0 = BLE MIDI header (bit 7 set), byte 1+ = timestamp + status + data
     *
     * MIDI data inside the packet may be:
     * - SysEx: continuation data of a SysEx started in an earlier packet
     * - Normal: status byte + data bytes
     * Running status (data bytes without a status byte) stops parsing of the packet.
     *
     * Each MIDI message is forwarded via nativeOnBluetoothMidiData().
     */
private fun parseBLEMidiPacket(packet: ByteArray, address: String) {
    // At least a header byte and one more byte are needed.
    if (packet.size < 2) return

    val header = packet[0].toInt()
    if (header and 0x80 == 0) return  // not a valid BLE MIDI header

    // Header bits 5..0 are the upper six timestamp bits, and each timestamp byte adds the lower
    // seven. E.g. header 0x81 and timestamp byte 0x85 give (1 shl 7) or 5 = 133.
    val headTimestamp = (header and 0x3F) shl 7

    // --- SysEx continuation: forward all bytes after the header as one message ---
    if (inSysex && packet[1].toInt() and 0x80 == 0) {
        val allBytes = packet.sliceArray(1 until packet.size)
        nativeOnBluetoothMidiData(address, allBytes, 0L, userContext)
        if (allBytes.contains(0xF7.toByte())) inSysex = false
        return
    }

    var i = 1
    while (i < packet.size) {
        // Timestamp byte: must have bit 7 set (0x80-0xFF)
        if (packet[i].toInt() and 0x80 == 0) break
        val fullTimestamp = headTimestamp or (packet[i].toInt() and 0x7F)
        i++

        if (i >= packet.size) break

        // 0xF7 after a timestamp ends a SysEx begun earlier and is forwarded on its own.
        if (packet[i].toInt() and 0xFF == 0xF7) {
            // SysEx end
            nativeOnBluetoothMidiData(address, byteArrayOf(0xF7.toByte()), fullTimestamp.toLong(), userContext)
            i++
            inSysex = false
        } else if (packet[i].toInt() and 0x80 != 0) {
            // New status byte — validate & consume
            val status = packet[i].toInt() and 0xFF
            var dataBytes: Int
            // Status 0x80-0xBF and 0xE0-0xEF are channel messages with two data bytes; 0xC0-0xDF
            // have one.
            if (status in 0x80..0xBF || status in 0xE0..0xEF) {
                dataBytes = 2
            } else if (status in 0xC0..0xDF) {
                dataBytes = 1
            } else if (status == 0xF0) {
                // SysEx start (status 0xF0)
                val sysexStart = i  // i points at 0xF0
                i++  // skip 0xF0, move to first data byte
                while (i < packet.size) {
                    // The loop stops at 0xF7, at a timestamp byte followed by 0xF7 (both kept), or
                    // before any other byte with bit 7 set, which is taken as the next message's
                    // timestamp.
                    if (packet[i].toInt() and 0xFF == 0xF7) {
                        i++
                        break
                    }
                    // Check for timestamp + SysEx end in same packet
                    if (packet[i].toInt() and 0x80 != 0 && i + 1 < packet.size &&
                        packet[i + 1].toInt() and 0xFF == 0xF7) {
                        i += 2  // consume timestamp + 0xF7
                        break
                    }
                    if (packet[i].toInt() and 0x80 != 0) break  // new message, cut here
                    i++
                }
                // Forward from 0xF0 to i-1 inclusive
                val sysexData = packet.sliceArray(sysexStart until i)
                // Without 0xF7 the SysEx carries on into the next packet. E.g. F0 7E 7F 80 F7
                // after the timestamp is forwarded whole with inSysex false, while F0 7E 7F alone
                // sets inSysex true.
                inSysex = !sysexData.contains(0xF7.toByte())
                nativeOnBluetoothMidiData(address, sysexData, fullTimestamp.toLong(), userContext)
                continue  // back to top of while loop, i already past the SysEx bytes
            } else if (status == 0xF1 || status == 0xF3) {
                dataBytes = 1  // MTC Quarter Frame, Song Select
            } else if (status == 0xF2) {
                dataBytes = 2  // Song Position Pointer
            } else {
                // 0xF7 was matched earlier, so it never lands in this branch.
                dataBytes = 0  // 0xF4-0xFF: no data bytes, just status
            }
            i++  // skip status byte
            // Ensure we have enough bytes left in buffer
            if (i + dataBytes > packet.size) break
            val msgSize = dataBytes + 1  // +1 for status byte
            val msg = ByteArray(msgSize)
            msg[0] = status.toByte()
            for (j in 0 until msgSize - 1) msg[j + 1] = packet[i + j]
            i += dataBytes
            // Each message carries the timestamp from the byte just before it, a value from 0 to
            // 8191.
            nativeOnBluetoothMidiData(address, msg, fullTimestamp.toLong(), userContext)
        } else {
            // Data byte without status (running status) — not handled, stop parsing
            break
        }
    }
}

    /* ── GATT callback ──────────────────────────────────────────── */

    private val gattCallback = object : BluetoothGattCallback() {

        // Queue of CCCD descriptors waiting to be written
        private val pendingCccdWrites = mutableListOf<BluetoothGattDescriptor>()

        // Returns early when connectedAddress is null, so events from a GATT already torn down by
        // disconnectGatt are ignored.
        override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) {
            val address = connectedAddress ?: return
            Log.d(TAG, "GATT state: status=$status newState=$newState")

            // On connect the retry timer is cancelled and service discovery starts; CONNECTED is
            // reported only after every descriptor write has finished.
            if (newState == BluetoothGatt.STATE_CONNECTED) {
                hasRetried = false
                connectionTimeoutRunnable?.let { handler.removeCallbacks(it) }
                connectionTimeoutRunnable = null
                try { gatt.discoverServices() }
                catch (e: SecurityException) {
                    handler.post {
                        nativeOnBluetoothConnectionStateChanged(address, CONNECTION_STATE_FAILED, userContext)
                    }
                }
            } else {
                // Any state other than connected
                handler.post {
                    connectionTimeoutRunnable?.let { handler.removeCallbacks(it) }
                    connectionTimeoutRunnable = null
                    // Any non-connected state cancels the timer, but FAILED is reported only while
                    // a GATT is still held.
                    if (activeGatt != null) {
                        disconnectGatt()
                        nativeOnBluetoothConnectionStateChanged(address, CONNECTION_STATE_FAILED, userContext)
                    }
                }
            }
        }

        // Only one descriptor write can be in flight per GATT, so writes are chained: each call
        // sends the head of the queue, and onDescriptorWrite calls it again for the next one.
        private fun writeNextCccd(gatt: BluetoothGatt) {
            val desc = pendingCccdWrites.removeFirstOrNull() ?: return
            try {
                val result = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    gatt.writeDescriptor(desc, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)
                } else {
                    @Suppress("DEPRECATION")
                    desc.value = BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
                    @Suppress("DEPRECATION")
                    gatt.writeDescriptor(desc)
                }
                // result is a Boolean before Android 13 and an Int status code from then on; it is
                // only logged.
                Log.d(TAG, "CCCD write initiated: result=$result, remaining=${pendingCccdWrites.size}")
            } catch (e: SecurityException) {
                Log.e(TAG, "CCCD write failed: $e")
                // Skip to next write
                writeNextCccd(gatt)
            }
        }

        // MIDI services without the MIDI characteristic, or without its CCCD, are skipped.
        // Notifications are still enabled locally for a characteristic that lacks a CCCD.
        override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) {
            val address = connectedAddress ?: return
            val allServices = gatt.services
            val midiServices = allServices.filter { it.uuid == MIDI_SERVICE_UUID }
            Log.d(TAG, "Services discovered: ${allServices.size} total, ${midiServices.size} MIDI")

            // A peripheral without the MIDI service is disconnected and reported as FAILED.
            if (midiServices.isEmpty()) {
                handler.post {
                    disconnectGatt()
                    nativeOnBluetoothConnectionStateChanged(address, CONNECTION_STATE_FAILED, userContext)
                }
                return
            }

            // Step 1: Enable notifications locally + queue CCCD descriptor writes
            pendingCccdWrites.clear()
            for ((i, midiService) in midiServices.withIndex()) {
                val characteristic = midiService.getCharacteristic(MIDI_CHAR_UUID) ?: continue
                gatt.setCharacteristicNotification(characteristic, true)
                val descriptor = characteristic.getDescriptor(CCCD_UUID) ?: continue
                Log.d(TAG, "MIDI service #$i: char=${characteristic.uuid} cccd=${descriptor.uuid}")
                pendingCccdWrites.add(descriptor)
            }

            // Step 2: Write CCCD descriptors sequentially
            writeNextCccd(gatt)
        }

        // Runs after each descriptor write whatever its status, so a failed write still moves the
        // queue on; CONNECTED follows once the queue is empty.
        override fun onDescriptorWrite(gatt: BluetoothGatt, descriptor: BluetoothGattDescriptor, status: Int) {
            Log.d(TAG, "CCCD write complete: status=$status, remaining=${pendingCccdWrites.size}")
            if (pendingCccdWrites.isNotEmpty()) {
                // More descriptors to write — chain the next one.
                writeNextCccd(gatt)
                return
            }
            // All CCCD descriptors registered — connection is ready.
            val address = connectedAddress ?: return
            Log.d(TAG, "BLE MIDI connected: $address")
            handler.post {
                // The address is saved only after full setup, so connectKnownDevices only picks
                // devices that have completed a connection.
                saveKnownDevice(address)
                nativeOnBluetoothConnectionStateChanged(address, CONNECTION_STATE_CONNECTED, userContext)
            }
        }

        // Only notifications on the MIDI characteristic of the connected address are parsed, and
        // parsing runs inside this callback rather than on the handler.
        override fun onCharacteristicChanged(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic) {
            if (characteristic.uuid != MIDI_CHAR_UUID) return
            val address = connectedAddress ?: return

            @Suppress("DEPRECATION")
            val data = characteristic.value ?: return
            parseBLEMidiPacket(data, address)
        }
    }

    /* ── JNI callbacks to native ────────────────────────────────── */

    external fun nativeOnBluetoothDeviceFound(
            name: String,
            address: String,
            userContext: Long
    )

    /**
     * Sent true from beginScan, and false from stopScanning or a failed scan.
     */
    external fun nativeOnBluetoothScanStateChanged(
            isScanning: Boolean,
            userContext: Long
    )

    /**
     * Called once for each parsed MIDI message; timestamp is 0 for SysEx continuation packets.
     */
    external fun nativeOnBluetoothMidiData(
            address: String,
            midiData: ByteArray,
            timestamp: Long,
            userContext: Long
    )

    /**
     * state is one of the CONNECTION_STATE_ codes declared above.
     */
    external fun nativeOnBluetoothConnectionStateChanged(
            address: String,
            state: Int,
            userContext: Long
    )
}
