// Stand-in for React Native (the host; its runtime is native code for Android devices and cannot load here): the context a view is created with (base: the activity).
package com.facebook.react.uimanager

import android.app.Activity
import android.content.Context
import com.facebook.react.bridge.ActivityEventListener
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContext

class ThemedReactContext(
    val reactApplicationContext: ReactApplicationContext,
    base: Context,
    val surfaceId: Int = -1,
) : ReactContext(base) {
    init {
        host = reactApplicationContext.host
    }

    override val currentActivity: Activity?
        get() = reactApplicationContext.currentActivity

    override fun addActivityEventListener(listener: ActivityEventListener) {
        reactApplicationContext.addActivityEventListener(listener)
    }
}
