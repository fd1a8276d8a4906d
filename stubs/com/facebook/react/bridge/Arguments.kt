// Stand-in for React Native (the host; its runtime is native code for Android devices and cannot load here): makes maps and arrays, and a Bundle from a map.
package com.facebook.react.bridge

import android.os.Bundle

object Arguments {
    @JvmStatic
    fun createMap(): WritableMap = WritableNativeMap()

    @JvmStatic
    fun createArray(): WritableArray = WritableNativeArray()

    /** Strings, numbers (as Double), booleans and nulls; nested maps as Bundles, arrays as ArrayLists. */
    @JvmStatic
    fun toBundle(readableMap: ReadableMap?): Bundle? = readableMap?.let { bundleOf(it.toHashMap()) }

    private fun bundleOf(map: Map<*, *>): Bundle = Bundle().apply {
        for ((key, value) in map) {
            val name = key as String
            when (value) {
                null -> putString(name, null)
                is String -> putString(name, value)
                is Number -> putDouble(name, value.toDouble())
                is Boolean -> putBoolean(name, value)
                is Map<*, *> -> putBundle(name, bundleOf(value))
                is ArrayList<*> -> putSerializable(name, value)
            }
        }
    }
}
