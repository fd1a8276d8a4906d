// Stand-in for Firebase Cloud Messaging (push service, not available here): the registration token. It mints one
// random token for this install, keeps it in the application's SharedPreferences and answers it through a real Task.
package com.google.firebase.messaging

import android.app.Application
import android.content.Context
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.util.UUID

class FirebaseMessaging private constructor() {

    val token: Task<String>
        get() {
            val application = currentApplication()
                ?: return Tasks.forException(IllegalStateException("No application to keep the token in."))
            return Tasks.forResult(tokenOf(application))
        }

    companion object {
        private const val PREFERENCES = "com.google.firebase.messaging"
        private const val TOKEN_KEY = "token"

        private val instance = FirebaseMessaging()

        @JvmStatic
        fun getInstance(): FirebaseMessaging = instance

        @Synchronized
        private fun tokenOf(application: Application): String {
            val preferences = application.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
            preferences.getString(TOKEN_KEY, null)?.let { return it }
            val token = UUID.randomUUID().toString()
            preferences.edit().putString(TOKEN_KEY, token).commit()
            return token
        }

        private fun currentApplication(): Application? = try {
            Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null) as Application?
        } catch (e: ReflectiveOperationException) {
            null
        }
    }
}
