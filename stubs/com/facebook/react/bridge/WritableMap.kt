// Stand-in for React Native (the host; its runtime is native code for Android devices and cannot load here): a map sent to JavaScript.
package com.facebook.react.bridge

interface WritableMap : ReadableMap {
    fun putString(key: String, value: String?)

    fun putDouble(key: String, value: Double)

    fun putInt(key: String, value: Int)

    fun putBoolean(key: String, value: Boolean)

    fun putNull(key: String)

    fun putArray(key: String, value: ReadableArray?)

    fun putMap(key: String, value: ReadableMap?)

    fun copy(): WritableMap
}
