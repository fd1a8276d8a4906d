/*
 * Sets up the process-wide React Native host and the services the app needs at startup. The host
 * is built once, on first access, from the autolinked package list plus a set of native packages
 * added by hand. onCreate loads React Native, then starts crash reporting and initializes the
 * messaging module. The companion object's initializer loads the native player library when the
 * class is initialized, before onCreate runs.
 */
package com.solnolio.app

import android.app.Application
import com.bugsnag.android.Bugsnag
import com.facebook.react.PackageList
import com.facebook.react.ReactApplication
import com.facebook.react.ReactHost
import com.facebook.react.ReactNativeApplicationEntryPoint.loadReactNative
import com.facebook.react.defaults.DefaultReactHost.getDefaultReactHost
import com.solnolio.app.audioplayer.RNAudioPlayerPackage
import com.solnolio.app.deviceVolume.RNDeviceVolumePackage
import com.solnolio.app.googleplaybilling.GooglePlayBillingPackage
import com.solnolio.app.immersive.RNImmersivePackage
import com.solnolio.app.midi.MIDIDeviceListenerPackage
import com.solnolio.app.midi.SFZDownloaderPackage
import com.solnolio.app.push.PushNotificationPackage
import com.solnolio.app.review.ReviewRequestPackage
import com.solnolio.app.videoplayer.VideoPlayerPackage
import com.solnolio.app.wxapi.WeChatPackage
import com.intercom.reactnative.IntercomModule

class MainApplication : Application(), ReactApplication {

  /**
   * The lazy delegate creates the host and its package list on first access only and reuses that
   * instance afterwards.
   */
  override val reactHost: ReactHost by lazy {
    // Manual packages are appended after the autolinked ones, in the order listed, so each
    // module's package must appear exactly once across both sources.
    getDefaultReactHost(
      context = applicationContext,
      packageList =
        PackageList(this).packages.apply {
          // Packages that cannot be autolinked are added manually here
          add(PlayerPackage())
          add(PushNotificationPackage())
          add(SFZDownloaderPackage())
          add(GooglePlayBillingPackage())
          add(MIDIDeviceListenerPackage())
          add(ReviewRequestPackage())
          add(RNDeviceVolumePackage())
          add(WeChatPackage())
          add(RNImmersivePackage())
          add(VideoPlayerPackage())
          add(RNAudioPlayerPackage())
        }
    )
  }

  override fun onCreate() {
    super.onCreate()
    // Loading React Native comes first in onCreate, before crash reporting and the messaging
    // module are started.
    loadReactNative(this)
    Bugsnag.start(this)
    IntercomModule.initialize(this, "YOUR_INTERCOM_API_KEY", "YOUR_INTERCOM_APP_ID")
  }

  companion object {
    init {
      // The name passed here must match the bundled native library's file name, or class
      // initialization fails with an UnsatisfiedLinkError.
      System.loadLibrary("AndroidPlayer")
    }
  }
}
