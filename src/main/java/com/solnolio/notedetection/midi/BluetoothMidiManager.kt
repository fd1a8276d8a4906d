package com.solnolio.notedetection.midi

import java.util.UUID

private val TAG = "BluetoothMidiManager"
private val MIDI_SERVICE_UUID = BluetoothMidiScanner.MIDI_SERVICE_UUID
private val MIDI_CHAR_UUID = UUID.fromString("7772E5DB-3868-4112-A1A9-F2669D106BF3")
private val CCCD_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")

const val CONNECTION_STATE_DISCOVERED = 0
const val CONNECTION_STATE_CONNECTING = 1
const val CONNECTION_STATE_CONNECTED = 2
const val CONNECTION_STATE_FAILED = 3
