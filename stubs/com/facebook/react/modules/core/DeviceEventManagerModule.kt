// Stand-in for React Native (the host; its runtime is native code for Android devices and cannot load here): holds the emitter of device events to JavaScript.
package com.facebook.react.modules.core

object DeviceEventManagerModule {
    fun interface RCTDeviceEventEmitter {
        fun emit(eventName: String, data: Any?)
    }
}
