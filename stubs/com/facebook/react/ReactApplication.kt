// Stand-in for React Native (the host; its runtime is native code for Android devices and cannot load here): the application that holds the host.
package com.facebook.react

interface ReactApplication {
    val reactHost: ReactHost
}
