/*
 * Wraps one private SharedPreferences file with typed getters that return the caller's default
 * when a key is absent, and setters that each write a single key and commit it before returning.
 */
package com.solnolio.player

import android.content.Context
import android.content.SharedPreferences

internal const val FILE_NAME = "com.solnolio.player.LocalStorage"

class LocalStorage(private val context: Context) {
    private val preferences: SharedPreferences = context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE)

    fun getBoolean(key: String, defValue: Boolean): Boolean = preferences.getBoolean(key, defValue)


    fun getInt(key: String, defValue: Int): Int = preferences.getInt(key, defValue)
    /**
     * A stored null string is also replaced by defValue, so callers never receive null.
     */
    fun getString(key: String, defValue: String): String = preferences.getString(key, defValue) ?: defValue

    fun has(key: String) = preferences.contains(key)
    /**
     * commit() writes to disk on the calling thread, and its success flag is ignored.
     */
    fun remove(key: String) { preferences.edit().remove(key).commit() }
    fun setBool(key: String, value: Boolean) { preferences.edit().putBoolean(key, value).commit() }
    fun setInt(key: String, value: Int) { preferences.edit().putInt(key, value).commit() }
    fun setString(key: String, value: String) { preferences.edit().putString(key, value).commit() }
}
