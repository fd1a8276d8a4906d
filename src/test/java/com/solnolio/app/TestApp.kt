/*
 * Launches MainActivity under Robolectric and takes the React host of its MainApplication. It
 * records every event sent to JavaScript, with its view tag, in arrival order, and tests read the
 * events whole or filtered by name. TestPromise records the one settlement of a promise and fails
 * on a second.
 */
package com.solnolio.app

import com.facebook.react.JSEventListener
import com.facebook.react.ReactHost
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.Promise
import org.robolectric.Robolectric

/** The app as it starts: MainActivity launched from the manifest, and what JavaScript receives. */
class TestApp {
    val activity: MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    val reactHost: ReactHost = (activity.application as MainApplication).reactHost
    val events = mutableListOf<JSEvent>()

    init {
        // Installed after the activity has started, so events sent during startup are not
        // recorded.
        reactHost.jsEventListener = JSEventListener { name, viewTag, data -> events.add(JSEvent(name, viewTag, data)) }
    }

    @Suppress("UNCHECKED_CAST")
    fun <T : NativeModule> module(name: String): T = checkNotNull(reactHost.getNativeModule(name)) { name } as T

    fun events(name: String) = events.filter { it.name == name }
}

data class JSEvent(val name: String, val viewTag: Int, val data: Any?)

/** A promise as JavaScript holds it. */
class TestPromise : Promise {
    var settled = false
    var value: Any? = null
    var code: String? = null
    var message: String? = null

    override fun resolve(value: Any?) = settle(value, null, null)
    override fun reject(code: String, message: String?) = settle(null, code, message)
    /**
     * The message is taken from the throwable, or is null when there is none.
     */
    override fun reject(code: String, throwable: Throwable?) = settle(null, code, throwable?.message)
    override fun reject(code: String, message: String?, throwable: Throwable?) = settle(null, code, message)

    private fun settle(value: Any?, code: String?, message: String?) {
        // A promise settles only once, so a second resolve or reject fails the test.
        check(!settled) { "promise settled twice" }
        settled = true
        this.value = value
        this.code = code
        this.message = message
    }
}
