/*
 * Holds a MIDI input's names and USB device id for native code.
 */
package com.solnolio.notedetection.midi

data class MIDIDevice(val name: String, val manufacturer: String, val uniqueID: Int)
