// Stand-in for React Native (the host; its runtime is native code for Android devices and cannot load here): names a native module or view manager.
package com.facebook.react.module.annotations

@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.CLASS)
annotation class ReactModule(val name: String)
