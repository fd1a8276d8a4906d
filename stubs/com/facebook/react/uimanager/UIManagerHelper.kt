// Stand-in for React Native (the host; its runtime is native code for Android devices and cannot load here): finds a view's surface and the event dispatcher to JavaScript.
package com.facebook.react.uimanager

import android.content.Context
import com.facebook.react.bridge.ReactContext
import com.facebook.react.uimanager.events.EventDispatcher

object UIManagerHelper {
    @JvmStatic
    fun getSurfaceId(context: Context): Int = (context as? ThemedReactContext)?.surfaceId ?: -1

    @JvmStatic
    fun getEventDispatcherForReactTag(context: ReactContext, @Suppress("UNUSED_PARAMETER") reactTag: Int): EventDispatcher? =
        context.host?.eventDispatcher

    @JvmStatic
    fun getEventDispatcher(context: ReactContext): EventDispatcher? = context.host?.eventDispatcher
}
