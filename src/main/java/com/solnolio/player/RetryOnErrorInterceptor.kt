/*
 * Retries a request only while proceeding throws; a returned response, even an unsuccessful HTTP
 * status, ends the loop. After maxRetries failures, one last unguarded attempt lets its exception
 * reach the caller, so the default of 2 allows three attempts.
 */
package com.solnolio.player

import android.util.Log
import okhttp3.Interceptor
import okhttp3.Response

class RetryOnErrorInterceptor(private val maxRetries: Int = 2) : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        var response: Response? = null
        var retries = 0
        do {
            try {
                response = chain.proceed(request)
            } catch (exception: Exception) {
                Log.e(TAG, "Error downloading (retries $retries / $maxRetries): ${exception.message}")
                retries++
            }
        } while (response == null && retries < maxRetries)

        return response ?: chain.proceed(request)
    }
}
