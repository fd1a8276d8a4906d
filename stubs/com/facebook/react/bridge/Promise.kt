// Stand-in for React Native (the host; its runtime is native code for Android devices and cannot load here): the promise a module method answers JavaScript with.
package com.facebook.react.bridge

interface Promise {
    fun resolve(value: Any?)

    fun reject(code: String, message: String?)

    fun reject(code: String, throwable: Throwable?)

    fun reject(code: String, message: String?, throwable: Throwable?)
}
