// Stand-in for React Native (the host; its runtime is native code for Android devices and cannot load here): a view manager of views without children managed by React.
package com.facebook.react.uimanager

import android.view.View

abstract class SimpleViewManager<T : View> : ViewManager<T, ReactShadowNode<*>>()
