/*
 * Registers the MIDI device listener module with React Native. createNativeModules returns a new
 * list holding one MIDIDeviceListenerModule built from the given context. createViewManagers
 * returns an empty list, so the package adds no views.
 */
package com.solnolio.app.midi

import android.view.View
import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ReactShadowNode
import com.facebook.react.uimanager.ViewManager
import java.util.Collections

class MIDIDeviceListenerPackage : ReactPackage {
    override fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule> {
        return ArrayList<NativeModule>().apply { add(MIDIDeviceListenerModule(reactContext)) }
    }

    override fun createViewManagers(reactContext: ReactApplicationContext): List<ViewManager<View, ReactShadowNode<*>>> =
        Collections.emptyList()
}
