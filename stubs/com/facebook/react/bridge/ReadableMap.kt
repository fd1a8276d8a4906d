// Stand-in for React Native (the host; its runtime is native code for Android devices and cannot load here): a map read from JavaScript.
package com.facebook.react.bridge

interface ReadableMap {
    fun hasKey(name: String): Boolean

    fun isNull(name: String): Boolean

    fun getString(name: String): String?

    fun getBoolean(name: String): Boolean

    fun getDouble(name: String): Double

    fun getInt(name: String): Int

    fun getMap(name: String): ReadableMap?

    fun getArray(name: String): ReadableArray?

    fun getType(name: String): ReadableType

    fun toHashMap(): HashMap<String, Any?>
}
