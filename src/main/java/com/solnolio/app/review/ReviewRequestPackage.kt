/*
 * Registers the review module with React Native by supplying one native module and no view
 * managers.
 */
package com.solnolio.app.review

import android.view.View
import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ReactShadowNode
import com.facebook.react.uimanager.ViewManager

class ReviewRequestPackage : ReactPackage {
    override fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule> {
        val modules = mutableListOf<NativeModule>()
        // Each call builds a new module bound to the given context.
        modules.add(ReviewRequestModule(reactContext))
        return modules
    }

    override fun createViewManagers(reactContext: ReactApplicationContext): List<ViewManager<View, ReactShadowNode<*>>> {
        // No native UI components are contributed, so the list is empty.
        return emptyList<ViewManager<View, ReactShadowNode<*>>>()
    }
}
