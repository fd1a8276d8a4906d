// Stand-in for React Native (the host; its runtime is native code for Android devices and cannot load here): the host. It holds one ReactApplicationContext, the packages'
// native modules and view managers, the current activity, and mounts views as the JavaScript app would.
package com.facebook.react

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.uimanager.ThemedReactContext
import com.facebook.react.uimanager.ViewManager
import com.facebook.react.uimanager.events.EventDispatcher

/**
 * Unlike React Native, where ReactHost is an interface and views are mounted as JavaScript
 * renders, this class is built directly from the packages and itself creates, updates and drops
 * views through the view managers.
 */
class ReactHost(context: Context, packages: List<ReactPackage>) {
    val currentReactContext = ReactApplicationContext(context)

    /** Receives every device event and view event that JavaScript would receive. */
    var jsEventListener: JSEventListener? = null

    var currentActivity: Activity? = null
        private set

    private val modules = LinkedHashMap<String, NativeModule>()
    private val lazyModules = LinkedHashMap<String, BaseReactPackage>()
    private val viewManagers = LinkedHashMap<String, ViewManager<*, *>>()
    private val mountedViews = HashMap<View, ViewManager<View, *>>()

    /**
     * Each event goes straight to jsEventListener on the calling thread, without the queueing,
     * batching or coalescing that React Native's event dispatcher does.
     */
    internal val eventDispatcher =
        EventDispatcher { event -> sendToJS(event.getEventName(), event.viewTag, event.getEventData()) }

    init {
        currentReactContext.host = this
        for (reactPackage in packages) {
            if (reactPackage is BaseReactPackage) {
                // Made on first use, as RN does for a BaseReactPackage's modules.
                for (name in reactPackage.getReactModuleInfoProvider().getReactModuleInfos().keys) {
                    lazyModules[name] = reactPackage
                }
            } else {
                for (module in reactPackage.createNativeModules(currentReactContext)) {
                    module.initialize()
                    modules[module.getName()] = module
                }
            }
            for (viewManager in reactPackage.createViewManagers(currentReactContext)) {
                viewManagers[viewManager.getName()] = viewManager
            }
        }
    }

    internal fun sendToJS(eventName: String, viewTag: Int, data: Any?) {
        jsEventListener?.onEvent(eventName, viewTag, data)
    }

    fun getNativeModule(name: String): NativeModule? {
        modules[name]?.let { return it }
        val reactPackage = lazyModules.remove(name) ?: return null
        val module = reactPackage.getModule(name, currentReactContext) ?: return null
        module.initialize()
        modules[name] = module
        return module
    }

    fun getViewManager(name: String): ViewManager<*, *>? = viewManagers[name]

    fun onHostResume(activity: Activity) {
        currentActivity = activity
    }

    fun onHostPause(activity: Activity) {
        if (currentActivity === activity) currentActivity = null
    }

    fun onHostDestroy(activity: Activity) {
        if (currentActivity === activity) currentActivity = null
    }

    fun onNewIntent(intent: Intent) {
        for (listener in currentReactContext.activityEventListeners) listener.onNewIntent(intent)
    }

    fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?) {
        for (listener in currentReactContext.activityEventListeners) {
            listener.onActivityResult(activity, requestCode, resultCode, data)
        }
    }

    /** Creates a view through the named view manager, with [tag] as its id, in the current ReactActivity's root. */
    fun createView(viewManagerName: String, tag: Int): View {
        @Suppress("UNCHECKED_CAST")
        val viewManager = checkNotNull(viewManagers[viewManagerName]) {
            "No view manager named $viewManagerName"
        } as ViewManager<View, *>
        val activity = checkNotNull(currentActivity) { "No current activity to mount $viewManagerName in" }
        val view = viewManager.createView(tag, ThemedReactContext(currentReactContext, activity, ROOT_SURFACE_ID))
        mountedViews[view] = viewManager
        (activity as? ReactActivity)?.rootView?.addView(
            view,
            FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        )
        return view
    }

    fun updateProp(view: View, propName: String, value: Any?) {
        delegateOf(view).setProperty(view, propName, value)
    }

    fun dispatchCommand(view: View, commandName: String, args: ReadableArray) {
        delegateOf(view).receiveCommand(view, commandName, args)
    }

    fun dropView(view: View) {
        val viewManager = checkNotNull(mountedViews.remove(view)) { "View ${view.id} is not mounted" }
        (view.parent as? ViewGroup)?.removeView(view)
        viewManager.onDropViewInstance(view)
    }

    private fun delegateOf(view: View) =
        checkNotNull(checkNotNull(mountedViews[view]) { "View ${view.id} is not mounted" }.getDelegate()) {
            "The view manager of view ${view.id} has no delegate"
        }

    fun invalidate() {
        for (module in modules.values) module.invalidate()
        modules.clear()
        lazyModules.clear()
    }

    private companion object {
        /**
         * Every view created here gets this one surface id, whereas React Native gives each
         * surface its own.
         */
        const val ROOT_SURFACE_ID = 1
    }
}
