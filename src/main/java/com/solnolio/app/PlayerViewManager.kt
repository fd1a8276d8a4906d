/*
 * Bridges a native player to a React Native view. createViewInstance wraps a PlayerView in a
 * layout and registers the native event callback. The song prop and dispatchAction pass strings to
 * native code. onEvent sends JSON back to JavaScript as a PlayerEvent and records a crash-report
 * breadcrumb. The manager keeps only the latest view pair plus a live-instance count, and tears
 * the player down when that count reaches zero.
 */
package com.solnolio.app

import android.util.Log
import android.widget.RelativeLayout
import com.bugsnag.android.BreadcrumbType
import com.bugsnag.android.Bugsnag
import com.facebook.react.bridge.ReactContext
import com.facebook.react.common.MapBuilder
import com.facebook.react.module.annotations.ReactModule
import com.facebook.react.uimanager.SimpleViewManager
import com.facebook.react.uimanager.ThemedReactContext
import com.facebook.react.uimanager.UIManagerHelper
import com.facebook.react.uimanager.ViewManagerDelegate
import com.facebook.react.uimanager.annotations.ReactProp
import com.facebook.react.viewmanagers.RNPlayerManagerDelegate
import com.facebook.react.viewmanagers.RNPlayerManagerInterface
import com.solnolio.player.PlayerView
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

@ReactModule(name = PlayerViewManager.REACT_CLASS)
class PlayerViewManager : SimpleViewManager<RelativeLayout>(), RNPlayerManagerInterface<RelativeLayout> {

  companion object {
    const val REACT_CLASS = "RNPlayer"
  }

  private val mDelegate: ViewManagerDelegate<RelativeLayout> = RNPlayerManagerDelegate(this)
  override fun getDelegate() = mDelegate
  override fun getName() = REACT_CLASS


  /**
   * These fields point only at the most recently created instance, while playerViewsCount counts
   * every instance not yet dropped.
   */
  private var view: RelativeLayout? = null
  private var playerView: PlayerView? = null
  private var playerViewsCount = 0

  override fun createViewInstance(context: ThemedReactContext): RelativeLayout {
    view = WorkingWithinReactNativeLayout(context)
    // This throws IllegalStateException if the React context has no current activity.
    playerView = PlayerView(checkNotNull(context.currentActivity))
    setEventCallback()
    this.view?.addView(playerView)

    playerViewsCount += 1

    return checkNotNull(view)
  }

  private external fun setEventCallback()

  @ReactProp(name = "songAndOptionalExercise")
  override fun setSongAndOptionalExercise(view: RelativeLayout, value: String?) {
    // A null prop is ignored, so the data last sent to native code stays in effect.
    value ?: return
    onData(value)
  }

  private external fun onData(data: String)

  override fun dispatchAction(view: RelativeLayout, payload: String?) {
    if (playerView == null) {
      Log.e("PLAYER", "playerView missing")
      return
    }
    if (payload == null) {
      Log.e("PLAYER", "eventName missing")
      return
    }
    // With one String argument, this call resolves to the private external overload below rather
    // than recursing into this override.
    dispatchAction(payload)
  }

  /**
   * The registration name matches PlayerEvent.getEventName, so JavaScript receives these events
   * through an onPlayerEvent prop.
   */
  override fun getExportedCustomDirectEventTypeConstants(): Map<String, Any> =
    MapBuilder.of("onPlayerEvent", MapBuilder.of("registrationName", "onPlayerEvent"))

  fun onEvent(json: String) {
    val reactContext = view?.context as ReactContext? ?: return
    val surfaceId = UIManagerHelper.getSurfaceId(reactContext)
    // The event is addressed to the current wrapper layout's id, not to the PlayerView inside it.
    val eventDispatcher = UIManagerHelper.getEventDispatcherForReactTag(reactContext, view!!.id)
    eventDispatcher?.dispatchEvent(PlayerEvent(surfaceId, view!!.id, json))
    leaveBugsnagBreadCrumb(json)
  }

  private fun leaveBugsnagBreadCrumb(jsonEvent: String) {
    // The JSON must have a string "type" field, or the cast below throws.
    val eventMap = Gson().fromJson<Map<String, Any>>(jsonEvent, object : TypeToken<Map<String, Any>>() {}.type)
    val type = eventMap["type"] as String
    // A missing or non-object "data" field gives empty breadcrumb metadata.
    val data = eventMap["data"] as? Map<*, *> ?: mapOf<Any?, Any?>()
    // Gson reads JSON numbers as Double, so {"type":"seek","data":{"bar":3}} gives the breadcrumb
    // seek with metadata bar = "3.0".
    val formattedData: Map<String?, String> = data.entries.associate { (it.key as? String) to it.value.toString() }
    Bugsnag.leaveBreadcrumb(type, formattedData, BreadcrumbType.STATE)
  }

  override fun onDropViewInstance(view: RelativeLayout) {
    super.onDropViewInstance(view)
    view.removeAllViews()

    // Earlier drops only empty their layout. When the last instance goes, the player stops its
    // frame callback and both references are cleared.
    playerViewsCount -= 1
    if (playerViewsCount == 0) {
      playerView?.removeFrameCallbackAndQuit()
      playerView = null
      this.view = null
    }
  }

  /**
   * Returning null turns off view recycling, so every mount goes through createViewInstance and
   * the count stays in step.
   */
  override fun prepareToRecycleView(reactContext: ThemedReactContext, view: RelativeLayout): RelativeLayout? = null

  private external fun dispatchAction(name: String)
}
