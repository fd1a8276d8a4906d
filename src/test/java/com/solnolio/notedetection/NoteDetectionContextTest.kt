/*
 * Checks the note detection context helpers: the audio device listener, the record audio
 * permission helpers, LocalStorage and the sfizz cache directory. Calls to the engine are read as
 * lines from Engine, which is created first and closed after each test.
 */
package com.solnolio.notedetection

import android.Manifest.permission.RECORD_AUDIO
import android.media.AudioDeviceInfo.*
import android.media.AudioManager
import com.solnolio.app.TestApp
import com.solnolio.notedetection.Audio.AudioDeviceListener
import com.solnolio.notedetection.permissions.*
import com.solnolio.player.*
import java.io.File
import org.junit.After
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.AudioDeviceInfoBuilder

@RunWith(RobolectricTestRunner::class)
class NoteDetectionContextTest {
    private val engine = Engine()
    private val app = TestApp()

    /**
     * Puts back the System.out that Engine replaced.
     */
    @After fun close() = engine.close()

    @Test fun `Bluetooth input is detected, device changes are reported once a user context is set`() {
        val audio = shadowOf(app.activity.getSystemService(AudioManager::class.java)!!)
        val (mic, headset) = listOf(TYPE_BUILTIN_MIC, TYPE_BLUETOOTH_SCO).map { AudioDeviceInfoBuilder.newBuilder().setType(it).build() }
        val listener = AudioDeviceListener(app.activity)
        audio.addInputDevice(mic, true)
        // With only the built-in mic, no Bluetooth input is in use.
        assertFalse(listener.isUsingBluetooth)
        // The mic was added before any context was set and produced no line. From here on, changes
        // are reported under context 5.
        listener.setUserContext(5)
        audio.addInputDevice(headset, true)
        assertTrue(listener.isUsingBluetooth)
        // After close the headset's removal is not reported, so its arrival is the only line.
        listener.close()
        audio.removeInputDevice(headset, true)
        assertEquals(listOf("audioDeviceChanged(5)"), engine.take())
    }

    @Test fun `record audio permission is checked and asked for, MainActivity hands on the result`() {
        assertFalse(checkRecordAudioPermission(app.activity))
        requestRecordAudioPermission(app.activity, 3)
        shadowOf(app.activity).lastRequestedPermission.run { assertEquals(3, requestCode); assertArrayEquals(arrayOf(RECORD_AUDIO), requestedPermissions) }
        // The request code passes through, and grant results become booleans: 0 is true, -1 is
        // false.
        app.activity.onRequestPermissionsResult(3, arrayOf(RECORD_AUDIO, "b"), intArrayOf(0, -1))
        assertEquals(listOf("onRequestPermissionsResult(3, [$RECORD_AUDIO, b], [true, false])"), engine.take())
    }

    @Test fun `local storage keeps values for the next start`() {
        // Each new instance reads what the earlier one wrote, and the removed key is gone.
        LocalStorage(app.activity).run { setBool("a", true); setString("c", "x"); setString("d", "y"); remove("d") }
        LocalStorage(app.activity).run { assertEquals(listOf(true, "x", false), listOf(getBoolean("a", false), getString("c", ""), has("d"))) }
    }

    @Test fun `the sfizz cache directory is made in the cache`() {
        assertTrue(File(SfizzCacheDirectory.get(app.activity)).run { isDirectory && this == File(app.activity.cacheDir, "sfizz") })
    }
}
