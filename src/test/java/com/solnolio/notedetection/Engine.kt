package com.solnolio.notedetection

import java.io.PrintStream
import org.robolectric.shadows.ShadowLooper

/** The calls that reach the engine stand-in, as the lines it prints. */
class Engine : AutoCloseable {
    private val out = System.out
    private val lines = mutableListOf<String>()

    init {
        System.setOut(object : PrintStream(out, true) {
            override fun println(x: String?) = super.println(x).also { if (x?.startsWith(PREFIX) == true) lines.add(x.removePrefix(PREFIX)) }
        })
    }

    /** The calls since the last take, once the main looper has run. */
    fun take() = ShadowLooper.idleMainLooper().let { lines.toList().also { lines.clear() } }

    override fun close() = System.setOut(out)
}

private const val PREFIX = "[AndroidPlayer] "
