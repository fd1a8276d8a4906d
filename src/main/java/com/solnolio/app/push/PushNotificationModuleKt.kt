@file:JvmName("PushNotificationModuleKt")

package com.solnolio.app.push

import android.content.Intent
import android.os.Bundle
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.modules.core.DeviceEventManagerModule
import org.json.JSONObject

internal const val REQUEST_POST_NOTIFICATIONS = 1001

// Scheduled local notifications by identifier: the module adds them, the receiver removes the delivered ones.
internal const val PENDING_NOTIFICATIONS_PREFERENCES = "PushNotifications"

private fun convertToJsonString(bundle: Bundle): String {
    val json = JSONObject()
    bundle.keySet().forEach { key ->
        when (val value = bundle.get(key)) {
            is Bundle -> json.put(key, JSONObject(convertToJsonString(value)))
            else -> json.put(key, value)
        }
    }
    return json.toString()
}

internal fun getJSONFromIntentExtras(intent: Intent?): String? = intent
    ?.extras
    ?.also { it.putInt("openedViaUserInteraction", 1) }
    ?.run(::convertToJsonString)

internal fun emitEventToJS(context: ReactApplicationContext, eventName: String, notification: String) {
    context.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java).emit(eventName, notification)
}
