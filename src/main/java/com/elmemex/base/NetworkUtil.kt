/*
 * Sends a URL-encoded form POST on a new thread and passes either the reply text or the exception
 * to the callbacks.
 */
package com.elmemex.base

import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import kotlin.concurrent.thread

object NetworkUtil {

    /**
     * Posts the params as a form on a background thread; the answer's body, or the failure, comes
     * back on that thread.
     */
    fun sendPostSecret(url: String, params: Map<String, *>, onSuccess: (String) -> Unit, onError: (Throwable) -> Unit) {
        thread {
            val body = try {
                val connection = URL(url).openConnection() as HttpURLConnection
                connection.requestMethod = "POST"
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
                connection.outputStream.use { out ->
                    out.write(params.entries.joinToString("&") {
                        // A null value is sent as an empty string, so {a=1, b=null} becomes
                        // a=1&b=.
                        URLEncoder.encode(it.key, "UTF-8") + "=" + URLEncoder.encode(it.value?.toString() ?: "", "UTF-8")
                    }.toByteArray())
                }
                // Any status other than 200, even another 2xx, ends in onError.
                if (connection.responseCode != HttpURLConnection.HTTP_OK) {
                    throw IllegalStateException("HTTP ${connection.responseCode}")
                }
                connection.inputStream.bufferedReader().use { it.readText() }
            } catch (e: Exception) {
                onError(e)
                // onSuccess runs outside the try, so an exception it throws is not passed to
                // onError.
                return@thread
            }
            onSuccess(body)
        }
    }
}
