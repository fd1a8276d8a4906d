// What React Native's codegen makes from the app's JS spec of the VideoPlayer view.
package com.facebook.react.viewmanagers

import android.view.View
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.bridge.ReadableMap

interface VideoPlayerManagerInterface<T : View> {
    fun setUrl(view: T, value: String?)

    fun setUrls(view: T, value: ReadableArray?)

    fun setPaused(view: T, value: Boolean)

    fun setMuted(view: T, value: Boolean)

    fun setShouldRepeatOnEnd(view: T, value: Boolean)

    fun setResizeMode(view: T, value: String?)

    fun setSelectedTextTrack(view: T, value: ReadableMap?)

    fun setSubtitleStyle(view: T, value: ReadableMap?)

    fun seek(view: T, seconds: Double)
}
