/*
 * Makes a view invalidate itself once per display frame. Attaching posts a Choreographer callback
 * that re-posts itself every frame, and detaching removes it. Quitting also stops it and blocks
 * any later attach from restarting it.
 */
package com.solnolio.uikit

import android.content.Context
import android.view.Choreographer
import android.view.View

/** Redraws every frame, through a Choreographer frame callback, while attached until it quits. */
open class UIKitView(context: Context) : View(context) {
    private var running = false
    private var quit = false

    private val frameCallback = object : Choreographer.FrameCallback {
        override fun doFrame(frameTimeNanos: Long) {
            // A frame already dispatched when stop ran sees running as false and does not re-post.
            if (!running) return
            invalidate()
            Choreographer.getInstance().postFrameCallback(this)
        }
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // The running check stops a second attach from posting a second callback chain.
        if (!quit && !running) {
            running = true
            Choreographer.getInstance().postFrameCallback(frameCallback)
        }
    }

    override fun onDetachedFromWindow() {
        stop()
        super.onDetachedFromWindow()
    }

    fun removeFrameCallbackAndQuit() {
        quit = true
        stop()
    }

    private fun stop() {
        running = false
        Choreographer.getInstance().removeFrameCallback(frameCallback)
    }
}
