// What React Native's codegen makes from the app's JS spec of the RNPlayer view.
package com.facebook.react.viewmanagers

import android.view.View
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.uimanager.ViewManager
import com.facebook.react.uimanager.ViewManagerDelegate

/**
 * Routes props and commands that React Native names by string to the typed methods of a manager
 * that is both a ViewManager and an RNPlayerManagerInterface.
 */
class RNPlayerManagerDelegate<T : View, U>(private val viewManager: U) : ViewManagerDelegate<T>
    where U : ViewManager<T, *>, U : RNPlayerManagerInterface<T> {

    override fun setProperty(view: T, propName: String, value: Any?) {
        // Unknown prop names are ignored; a non-string value fails the String? cast.
        when (propName) {
            "songAndOptionalExercise" -> viewManager.setSongAndOptionalExercise(view, value as String?)
        }
    }

    override fun receiveCommand(view: T, commandName: String, args: ReadableArray) {
        // Only dispatchAction is handled, with args[0] read as its payload string.
        when (commandName) {
            "dispatchAction" -> viewManager.dispatchAction(view, args.getString(0))
        }
    }
}
