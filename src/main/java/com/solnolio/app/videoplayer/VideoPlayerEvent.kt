/*
 * Wraps an event name and an optional map payload for dispatch to JavaScript from a given surface
 * and view.
 */
package com.solnolio.app.videoplayer

import com.facebook.react.bridge.WritableMap
import com.facebook.react.uimanager.events.Event

class VideoPlayerEvent(
  surfaceId: Int,
  viewId: Int,
  private val name: String,
  private val payload: WritableMap?
) : Event<VideoPlayerEvent>(surfaceId, viewId) {
  override fun getEventName() = name
  override fun getEventData() = payload
}
