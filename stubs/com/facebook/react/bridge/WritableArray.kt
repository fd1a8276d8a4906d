// Stand-in for React Native (the host; its runtime is native code for Android devices and cannot load here): an array sent to JavaScript.
package com.facebook.react.bridge

interface WritableArray : ReadableArray {
    fun pushString(value: String?)

    fun pushDouble(value: Double)

    fun pushInt(value: Int)

    fun pushBoolean(value: Boolean)

    fun pushNull()

    fun pushMap(value: ReadableMap?)

    fun pushArray(value: ReadableArray?)
}
