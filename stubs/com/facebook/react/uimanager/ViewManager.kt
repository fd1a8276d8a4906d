// Stand-in for React Native (the host; its runtime is native code for Android devices and cannot load here): makes, updates and drops one kind of native view.
package com.facebook.react.uimanager

import android.view.View

abstract class ViewManager<T : View, C : ReactShadowNode<*>> {
    abstract fun getName(): String

    protected abstract fun createViewInstance(context: ThemedReactContext): T

    /** Creates the view, with [reactTag] as its id. */
    fun createView(reactTag: Int, reactContext: ThemedReactContext): T =
        createViewInstance(reactContext).also { it.id = reactTag }

    open fun getDelegate(): ViewManagerDelegate<T>? = null

    open fun onDropViewInstance(view: T) {
    }

    protected open fun prepareToRecycleView(reactContext: ThemedReactContext, view: T): T? = view

    open fun getExportedCustomDirectEventTypeConstants(): Map<String, Any>? = null
}
