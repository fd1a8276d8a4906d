// Stand-in for React Native (the host; its runtime is native code for Android devices and cannot load here): the context modules and views run in; it reaches the host.
package com.facebook.react.bridge

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import com.facebook.react.ReactHost
import com.facebook.react.modules.core.DeviceEventManagerModule
import java.util.concurrent.CopyOnWriteArrayList

open class ReactContext(base: Context) : ContextWrapper(base) {
    internal var host: ReactHost? = null

    internal val activityEventListeners = CopyOnWriteArrayList<ActivityEventListener>()

    open val currentActivity: Activity?
        get() = host?.currentActivity

    open fun addActivityEventListener(listener: ActivityEventListener) {
        activityEventListeners.add(listener)
    }

    /** Only RCTDeviceEventEmitter is served: its events go to the host's JSEventListener. */
    fun <T : Any> getJSModule(jsInterface: Class<T>): T {
        require(jsInterface == DeviceEventManagerModule.RCTDeviceEventEmitter::class.java) {
            "No JavaScript module ${jsInterface.name}"
        }
        return jsInterface.cast(DeviceEventManagerModule.RCTDeviceEventEmitter { eventName, data ->
            host?.sendToJS(eventName, -1, data)
        })
    }
}
