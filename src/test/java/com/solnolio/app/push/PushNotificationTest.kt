/*
 * Exercises the notification module found as RNPushNotifications. It covers permission requests
 * routed through the activity, local notifications kept as AlarmManager alarms, and fired alarms
 * that NotificationReceiver turns into posted notifications. It also covers events held until
 * startEmittingEvents is called. Module methods settle a TestPromise that is read right after the
 * call, except requestPermissions, which settles only when the activity gets its permission
 * result. PushNotificationEventEmitter keeps its callbacks and token beyond a single test, so they
 * are cleared after each one.
 */
package com.solnolio.app.push

import android.Manifest.permission.POST_NOTIFICATIONS
import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import androidx.test.platform.app.InstrumentationRegistry
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.WritableArray
import com.google.firebase.messaging.FirebaseMessaging
import com.solnolio.app.MainActivity
import com.solnolio.app.R
import com.solnolio.app.TestApp
import com.solnolio.app.TestPromise
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class PushNotificationTest {
    private val app = TestApp()
    private val push = app.module<PushNotificationModule>("RNPushNotifications")
    /**
     * A getter, so each use reads the alarm manager's shadow again and sees alarms set since the
     * last read.
     */
    private val alarms get() = shadowOf(app.activity.getSystemService(Context.ALARM_SERVICE) as AlarmManager)

    @After
    fun resetEmitter() {
        // The emitter's state outlives the test instance. Leftover callbacks or a token would send
        // events into the next test.
        PushNotificationEventEmitter.onNotificationCallback = null
        PushNotificationEventEmitter.onTokenCallback = null
        PushNotificationEventEmitter.token = null
    }

    /**
     * Does not wait: the promise is read as the call leaves it, which lets requestPermissions be
     * checked while still open.
     */
    private fun call(method: (TestPromise) -> Unit) = TestPromise().also(method)

    /**
     * Schedules a notification at the epoch time at, in milliseconds, passed as a double. The
     * payload's songId carries the identifier so each tap can be told apart.
     */
    private fun schedule(identifier: String, at: Long) = call {
        push.sendLocalNotification("Practice", "Time to play", at.toDouble(), identifier,
            Arguments.createMap().apply { putString("songId", "song-$identifier") }, it)
    }

    @Test
    fun requestPermissionsAsksTheActivityAndResolvesWithTheGrant() {
        shadowOf(app.activity.application).denyPermissions(POST_NOTIFICATIONS)
        // With the permission denied, the status reads rejected before any request is made.
        assertEquals("rejected", call(push::getAuthorizationStatus).value)

        // The request goes to the activity for POST_NOTIFICATIONS, and the promise stays open
        // until the result comes back.
        val promise = call(push::requestPermissions)
        val request = shadowOf(app.activity).lastRequestedPermission
        assertEquals(listOf(POST_NOTIFICATIONS), request.requestedPermissions.toList())
        assertTrue(!promise.settled)
        shadowOf(app.activity.application).grantPermissions(POST_NOTIFICATIONS)
        // Delivering the grant through the activity's result callback settles the promise with
        // true.
        app.activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        assertEquals(true, promise.value)
        assertEquals("authorized", call(push::getAuthorizationStatus).value)
    }

    @Test
    fun requestPermissionsResolvesAtOnceWhenGrantedAndRejectsWithoutActivity() {
        shadowOf(app.activity.application).grantPermissions(POST_NOTIFICATIONS)
        // Already granted: resolves true without asking the activity.
        assertEquals(true, call(push::requestPermissions).value)
        assertEquals(null, shadowOf(app.activity).lastRequestedPermission)

        shadowOf(app.activity.application).denyPermissions(POST_NOTIFICATIONS)
        // Once paused the activity is no longer current, so the module rejects with E_NO_ACTIVITY
        // instead of asking.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(app.activity)
        assertEquals("E_NO_ACTIVITY", call(push::requestPermissions).code)
    }

    @Test
    fun localNotificationsAreScheduledListedAndCancelled() {
        // One minute ahead, so no alarm comes due during the test.
        val at = System.currentTimeMillis() + 60_000
        // sendLocalNotification resolves with the identifier it was given.
        assertEquals("n1", schedule("n1", at).value)
        schedule("n2", at + 1000)
        // The earliest alarm is n1's, set as RTC_WAKEUP exactly at the requested wall-clock time.
        val alarm = alarms.scheduledAlarms.minBy { it.triggerAtMs }
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.type)
        assertEquals(at, alarm.triggerAtMs)
        @Suppress("UNCHECKED_CAST")
        val pending = (call(push::getPendingLocalNotifications).value as WritableArray)
            .toArrayList().map { (it as Map<String, Any?>)["identifier"] to it["timestamp"] }.toSet()
        // Pending entries report the identifier and the timestamp as a double, the way it was
        // passed in.
        assertEquals(setOf("n1" to at.toDouble(), "n2" to (at + 1000).toDouble()), pending)

        // Cancelling removes only n1's alarm. Cancelling n1 again rejects because it is no longer
        // known.
        assertEquals(true, call { push.cancelLocalNotification("n1", it) }.value)
        assertEquals(listOf(at + 1000), alarms.scheduledAlarms.map { it.triggerAtMs })
        assertEquals("notification_not_found", call { push.cancelLocalNotification("n1", it) }.code)

        schedule("n3", at)
        // cancelAllLocalNotifications clears both the alarms and the pending list, including n3,
        // which was added after the single cancel.
        assertEquals(true, call(push::cancelAllLocalNotifications).value)
        assertEquals(0, alarms.scheduledAlarms.size)
        assertEquals(0, (call(push::getPendingLocalNotifications).value as WritableArray).size())
    }

    @Test
    fun firedAlarmsPostNotificationsThatOpenTheAppWithTheirPayload() {
        schedule("n1", System.currentTimeMillis() + 60_000)
        schedule("n2", System.currentTimeMillis() + 120_000)
        // Firing each scheduled alarm sends its broadcast.
        alarms.scheduledAlarms.forEach(alarms::fireAlarm)
        // Robolectric registers manifest receivers from a manifest file only (here it has the resource apk):
        // hand each sent broadcast to the receiver that the manifest names for it, as the system does.
        for (sent in shadowOf(app.activity.application).broadcastIntents) {
            // Checks that the manifest maps each broadcast to NotificationReceiver before calling
            // the receiver directly.
            assertEquals(NotificationReceiver::class.java.name, app.activity.packageManager.queryBroadcastReceivers(sent, 0).single().activityInfo.name)
            NotificationReceiver().onReceive(app.activity.application, sent)
        }

        val notifications = shadowOf(app.activity.getSystemService(NotificationManager::class.java)).allNotifications
        val notification = notifications.first()
        // The posted notification carries the scheduled title and text and the small logo icon.
        assertEquals("Practice", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString())
        assertEquals("Time to play", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
        assertEquals(R.drawable.logo_small, notification.smallIcon.resId)
        val taps = notifications.map { shadowOf(it.contentIntent) }
        // Every tap opens MainActivity.
        assertTrue(taps.all { it.isActivity && it.savedIntent.component?.className == MainActivity::class.java.name })
        // Each tap keeps its own payload.
        assertEquals(setOf("song-n1", "song-n2"), taps.map { it.savedIntent.getStringExtra("songId") }.toSet())
        // Delivered notifications are no longer pending.
        assertEquals(0, (call(push::getPendingLocalNotifications).value as WritableArray).size())
    }

    @Test
    fun startEmittingEventsSendsTokenAndHeldAndLaterNotifications() {
        // An intent given to the running activity before anything listens for events.
        val held = Intent().putExtra("songId", "held")
        InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(app.activity, held)
        // The app is started by a tapped notification.
        Robolectric.buildActivity(MainActivity::class.java, Intent(app.activity, MainActivity::class.java).putExtra("songId", "start")).setup()
        // Nothing is sent before startEmittingEvents, not even the token.
        assertTrue(app.events.isEmpty())

        push.startEmittingEvents()
        // Runs work posted to the main looper by startEmittingEvents before the later intent
        // arrives.
        ShadowLooper.idleMainLooper()
        InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(app.activity, Intent().putExtra("songId", "later"))

        // The single token event carries the token that FirebaseMessaging reports.
        assertEquals(listOf(FirebaseMessaging.getInstance().token.result), app.events("onDeviceToken").map { it.data })
        val notifications = app.events("onNotification").map { JSONObject(it.data as String) }
        // Held notifications are sent in arrival order: the new-intent one first, then the launch
        // one. Later ones are sent as they come.
        assertEquals(listOf("held", "start", "later"), notifications.map { it.getString("songId") })
        // Every notification that came from an intent counts as opened by the user.
        assertTrue(notifications.all { it.getInt("openedViaUserInteraction") == 1 })
    }
}
