// What React Native's codegen makes from the app's JS spec of the VideoPlayer view.
package com.facebook.react.viewmanagers

import android.view.View
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.uimanager.ViewManager
import com.facebook.react.uimanager.ViewManagerDelegate

/**
 * Routes the VideoPlayer props and the seek command, by name, to the manager's
 * VideoPlayerManagerInterface methods.
 */
class VideoPlayerManagerDelegate<T : View, U>(private val viewManager: U) : ViewManagerDelegate<T>
    where U : ViewManager<T, *>, U : VideoPlayerManagerInterface<T> {

    override fun setProperty(view: T, propName: String, value: Any?) {
        // A null Boolean prop becomes false, so clearing paused, muted or shouldRepeatOnEnd turns
        // it off. The string, array and map props pass null on to the manager, and unknown names
        // are ignored.
        when (propName) {
            "url" -> viewManager.setUrl(view, value as String?)
            "urls" -> viewManager.setUrls(view, value as ReadableArray?)
            "paused" -> viewManager.setPaused(view, value as Boolean? ?: false)
            "muted" -> viewManager.setMuted(view, value as Boolean? ?: false)
            "shouldRepeatOnEnd" -> viewManager.setShouldRepeatOnEnd(view, value as Boolean? ?: false)
            "resizeMode" -> viewManager.setResizeMode(view, value as String?)
            "selectedTextTrack" -> viewManager.setSelectedTextTrack(view, value as ReadableMap?)
            "subtitleStyle" -> viewManager.setSubtitleStyle(view, value as ReadableMap?)
        }
    }

    override fun receiveCommand(view: T, commandName: String, args: ReadableArray) {
        // seek reads its position in seconds from args[0]; any other command does nothing.
        when (commandName) {
            "seek" -> viewManager.seek(view, args.getDouble(0))
        }
    }
}
