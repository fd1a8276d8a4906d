/*
 * Exposes the player to React Native as a TurboModule that is created lazily rather than eagerly,
 * and that cannot replace an existing module.
 */
package com.solnolio.app.audioplayer

import com.facebook.react.BaseReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.module.model.ReactModuleInfo
import com.facebook.react.module.model.ReactModuleInfoProvider

/**
 * Registers the `RNAudioPlayer` native module.
 */
class RNAudioPlayerPackage : BaseReactPackage() {
  /**
   * Only the exact name "RNAudioPlayer" yields a module; any other name returns null, and each
   * matching call builds a new player.
   */
  override fun getModule(name: String, reactContext: ReactApplicationContext): NativeModule? =
    if (name == "RNAudioPlayer") RNAudioPlayer(reactContext) else null

  /**
   * The map key and _name must match the name getModule checks.
   */
  override fun getReactModuleInfoProvider(): ReactModuleInfoProvider = ReactModuleInfoProvider {
    mapOf(
      "RNAudioPlayer" to ReactModuleInfo(
        _name = "RNAudioPlayer",
        _className = RNAudioPlayer::class.java.name,
        _canOverrideExistingModule = false,
        _needsEagerInit = false,
        isCxxModule = false,
        isTurboModule = true
      )
    )
  }
}
