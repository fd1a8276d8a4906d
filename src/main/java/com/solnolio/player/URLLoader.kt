/*
 * Holds a byte count: 50 × 1024 × 1024 = 52,428,800.
 */
package com.solnolio.player

const val cacheSize = 50L * 1024 * 1024 // 50mb
