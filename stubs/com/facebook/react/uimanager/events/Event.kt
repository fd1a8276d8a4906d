// Stand-in for React Native (the host; its runtime is native code for Android devices and cannot load here): an event from a view to JavaScript.
package com.facebook.react.uimanager.events

import com.facebook.react.bridge.WritableMap

abstract class Event<T : Event<T>>(val surfaceId: Int, val viewTag: Int) {
    abstract fun getEventName(): String

    open fun getEventData(): WritableMap? = null

    open fun canCoalesce(): Boolean = true
}
