/*
 * Wraps one JSON string from the player as a React Native event for a single view, under the key
 * playerEvent.
 */
package com.solnolio.app

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.WritableMap
import com.facebook.react.uimanager.events.Event

internal class PlayerEvent(surfaceId: Int, viewId: Int, private val json: String): Event<PlayerEvent>(surfaceId, viewId) {
  override fun getEventName() = "onPlayerEvent"

  override fun getEventData(): WritableMap = Arguments.createMap().also { data ->
    data.putString("playerEvent", json)
  }

  /**
   * Returning false keeps every player event, so a later event never replaces an earlier one still
   * queued for the same view.
   */
  override fun canCoalesce() = false
}
