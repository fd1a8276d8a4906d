// Stand-in for React Native (the host; its runtime is native code for Android devices and cannot load here): an activity that asks for permissions on a module's behalf.
package com.facebook.react.modules.core

interface PermissionAwareActivity {
    fun requestPermissions(permissions: Array<String>, requestCode: Int, listener: PermissionListener?)
}
