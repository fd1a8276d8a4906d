/*
 * Converts each permission result to booleans and passes it to the note-detection permission
 * handler. When the Bluetooth scan request returns fully granted, it also notifies
 * BluetoothMidiManager.instance, if there is one. It then calls React Native's own handling.
 */
package com.solnolio.app

import android.content.pm.PackageManager
import com.facebook.react.ReactActivity
import com.solnolio.notedetection.midi.BluetoothMidiManager
import com.solnolio.notedetection.permissions.onRequestPermissionsResult as onNoteDetectionPermissionsResult

class MainActivity : ReactActivity() {
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        val granted = BooleanArray(grantResults.size) { grantResults[it] == PackageManager.PERMISSION_GRANTED }
        onNoteDetectionPermissionsResult(requestCode, permissions, granted)
        // An empty result, as from an interrupted request, counts as not granted, because all() on
        // an empty array would be true.
        if (requestCode == BluetoothMidiManager.BLUETOOTH_SCAN_PERMISSION_REQUEST && granted.isNotEmpty() && granted.all { it }) {
            BluetoothMidiManager.instance?.onPermissionsGranted()
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }
}
