/*
 * Bridges push and local notifications to React Native JavaScript. JavaScript calls the annotated
 * methods to ask for notification permission, read its status, start event delivery and schedule,
 * list or cancel local notifications. The answer to a permission request comes back through
 * onRequestPermissionsResult, which settles the promise stored by requestPermissions. Scheduled
 * alarms are broadcast to NotificationReceiver, and their identifiers and times are kept in shared
 * preferences so they can be listed and cancelled later. Notification payloads from the launch
 * intent or later intents become JSON strings handed to PushNotificationEventEmitter, whose
 * callbacks, once startEmittingEvents sets them, emit onDeviceToken and onNotification events to
 * JavaScript.
 */
package com.solnolio.app.push

import android.Manifest.permission.POST_NOTIFICATIONS
import android.app.Activity
import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import androidx.core.content.ContextCompat
import com.facebook.react.bridge.ActivityEventListener
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.modules.core.DeviceEventManagerModule
import com.facebook.react.modules.core.PermissionAwareActivity
import com.facebook.react.modules.core.PermissionListener
import com.google.firebase.messaging.FirebaseMessaging
import android.util.Log
import org.json.JSONObject

/**
 * Request code that onRequestPermissionsResult checks to pick out its own notification permission
 * answer from other requests.
 */
internal const val REQUEST_POST_NOTIFICATIONS = 1001

// Scheduled local notifications by identifier: the module adds them, the receiver removes the delivered ones.
internal const val PENDING_NOTIFICATIONS_PREFERENCES = "PushNotifications"

/**
 * Walks every extra and nests inner bundles as JSON objects, so a bundle holding a = 1 and b = {c
 * = "x"} becomes {"a":1,"b":{"c":"x"}}; other values go to JSONObject.put as they are.
 */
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

/**
 * Yields null when there is no intent or it has no extras; otherwise the payload gains
 * openedViaUserInteraction = 1 before it is converted.
 */
internal fun getJSONFromIntentExtras(intent: Intent?): String? = intent
    ?.extras
    ?.also { it.putInt("openedViaUserInteraction", 1) }
    ?.run(::convertToJsonString)

internal fun emitEventToJS(context: ReactApplicationContext, eventName: String, notification: String) {
    context.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java).emit(eventName, notification)
}

