/*
 * Gives React Native one RNDeviceVolumeModule, built on the context passed to createNativeModules,
 * and no view managers, so JavaScript reaches it as RNDeviceVolume.
 */
package com.solnolio.app.deviceVolume

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager

class RNDeviceVolumePackage : ReactPackage {
    override fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule> =
        listOf(RNDeviceVolumeModule(reactContext))

    override fun createViewManagers(reactContext: ReactApplicationContext): List<ViewManager<*, *>> = emptyList()
}
