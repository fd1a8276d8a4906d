// Stand-in for React Native (the host; its runtime is native code for Android devices and cannot load here): the base of the project's native modules.
package com.facebook.react.bridge

abstract class ReactContextBaseJavaModule(val reactApplicationContext: ReactApplicationContext) : NativeModule {
    override fun initialize() {
    }

    override fun invalidate() {
    }
}
