// Stand-in for React Native (the host; its runtime is native code for Android devices and cannot load here): sets props and runs commands on a view.
package com.facebook.react.uimanager

import android.view.View
import com.facebook.react.bridge.ReadableArray

interface ViewManagerDelegate<T : View> {
    fun setProperty(view: T, propName: String, value: Any?)

    fun receiveCommand(view: T, commandName: String, args: ReadableArray)
}
