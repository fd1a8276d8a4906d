// Stand-in for React Native (the host; its runtime is native code for Android devices and cannot load here): what JavaScript would receive. viewTag is -1 for device events.
package com.facebook.react

fun interface JSEventListener {
    fun onEvent(eventName: String, viewTag: Int, data: Any?)
}
