/*
 * Exposes two React Native methods that hide and restore the current activity's system bars on
 * Android R and later. Enabling records the bar behaviour only on the first enable, hides the bars
 * and lets a swipe show them for a moment. Disabling writes back that recorded behaviour, shows
 * the bars unless it was the swipe behaviour, and draws content behind a transparent navigation
 * bar. The flag and the saved behaviour are shared state between the two calls, and the window
 * changes are posted to the UI thread.
 */
package com.solnolio.app.immersive

import android.graphics.Color
import android.os.Build
import android.view.WindowInsets
import android.view.WindowInsetsController
import androidx.annotation.RequiresApi
import androidx.core.view.WindowCompat
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.UiThreadUtil

class RNImmersiveModule(private val reactContext: ReactApplicationContext) : ReactContextBaseJavaModule(reactContext) {

    override fun getName() = "RNImmersive"

    /**
     * Starts at 0, which disable writes back if it runs before any enable has recorded a value.
     */
    var previousSystemBarsBehaviour = 0

    // The behaviour before immersive mode is saved only when it is entered, not on a repeated enable.
    private var isImmersiveModeEnabled = false

    @RequiresApi(Build.VERSION_CODES.R)
    @ReactMethod
    fun enableImmersiveMode() {
        // With no current activity, window or controller, the method returns before saving the
        // behaviour or setting the flag.
        val insetsController = reactContext.currentActivity?.window?.insetsController ?: return
        if (!isImmersiveModeEnabled) previousSystemBarsBehaviour = insetsController.systemBarsBehavior
        isImmersiveModeEnabled = true
        // The controller is read on the calling thread, but hiding the bars and changing the
        // behaviour are posted to the UI thread.
        UiThreadUtil.runOnUiThread {
            insetsController.hide(WindowInsets.Type.systemBars())
            insetsController.systemBarsBehavior = WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
        }
    }

    @RequiresApi(Build.VERSION_CODES.R)
    @ReactMethod
    fun disableImmersiveMode() {
        val window = reactContext.currentActivity?.window ?: return
        val insetsController = window.insetsController ?: return
        isImmersiveModeEnabled = false
        UiThreadUtil.runOnUiThread {
            insetsController.systemBarsBehavior = previousSystemBarsBehaviour
            // When the saved behaviour was the swipe behaviour, the bars are not shown here and
            // stay hidden as enable left them.
            if (previousSystemBarsBehaviour != WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE) {
                insetsController.show(WindowInsets.Type.systemBars())
            }

            // Draw behind the system bars with a transparent navigation bar
            WindowCompat.setDecorFitsSystemWindows(window, false)
            window.navigationBarColor = Color.TRANSPARENT
        }
    }
}
