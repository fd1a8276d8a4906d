// Stand-in for React Native (the host; its runtime is native code for Android devices and cannot load here): autolinking's output; no linked library is here, so it lists no packages.
package com.facebook.react

import android.app.Application

class PackageList(@Suppress("UNUSED_PARAMETER") application: Application) {
    val packages: ArrayList<ReactPackage> = ArrayList()
}
