/*
 * Drives the device-facing native modules of a launched app and checks what reaches JavaScript. It
 * covers volume events, MIDI device-name lists sent through a proxy MIDI system service, and
 * review promises through the Play review test store. After each test, the store is reset and any
 * published MIDI service is removed, so the next test inherits neither.
 */
package com.solnolio.app

import android.content.Context
import android.content.Intent
import android.media.AudioManager
import android.media.AudioManager.STREAM_MUSIC
import android.media.midi.IMidiDeviceListener
import android.media.midi.IMidiManager
import android.media.midi.MidiDeviceInfo
import android.os.Bundle
import com.facebook.react.bridge.ReadableArray
import com.google.android.play.core.review.PlayReviewStore
import com.solnolio.app.deviceVolume.RNDeviceVolumeModule
import com.solnolio.app.midi.MIDIDeviceListenerModule
import com.solnolio.app.review.ReviewRequestModule
import java.lang.reflect.Proxy
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowServiceManager

@RunWith(RobolectricTestRunner::class)
class DeviceModulesTest {
    /**
     * Lazy, so the activity launches at first use; in the MIDI test that happens after the proxy
     * service is published.
     */
    private val app by lazy { TestApp() }
    private val audio by lazy { app.activity.getSystemService(AudioManager::class.java)!! }

    @After
    fun reset() {
        // PlayReviewStore is reached statically, so its error code and launched flows outlast the
        // test unless reset.
        PlayReviewStore.reset()
        @Suppress("UNCHECKED_CAST") // the MIDI service a test published goes with it
        (ShadowServiceManager::class.java.getDeclaredField("binderServices").apply { isAccessible = true }.get(null) as MutableMap<String, *>)
            .remove(Context.MIDI_SERVICE)
    }

    /**
     * Sets each level, broadcasts the change and idles the looper so the module's receiver runs.
     * It returns every onVolumeChange so far, converted back to steps as volume × max. With no
     * arguments, it only collects events.
     */
    private fun volumeChanges(vararg volumes: Int): List<Any?> {
        for (volume in volumes) {
            audio.setStreamVolume(STREAM_MUSIC, volume, 0)
            app.activity.sendBroadcast(Intent("android.media.VOLUME_CHANGED_ACTION"))
            ShadowLooper.idleMainLooper()
        }
        val max = audio.getStreamMaxVolume(STREAM_MUSIC).toDouble()
        return app.events("onVolumeChange").map { (it.data as Map<*, *>)["volume"] as Double * max }
    }

    @Test
    fun volumeIsSentOnSubscribeAndWhenItChanges() {
        // Set before subscribing, so addListener itself sends 3.0. The broadcast of the unchanged
        // 3 sends nothing, and only 5 adds an event.
        audio.setStreamVolume(STREAM_MUSIC, 3, 0)
        val volume = app.module<RNDeviceVolumeModule>("RNDeviceVolume")
        volume.addListener("onVolumeChange")
        assertEquals(listOf(3.0, 5.0), volumeChanges(3, 5))
        // Module events reach the listener with view tag -1, while view events carry their view's
        // tag.
        assertEquals(-1, app.events.first().viewTag)
        // A component that subscribes again (on remount) gets the unchanged volume too.
        volume.removeListeners(1)
        volume.addListener("onVolumeChange")
        // No broadcast happens here, so the third 5.0 comes only from subscribing again.
        assertEquals(listOf(3.0, 5.0, 5.0), volumeChanges())
    }

    @Test
    fun volumeReceiverIsUnregisteredOnInvalidate() {
        // Once invalidated, the broadcast reaches no receiver, so no event arrives.
        app.module<RNDeviceVolumeModule>("RNDeviceVolume").invalidate()
        assertEquals(emptyList<Any?>(), volumeChanges(4))
    }

    @Test
    fun midiDeviceChangesSendTheDeviceNamesWhileJavaScriptListens() {
        var devices = arrayOf<MidiDeviceInfo>()
        val listeners = mutableListOf<IMidiDeviceListener>()
        // The proxy returns the current devices and records the listeners registered or removed,
        // with args[1] as the listener. takeIf gives null for void methods, so the Boolean from
        // add or remove is not returned.
        val service = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(IMidiManager::class.java)) { _, method, args ->
            when (method.name) {
                "getDevices" -> devices
                "registerListener" -> listeners.add(args[1] as IMidiDeviceListener)
                "unregisterListener" -> listeners.remove(args[1] as IMidiDeviceListener)
                else -> null
            }.takeIf { method.returnType != Void.TYPE }
        } as IMidiManager
        ShadowServiceManager.addBinderService(Context.MIDI_SERVICE, IMidiManager::class.java, service)
        // Builds a USB device with one unnamed output port; passing a null name tests the
        // "unknown" label.
        fun device(id: Int, name: String?) =
            MidiDeviceInfo(MidiDeviceInfo.TYPE_USB, id, 0, 1, arrayOf(), arrayOf(null), Bundle().apply {
                putString(MidiDeviceInfo.PROPERTY_NAME, name)
            }, false, MidiDeviceInfo.PROTOCOL_UNKNOWN)

        val midi = app.module<MIDIDeviceListenerModule>("RNMIDIDeviceListener")
        // Each change below yields one event, not two, so both subscriptions share one system
        // listener, which stays registered until the count reaches zero.
        midi.addListener("onMIDIDeviceListChanged")
        midi.addListener("onMIDIDeviceListChanged")
        val piano = device(1, "Piano")
        devices = arrayOf(piano, device(2, null))
        // The event carries the whole list from getDevices, not only the added device.
        listeners.forEach { it.onDeviceAdded(devices[1]) }
        devices = arrayOf(devices[1])
        // devices is updated before the callback, because the module reads the list when the event
        // arrives.
        listeners.forEach { it.onDeviceRemoved(piano) }
        assertEquals(listOf(listOf("Piano", "unknown"), listOf("unknown")),
            app.events("onMIDIDeviceListChanged").map { (it.data as ReadableArray).toArrayList() })

        midi.removeListeners(1)
        assertEquals(1, listeners.size)
        midi.removeListeners(1)
        assertEquals(0, listeners.size)
    }

    @Test
    fun reviewFlowRunsAndResolves() {
        // Idling the main looper lets the review task finish and settle the promise.
        val promise = TestPromise()
        app.module<ReviewRequestModule>("RNReviewRequest").requestReview(promise)
        ShadowLooper.idleMainLooper()
        assertEquals(true to null, promise.settled to promise.code)
        assertEquals(listOf(app.activity.packageName), PlayReviewStore.launchedReviewFlows().map { it.packageName })
    }

    @Test
    fun failedReviewRequestRejectsWithItsErrorCode() {
        // The store fails the request with code -2; the promise is rejected with "-2", and no flow
        // is launched.
        PlayReviewStore.requestReviewFlowErrorCode = -2
        val promise = TestPromise()
        app.module<ReviewRequestModule>("RNReviewRequest").requestReview(promise)
        ShadowLooper.idleMainLooper()
        assertEquals("-2", promise.code)
        assertEquals(0, PlayReviewStore.launchedReviewFlows().size)
    }
}
