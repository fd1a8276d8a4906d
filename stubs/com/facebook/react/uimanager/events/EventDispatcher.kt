// Stand-in for React Native (the host; its runtime is native code for Android devices and cannot load here): sends view events to JavaScript.
package com.facebook.react.uimanager.events

fun interface EventDispatcher {
    fun dispatchEvent(event: Event<*>)
}
