// Stand-in for React Native (the host; its runtime is native code for Android devices and cannot load here): lists a BaseReactPackage's modules by name.
package com.facebook.react.module.model

fun interface ReactModuleInfoProvider {
    fun getReactModuleInfos(): Map<String, ReactModuleInfo>
}
