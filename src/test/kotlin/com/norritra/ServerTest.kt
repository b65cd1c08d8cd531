package com.norritra

import android.os.Looper
import androidx.core.content.FileProvider
import com.elmemex.stub.AppServer
import com.norritra.sign.AccountManager
import org.junit.After
import org.junit.Before
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/**
 * Runs the account and pay server stand-in for each test; no one is signed in at the start.
 */
abstract class ServerTest {
    lateinit var server: AppServer

    @Before
    fun startServer() {
        server = AppServer.start()
        AccountManager.logout()
        // FileProvider keeps the first test's storage root; each test has its own
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
    }

    @After
    fun stopServer() = server.stop()

    /** Runs the main looper until the condition holds (network answers come on other threads). */
    fun waitFor(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
    }

    fun waitForToast(text: String) = waitFor { ShadowToast.getTextOfLatestToast() == text }
}
