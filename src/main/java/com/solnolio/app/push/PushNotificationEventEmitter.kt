/*
 * Holds the push token and incoming notification payloads until a consumer registers callbacks,
 * then hands them over. Setting the token calls the token callback only when the value changes to
 * something non-null. Setting the token callback replays the current token to it. Notifications
 * that arrive while no notification callback is set are queued in order and delivered when one is
 * set.
 */
package com.solnolio.app.push

object PushNotificationEventEmitter {
    internal var token: String? = null
        set(newValue) {
            val didChange = field != newValue
            field = newValue

            if (didChange && newValue != null) {
                onTokenCallback?.invoke(newValue)
            }
        }

    internal var onTokenCallback: ((token: String) -> Unit)? = null
        set(newValue) {
            field = newValue
            // The stored token goes only to the newly set callback, even if the token has not
            // changed.
            token?.apply { newValue?.invoke(this) }
        }

    private var pendingNotifications: MutableList<String> = mutableListOf()

    // Notifications received before a callback is set are delivered once it is
    internal var onNotificationCallback: ((notificationPayload: String) -> Unit)? = null
        set(newValue) {
            field = newValue
            if (pendingNotifications.isNotEmpty()) {
                pendingNotifications.forEach {
                    onNotificationCallback?.invoke(it)
                }
                pendingNotifications.clear()
            }
        }

    fun onNotification(notification: String) {
        // invoke returns Unit, which is non-null, so the notification is queued only when no
        // callback is set.
        onNotificationCallback?.apply {
            invoke(notification)
        } ?: pendingNotifications.add(notification)
    }
}
