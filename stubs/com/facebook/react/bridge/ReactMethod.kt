// Stand-in for React Native (the host; its runtime is native code for Android devices and cannot load here): marks a module method that JavaScript calls.
package com.facebook.react.bridge

@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.FUNCTION)
annotation class ReactMethod
