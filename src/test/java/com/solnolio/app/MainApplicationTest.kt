/*
 * Launches MainActivity from the launch intent the manifest declares. It checks that Bugsnag has
 * started and that the React host is bound to that activity. It also checks that every native
 * module and view manager JavaScript uses can be found by name.
 */
package com.solnolio.app

import com.bugsnag.android.Bugsnag
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class MainApplicationTest {
    @Test
    fun startsFromItsManifestWithEveryPackageRegistered() {
        val application = RuntimeEnvironment.getApplication() as MainApplication
        val launchIntent = checkNotNull(application.packageManager.getLaunchIntentForPackage(application.packageName))
        assertEquals(MainActivity::class.java.name, launchIntent.component?.className)

        val activity = Robolectric.buildActivity(MainActivity::class.java, launchIntent).setup().get()
        assertTrue(Bugsnag.isStarted())
        val reactHost = application.reactHost
        assertSame(activity, reactHost.currentActivity)
        for (name in listOf(
            "RNAudioPlayer", "RNDeviceVolume", "RNImmersive", "RNGooglePlayBilling", "RNMIDIDeviceListener",
            "RNSFZDownloader", "RNPushNotifications", "RNReviewRequest"
        )) {
            // getName must equal the lookup name; a missing module gives null, which fails the
            // check.
            assertEquals(name, reactHost.getNativeModule(name)?.getName())
        }
        for (name in listOf("RNPlayer", "VideoPlayer")) {
            // View managers are checked the same way, so both RNPlayer and VideoPlayer are
            // registered.
            assertEquals(name, reactHost.getViewManager(name)?.getName())
        }
    }
}
