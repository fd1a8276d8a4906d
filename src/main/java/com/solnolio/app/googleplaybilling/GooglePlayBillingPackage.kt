/*
 * Registers the billing bridge with React Native: the package exposes no view managers and
 * supplies GooglePlayBillingModule as its only native module, built with the application context.
 */
package com.solnolio.app.googleplaybilling

import android.view.View
import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ReactShadowNode
import com.facebook.react.uimanager.ViewManager
import java.util.Collections

class GooglePlayBillingPackage : ReactPackage {
    override fun createViewManagers(reactContext: ReactApplicationContext): List<ViewManager<View, ReactShadowNode<*>>> {
        // The bridge has no UI, so the list is empty.
        return Collections.emptyList()
    }

    override fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule> {
        // Each call builds a new module bound to the given context.
        return arrayListOf(GooglePlayBillingModule(reactContext))
    }
}
