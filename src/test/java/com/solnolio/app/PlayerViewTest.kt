/*
 * Checks the RNPlayer view and the RNImmersive module on a launched app. Showing a player hides
 * the system bars, and dropping it restores them. Props and commands reach the engine, whose lines
 * are captured from System.out, and the engine's answers come back as onPlayerEvent events and
 * Bugsnag breadcrumbs. Other tests cover where events go as views are dropped and how an earlier
 * transient bar behaviour is kept.
 */
package com.solnolio.app

import android.graphics.Color
import android.view.WindowInsets
import android.view.WindowInsetsController.BEHAVIOR_DEFAULT
import android.view.WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
import com.bugsnag.android.BreadcrumbType
import com.bugsnag.android.Bugsnag
import com.facebook.react.bridge.Arguments
import com.solnolio.app.immersive.RNImmersiveModule
import com.solnolio.player.PlayerView
import java.io.ByteArrayOutputStream
import java.io.PrintStream
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class PlayerViewTest {
    private val app = TestApp()
    private val window = app.activity.window
    private val bars = window.insetsController!!
    /**
     * The bars count as hidden when the requested visible types include none of the system bar
     * bits.
     */
    private val barsHidden get() = bars.requestedVisibleTypes and WindowInsets.Type.systemBars() == 0

    /** The engine's printed lines while [block] runs. */
    private fun engine(block: () -> Unit): List<String> {
        // System.out is swapped only while the block runs and is restored even if it throws; the
        // matched lines are echoed so they still appear in the output.
        val out = System.out
        val buffer = ByteArrayOutputStream()
        System.setOut(PrintStream(buffer, true))
        try { block() } finally { System.setOut(out) }
        return buffer.toString().lines().filter { it.startsWith("[AndroidPlayer]") }.also { it.forEach(::println) }
    }

    /** The bars are hidden and come back only transiently, by swipe. */
    private fun assertBarsHiddenTransiently() {
        assertTrue(barsHidden)
        assertEquals(BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE, bars.systemBarsBehavior)
    }

    /** The earlier default behaviour is back, the bars show, and the window draws behind a transparent navigation bar. */
    private fun assertBarsRestoredEdgeToEdge() {
        assertFalse(barsHidden)
        assertEquals(BEHAVIOR_DEFAULT, bars.systemBarsBehavior)
        assertFalse(window.decorFitsSystemWindows())
        assertEquals(Color.TRANSPARENT, window.navigationBarColor)
    }

    /**
     * Builds a one-element argument array; a null name pushes a null, which the delegate reads as
     * a null payload.
     */
    private fun command(name: String?) = Arguments.createArray().apply { pushString(name) }

    @Test
    fun playerHidesTheSystemBarsWhileShown() {
        // Starting from the default behaviour lets the test see that the player switched to
        // transient bars and that dropping it returned to the default.
        bars.systemBarsBehavior = BEHAVIOR_DEFAULT
        // The player's PlayerView sits in a wrapping layout attached under the activity's root
        // view, and its context is the activity itself.
        val view = app.reactHost.createView("RNPlayer", 7) as WorkingWithinReactNativeLayout
        assertSame(app.activity, (view.getChildAt(0) as PlayerView).context)
        assertSame(app.activity.rootView, view.parent)
        assertBarsHiddenTransiently()

        app.reactHost.dropView(view)
        assertBarsRestoredEdgeToEdge()
    }

    @Test
    fun songPropReachesTheEngineAndNullIsIgnored() {
        val view = app.reactHost.createView("RNPlayer", 7)
        // The prop's JSON goes to the engine unchanged, while a null prop never reaches it.
        assertEquals(listOf("[AndroidPlayer] onData({\"song\":1})"),
            engine { app.reactHost.updateProp(view, "songAndOptionalExercise", "{\"song\":1}") })
        assertEquals(emptyList<String>(), engine { app.reactHost.updateProp(view, "songAndOptionalExercise", null) })
    }

    @Test
    fun actionReachesTheEngineAndItsAnswerReachesJavaScriptAndBugsnag() {
        val view = app.reactHost.createView("RNPlayer", 7)
        assertEquals(listOf("[AndroidPlayer] dispatchAction(play)"),
            engine { app.reactHost.dispatchCommand(view, "dispatchAction", command("play")) })
        val json = "{\"type\":\"play\",\"data\":{}}"
        // The engine answers play with an event of that type. It reaches JavaScript as
        // onPlayerEvent from view 7, with the JSON as a string, and Bugsnag logs the type as a
        // STATE breadcrumb.
        assertEquals(listOf(JSEvent("onPlayerEvent", 7, mapOf("playerEvent" to json))), app.events)
        val crumb = Bugsnag.getBreadcrumbs().last()
        assertEquals("play" to BreadcrumbType.STATE, crumb.message to crumb.type)

        // A null payload is dropped before the engine.
        assertEquals(emptyList<String>(), engine { app.reactHost.dispatchCommand(view, "dispatchAction", command(null)) })
        // There is still one event, because the null command made no engine call and so produced
        // no answer.
        assertEquals(1, app.events.size)
    }

    @Test
    fun engineEventDataBecomesBreadcrumbMetadata() {
        app.reactHost.createView("RNPlayer", 7)
        val manager = app.reactHost.getViewManager("RNPlayer") as PlayerViewManager
        // The breadcrumb metadata holds the data fields with their values as strings, so true
        // becomes "true".
        manager.onEvent("{\"type\":\"noteHit\",\"data\":{\"note\":\"C4\",\"ok\":true}}")
        val crumb = Bugsnag.getBreadcrumbs().last()
        assertEquals("noteHit", crumb.message)
        assertEquals(mapOf("note" to "C4", "ok" to "true"), crumb.metadata)
    }

    @Test
    fun droppingTheLastViewForgetsIt() {
        val manager = app.reactHost.getViewManager("RNPlayer") as PlayerViewManager
        // After the first view is dropped, engine events go to the remaining view's tag, 8. Once
        // the last view is dropped, the event has nowhere to go and is not sent.
        val first = app.reactHost.createView("RNPlayer", 7)
        val second = app.reactHost.createView("RNPlayer", 8)
        app.reactHost.dropView(first)
        manager.onEvent("{\"type\":\"a\",\"data\":{}}")
        assertEquals(listOf(8), app.events.map { it.viewTag })

        app.reactHost.dropView(second)
        manager.onEvent("{\"type\":\"b\",\"data\":{}}")
        assertEquals(1, app.events.size)
    }

    @Test
    fun immersiveModeHidesAndRestoresTheSystemBars() {
        bars.systemBarsBehavior = BEHAVIOR_DEFAULT
        val immersive = app.module<RNImmersiveModule>("RNImmersive")
        immersive.enableImmersiveMode()
        // Idled so that any work the module posted to the main thread has run before the check.
        ShadowLooper.idleMainLooper()
        assertBarsHiddenTransiently()
        // A second enable before disable must not change what disable restores, since the check
        // below still expects the default behaviour.
        immersive.enableImmersiveMode()
        ShadowLooper.idleMainLooper()

        immersive.disableImmersiveMode()
        ShadowLooper.idleMainLooper()
        assertBarsRestoredEdgeToEdge()
    }

    @Test
    fun anEarlierTransientBehaviourKeepsTheBarsHidden() {
        // If the bars were already hidden with transient behaviour, both the player and immersive
        // mode restore that state, so the bars stay hidden.
        bars.systemBarsBehavior = BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
        bars.hide(WindowInsets.Type.systemBars())
        app.reactHost.dropView(app.reactHost.createView("RNPlayer", 7))
        assertTrue(barsHidden)

        val immersive = app.module<RNImmersiveModule>("RNImmersive")
        immersive.enableImmersiveMode()
        immersive.disableImmersiveMode()
        ShadowLooper.idleMainLooper()
        assertBarsHiddenTransiently()
    }
}
