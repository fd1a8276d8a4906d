// Stand-in for React Native (the host; its runtime is native code for Android devices and cannot load here): the host's one application-wide context.
package com.facebook.react.bridge

import android.content.Context

open class ReactApplicationContext(context: Context) : ReactContext(context.applicationContext ?: context)
