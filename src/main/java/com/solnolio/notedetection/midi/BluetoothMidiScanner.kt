/*
 * Scans over Bluetooth Low Energy for devices that advertise MIDI_SERVICE_UUID and reports each
 * one to a Listener. startScan stores the listener, clears the set of seen addresses and starts a
 * filtered, low-latency scan. scanCallback then forwards results and failures to whichever
 * listener is stored at that moment. stopScan halts the scan and drops the listener, so results
 * that arrive later reach nobody. Callers check hasPermissions first and request
 * requiredPermissions if it returns false.
 */
package com.solnolio.notedetection.midi

import android.Manifest
import android.annotation.SuppressLint
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.bluetooth.le.BluetoothLeScanner
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.ParcelUuid
import androidx.core.content.ContextCompat
import java.util.UUID

/**
 * Lightweight BLE scanner that discovers devices advertising the standard MIDI-over-BLE service.
 */
class BluetoothMidiScanner(private val context: Context) {

    interface Listener {
        fun onDeviceFound(device: BluetoothDevice)
        fun onScanFailed(errorCode: Int)
    }

    private val bluetoothManager =
        context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager
    private val bluetoothAdapter: BluetoothAdapter? = bluetoothManager.adapter
    private var listener: Listener? = null
    private var scanner: BluetoothLeScanner? = null
    /**
     * Holds the addresses already reported in the current scan; each startScan clears it, so a
     * rescan reports known devices again.
     */
    private val discoveredDevices = mutableSetOf<String>()

    fun hasPermissions(): Boolean = requiredPermissions().all { perm ->
        ContextCompat.checkSelfPermission(context, perm) == PackageManager.PERMISSION_GRANTED
    }

    /**
     * From API 31 (S) on, BLE scanning uses the Bluetooth runtime permissions; older versions need
     * fine location instead.
     */
    fun requiredPermissions(): Array<String> {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            arrayOf(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
        } else {
            arrayOf(Manifest.permission.ACCESS_FINE_LOCATION)
        }
    }

    @SuppressLint("MissingPermission")
    fun startScan(listener: Listener) {
        // The listener is stored and the seen set cleared before the checks below. If the adapter
        // is missing or disabled, or there is no LE scanner, the method returns without any
        // callback and the new listener stays stored.
        this.listener = listener
        discoveredDevices.clear()

        val adapter = bluetoothAdapter ?: return
        if (!adapter.isEnabled) return

        val currentScanner = adapter.bluetoothLeScanner ?: return
        // Kept so that stopScan can stop this scanner with the same callback object.
        scanner = currentScanner

        val filter = ScanFilter.Builder()
            .setServiceUuid(ParcelUuid(MIDI_SERVICE_UUID))
            .build()

        val settings = ScanSettings.Builder()
            .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
            .build()

        try {
            currentScanner.startScan(listOf(filter), settings, scanCallback)
        } catch (e: SecurityException) {
            // -1 marks a missing permission at start time, apart from the positive codes the
            // system passes to onScanFailed.
            listener.onScanFailed(-1)
        }
    }

    @SuppressLint("MissingPermission")
    fun stopScan() {
        try {
            scanner?.stopScan(scanCallback)
        } catch (e: SecurityException) {
            // ignore
        }
        // With scanner null, a second stopScan does nothing, and a late result finds no listener
        // and is dropped.
        scanner = null
        listener = null
    }

    private val scanCallback = object : ScanCallback() {
        override fun onScanResult(callbackType: Int, result: ScanResult) {
            val device = result.device
            val address = device.address
            // Report each device only once per scan
            if (discoveredDevices.add(address)) {
                listener?.onDeviceFound(device)
            }
        }

        override fun onScanFailed(errorCode: Int) {
            listener?.onScanFailed(errorCode)
        }
    }

    companion object {
        val MIDI_SERVICE_UUID: UUID = UUID.fromString("03B80E5A-EDE8-4B33-A751-6CE34EC4C700")
    }
}
