// Stand-in for React Native (the host; its runtime is native code for Android devices and cannot load here): what a BaseReactPackage says of one of its modules.
package com.facebook.react.module.model

@Suppress("UNUSED_PARAMETER")
class ReactModuleInfo(
    _name: String,
    _className: String,
    _canOverrideExistingModule: Boolean,
    _needsEagerInit: Boolean,
    isCxxModule: Boolean,
    isTurboModule: Boolean,
) {
    val name: String = _name
}
