// Stand-in for Intercom's React Native module (support service, not available here): initialize keeps the
// application and keys; nothing is sent.
package com.intercom.reactnative

import android.app.Application

class IntercomModule private constructor() {
    companion object {
        @Volatile
        var application: Application? = null
            private set

        @Volatile
        var apiKey: String? = null
            private set

        @Volatile
        var appId: String? = null
            private set

        @JvmStatic
        @Synchronized
        fun initialize(application: Application, apiKey: String, appId: String) {
            this.application = application
            this.apiKey = apiKey
            this.appId = appId
        }
    }
}
