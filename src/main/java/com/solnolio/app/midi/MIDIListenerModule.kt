/*
 * Converts a Kotlin string list into a React Native bridge array by pushing each string, in order,
 * into a new WritableNativeArray.
 */
package com.solnolio.app.midi

import com.facebook.react.bridge.ReadableArray
import com.facebook.react.bridge.WritableNativeArray

private const val TAG = "RNMIDIDeviceListener"

fun List<String>.toReactNativeBridgeCompatibleList(): ReadableArray {
    return WritableNativeArray().also { reactNativeBridgeCompatibleList ->
        forEach {
            reactNativeBridgeCompatibleList.pushString(it)
        }
    }
}
