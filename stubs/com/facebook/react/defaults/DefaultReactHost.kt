// Stand-in for React Native (the host; its runtime is native code for Android devices and cannot load here): the default host factory.
package com.facebook.react.defaults

import android.content.Context
import com.facebook.react.ReactHost
import com.facebook.react.ReactPackage

object DefaultReactHost {
    @JvmStatic
    fun getDefaultReactHost(context: Context, packageList: List<ReactPackage>): ReactHost =
        ReactHost(context, packageList)
}
