// Stand-in for React Native (the host; its runtime is native code for Android devices and cannot load here): hears permission results; returns true when done listening.
package com.facebook.react.modules.core

fun interface PermissionListener {
    fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray): Boolean
}
