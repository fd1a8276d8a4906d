// What React Native's codegen makes from the app's JS spec of the RNAudioPlayer module.
package com.solnolio.app

import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod

/**
 * Declares the methods JavaScript can call on RNAudioPlayer; a subclass implements them, and the
 * module registers under NAME.
 */
abstract class NativeRNAudioPlayerSpec(reactContext: ReactApplicationContext) : ReactContextBaseJavaModule(reactContext) {
    override fun getName(): String = NAME

    /**
     * volume is nullable so that JavaScript may leave it out.
     */
    @ReactMethod
    abstract fun play(url: String, volume: Double?)

    @ReactMethod
    abstract fun playSection(url: String, startMs: Double, endMs: Double, volume: Double?)

    @ReactMethod
    abstract fun pause()

    @ReactMethod
    abstract fun setVolume(volume: Double)

    @ReactMethod
    abstract fun unloadPlayerItem()

    /**
     * addListener and removeListeners are the hooks React Native's event emitter calls as
     * JavaScript subscribes and unsubscribes.
     */
    @ReactMethod
    abstract fun addListener(eventName: String)

    @ReactMethod
    abstract fun removeListeners(count: Double)

    companion object {
        const val NAME = "RNAudioPlayer"
    }
}
