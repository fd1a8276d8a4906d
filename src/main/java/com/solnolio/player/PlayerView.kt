package com.solnolio.player

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.view.WindowInsets
import android.view.WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
import androidx.core.view.WindowCompat
import com.solnolio.uikit.UIKitView

@SuppressLint("ViewConstructor")
class PlayerView(context: Context) : UIKitView(context) {

    /**
     * System bars behaviour in effect before this view was attached, restored when it is detached.
     */
    var previousSystemBarsBehaviour: Int = 0

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()

        (context as? Activity)?.window?.insetsController?.let { windowInsetsController ->
            /* Save previous behaviour */
            previousSystemBarsBehaviour = windowInsetsController.systemBarsBehavior

            /**
             * Hide the system bars while the player is shown.
             * With transient behaviour they only reappear temporarily on swipe, on top of the app.
             */
            windowInsetsController.hide(WindowInsets.Type.systemBars())
            windowInsetsController.systemBarsBehavior = BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
        }
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()

        (context as? Activity)?.window?.let { window ->
            window.insetsController?.let { windowInsetsController ->
                windowInsetsController.systemBarsBehavior = previousSystemBarsBehaviour

                /* Show system bars as we leave. */
                if (previousSystemBarsBehaviour != BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE) {
                    windowInsetsController.show(WindowInsets.Type.systemBars())
                }

                /**
                 * Keep drawing edge to edge behind a transparent navigation bar after leaving the player.
                 */
                WindowCompat.setDecorFitsSystemWindows(window, false)
                window.navigationBarColor = Color.TRANSPARENT
            }
        }
    }

    companion object {
        init {
            System.loadLibrary("AndroidPlayer")
        }
    }
}
