// Stand-in for React Native (the host; its runtime is native code for Android devices and cannot load here): the layout node type a view manager names.
package com.facebook.react.uimanager

interface ReactShadowNode<T>
