// Stand-in for React Native (the host; its runtime is native code for Android devices and cannot load here): an array read from JavaScript.
package com.facebook.react.bridge

interface ReadableArray {
    fun size(): Int

    fun getType(index: Int): ReadableType

    fun getString(index: Int): String?

    fun getDouble(index: Int): Double

    fun getInt(index: Int): Int

    fun getBoolean(index: Int): Boolean

    fun getMap(index: Int): ReadableMap?

    fun getArray(index: Int): ReadableArray?

    fun toArrayList(): ArrayList<Any?>
}
