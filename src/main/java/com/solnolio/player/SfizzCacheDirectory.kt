package com.solnolio.player

import android.content.Context
import java.io.File

class SfizzCacheDirectory {
    companion object {
        /** Returns the path to the Sfizz cache directory, creating it if needed. */
        @JvmStatic
        fun get(context: Context): String {
            val sfzDirectory = File(context.cacheDir, "sfizz")
            sfzDirectory.mkdirs()
            return sfzDirectory.absolutePath
        }
    }
}
