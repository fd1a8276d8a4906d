// Stand-in for React Native (the host; its runtime is native code for Android devices and cannot load here): the type of a value in a map or array.
package com.facebook.react.bridge

enum class ReadableType {
    Null,
    Boolean,
    Number,
    String,
    Map,
    Array,
}
