@file:JvmName("LocalStorageKt")

package com.solnolio.player

internal const val FILE_NAME = "com.solnolio.player.LocalStorage"
