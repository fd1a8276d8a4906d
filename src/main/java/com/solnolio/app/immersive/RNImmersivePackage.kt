/*
 * Gives React Native one RNImmersiveModule, built on the context passed to createNativeModules,
 * and no view managers, so JavaScript reaches it as RNImmersive.
 */
package com.solnolio.app.immersive

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager

class RNImmersivePackage : ReactPackage {
    override fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule> =
        listOf(RNImmersiveModule(reactContext))

    override fun createViewManagers(reactContext: ReactApplicationContext): List<ViewManager<*, *>> = emptyList()
}
