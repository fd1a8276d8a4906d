// Stand-in for React Native (the host; its runtime is native code for Android devices and cannot load here): the activity that the host mounts views into; it tells the host
// when it is current, and hands permission results to the listener that asked.
package com.facebook.react

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.widget.FrameLayout
import com.facebook.react.modules.core.PermissionAwareActivity
import com.facebook.react.modules.core.PermissionListener

open class ReactActivity : Activity(), PermissionAwareActivity {
    /** The root the host mounts views into. */
    lateinit var rootView: FrameLayout
        private set

    private var permissionListener: PermissionListener? = null

    private val reactHost: ReactHost
        get() = (application as ReactApplication).reactHost

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        rootView = FrameLayout(this)
        setContentView(rootView)
    }

    override fun onResume() {
        super.onResume()
        reactHost.onHostResume(this)
    }

    override fun onPause() {
        super.onPause()
        reactHost.onHostPause(this)
    }

    override fun onDestroy() {
        super.onDestroy()
        reactHost.onHostDestroy(this)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        reactHost.onNewIntent(intent)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        reactHost.onActivityResult(this, requestCode, resultCode, data)
    }

    override fun requestPermissions(permissions: Array<String>, requestCode: Int, listener: PermissionListener?) {
        permissionListener = listener
        requestPermissions(permissions, requestCode)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (permissionListener?.onRequestPermissionsResult(requestCode, permissions, grantResults) == true) {
            permissionListener = null
        }
    }
}
