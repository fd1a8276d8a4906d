// Stand-in for React Native (the host; its runtime is native code for Android devices and cannot load here): loading the native libraries; there is nothing to load here.
package com.facebook.react

import android.content.Context

object ReactNativeApplicationEntryPoint {
    @JvmStatic
    fun loadReactNative(@Suppress("UNUSED_PARAMETER") context: Context) {
    }
}
