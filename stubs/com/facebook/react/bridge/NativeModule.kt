// Stand-in for React Native (the host; its runtime is native code for Android devices and cannot load here): a native module.
package com.facebook.react.bridge

interface NativeModule {
    fun getName(): String

    fun initialize()

    fun invalidate()
}