class PushNotificationModule(
    private val reactContext: ReactApplicationContext,
) : ReactContextBaseJavaModule(reactContext), ActivityEventListener, PermissionListener {

    private val alarmManager = reactContext.getSystemService(Context.ALARM_SERVICE) as AlarmManager
    private val preferences = reactContext.getSharedPreferences(PENDING_NOTIFICATIONS_PREFERENCES, Context.MODE_PRIVATE)
    /**
     * Holds the promise of the permission request in flight until its result arrives, and is
     * cleared once resolved.
     */
    private var permissionRequestPromise: Promise? = null

    init {
        // Registering is what lets onNewIntent run when a notification intent reaches the running
        // activity.
        reactApplicationContext.addActivityEventListener(this)
    }

    /**
     * Name under which JavaScript finds this module.
     */
    override fun getName() = "RNPushNotifications"

    @ReactMethod
    fun requestPermissions(promise: Promise) {
        // Before Android 13 notifications need no runtime permission, so the answer is granted at
        // once.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            promise.resolve(true)
            return
        }

        // Requesting the permission needs an activity
        val activity = reactContext.currentActivity
                ?: return promise.reject("E_NO_ACTIVITY", "Activity doesn't exist")

        val isNotificationPermissionGranted = ContextCompat.checkSelfPermission(
            reactContext,
            POST_NOTIFICATIONS
        ) == PackageManager.PERMISSION_GRANTED
        if (isNotificationPermissionGranted) {
            promise.resolve(true)
            return
        }

        // Kept so onRequestPermissionsResult can resolve it; a second call before the result
        // arrives replaces it.
        permissionRequestPromise = promise

        if (activity is PermissionAwareActivity) {
            activity.requestPermissions(
                    arrayOf(POST_NOTIFICATIONS),
                    REQUEST_POST_NOTIFICATIONS,
                    this
            )
        }
    }

    override fun onRequestPermissionsResult(
            requestCode: Int,
            permissions: Array<String>,
            grantResults: IntArray
    ): Boolean {
        if (requestCode == REQUEST_POST_NOTIFICATIONS) {
            // An empty result array counts as denied.
            val isPermissionGranted = grantResults.size != 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED
            permissionRequestPromise?.resolve(isPermissionGranted)
            permissionRequestPromise = null
            // Returning true marks the request as handled here.
            return true
        }
        return false
    }

    @ReactMethod
    fun getAuthorizationStatus(promise: Promise) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            promise.resolve("authorized")
            return
        }

        val isNotificationPermissionGranted = ContextCompat.checkSelfPermission(
            reactContext,
            POST_NOTIFICATIONS
        ) == PackageManager.PERMISSION_GRANTED
        promise.resolve(if (isNotificationPermissionGranted) { "authorized" } else { "rejected" })
    }

    @ReactMethod
    fun startEmittingEvents() {
        // The token is fetched only while none is known; a failed fetch is only logged, leaving
        // the token null so a later call tries again.
        if (PushNotificationEventEmitter.token == null) {
            FirebaseMessaging.getInstance().token.addOnCompleteListener { task ->
                if (!task.isSuccessful) {
                    Log.w("FCM", "Fetching FCM registration token failed", task.exception)
                    return@addOnCompleteListener
                }
                PushNotificationEventEmitter.token = task.result
            }
        }

        // Replays the notification that launched the activity, if its intent carries extras.
        val jsonNotification = getJSONFromIntentExtras(reactContext.currentActivity?.intent)
        if (jsonNotification != null) {
            PushNotificationEventEmitter.onNotification(jsonNotification)
        }

        PushNotificationEventEmitter.onTokenCallback = { token ->
            emitEventToJS(reactApplicationContext, "onDeviceToken", token)
        }
        PushNotificationEventEmitter.onNotificationCallback = { notification ->
            emitEventToJS(reactApplicationContext, "onNotification", notification)
        }
    }

    @ReactMethod
    fun sendLocalNotification(title: String, body: String, timestamp: Double, identifier: String, userInfo: ReadableMap, promise: Promise) {
        // JavaScript numbers arrive as doubles, and the fraction of a millisecond is dropped, so
        // 1500.7 becomes 1500.
        val timestampMs = timestamp.toLong()
        try {
            val alarmIntent: Intent = Intent(reactContext, NotificationReceiver::class.java).apply {
                putExtra("identifier", identifier)
                putExtra("title", title)
                putExtra("body", body)
                // Only string, integer, boolean and double values of userInfo are copied into the
                // extras; nested maps, arrays and nulls are left out.
                Arguments.toBundle(userInfo)?.let { bundle ->
                    bundle.keySet().forEach { key ->
                        when (val value = bundle.get(key)) {
                            is String -> putExtra(key, value)
                            is Int -> putExtra(key, value)
                            is Boolean -> putExtra(key, value)
                            is Double -> putExtra(key, value)
                        }
                    }
                }
            }
            val pendingIntentFlag = PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE

            // The identifier's hash is the request code, so scheduling the same identifier again
            // replaces its earlier alarm, with FLAG_UPDATE_CURRENT swapping in the new extras.
            val pendingIntent = PendingIntent.getBroadcast(reactContext, identifier.hashCode(), alarmIntent, pendingIntentFlag)
            // RTC_WAKEUP fires at the wall-clock time in milliseconds and wakes the device.
            alarmManager.set(AlarmManager.RTC_WAKEUP, timestampMs, pendingIntent)

            // Records the time under the identifier, which is the store that the listing and
            // cancelling methods read.
            preferences.edit().let {
                it.putLong(identifier, timestampMs)
                it.apply()
            }

            promise.resolve(identifier)
        } catch (e: Exception) {
            promise.reject("E_SCHEDULE_FAILED", e.localizedMessage, e)
        }
    }

    @ReactMethod
    fun getPendingLocalNotifications(promise: Promise) {
        val pendingNotifications = Arguments.createArray()
        preferences.all.entries.forEach { entry ->
            val identifier = entry.key
            val timestamp = entry.value
            // Only Long entries are reported as notifications.
            if (timestamp is Long) {
                val notification = Arguments.createMap()
                notification.putString("identifier", identifier)
                // Sent back as a double in milliseconds, the same form sendLocalNotification
                // received.
                notification.putDouble("timestamp", timestamp.toDouble())
                pendingNotifications.pushMap(notification)
            }
        }
        promise.resolve(pendingNotifications)
    }

    @ReactMethod
    fun cancelLocalNotification(identifier: String, promise: Promise) {
        // Only identifiers recorded in preferences can be cancelled.
        if (!preferences.contains(identifier)) {
            promise.reject("notification_not_found", "No pending notification found with identifier: " + identifier)
            return
        }

        // This intent carries no extras yet still matches the scheduled one, because PendingIntent
        // matching ignores extras and goes by component and request code.
        val alarmIntent = Intent(reactContext, NotificationReceiver::class.java)
        val pendingIntentFlag = PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        val pendingIntent = PendingIntent.getBroadcast(reactContext, identifier.hashCode(), alarmIntent, pendingIntentFlag)
        alarmManager.cancel(pendingIntent)

        preferences.edit().let {
            it.remove(identifier)
            it.apply()
        }
        promise.resolve(true)
    }

    @ReactMethod
    fun cancelAllLocalNotifications(promise: Promise) {
        // Cancels the alarm of every recorded identifier, then empties the store.
        preferences.all.keys.forEach { identifier ->
            val pendingIntent = PendingIntent.getBroadcast(
                reactContext,
                identifier.hashCode(),
                Intent(reactContext, NotificationReceiver::class.java),
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
            alarmManager.cancel(pendingIntent)
        }

        preferences.edit().let {
            it.clear()
            it.apply()
        }
        promise.resolve(true)
    }

    /**
     * Nothing to handle here; the listener interface requires the method.
     */
    override fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?) {
    }

    /**
     * Handles a notification intent delivered to the already running activity the same way as the
     * launch intent in startEmittingEvents.
     */
    override fun onNewIntent(intent: Intent) {
        val jsonNotification = getJSONFromIntentExtras(intent)
        if (jsonNotification != null) {
            PushNotificationEventEmitter.onNotification(jsonNotification)
        }
    }
}
