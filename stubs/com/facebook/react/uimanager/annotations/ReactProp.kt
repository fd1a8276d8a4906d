// Stand-in for React Native (the host; its runtime is native code for Android devices and cannot load here): names the prop a view manager setter takes.
package com.facebook.react.uimanager.annotations

@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.FUNCTION)
annotation class ReactProp(val name: String)
