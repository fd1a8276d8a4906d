// Stand-in for React Native (the host; its runtime is native code for Android devices and cannot load here): what a module hears of activity results and new intents.
package com.facebook.react.bridge

import android.app.Activity
import android.content.Intent

interface ActivityEventListener {
    fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?)

    fun onNewIntent(intent: Intent)
}
