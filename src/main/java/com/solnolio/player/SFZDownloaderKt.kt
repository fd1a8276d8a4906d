@file:JvmName("SFZDownloaderKt")

package com.solnolio.player

internal const val TAG = "SFZDownloader"
