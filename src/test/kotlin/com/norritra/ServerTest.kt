package com.norritra

import com.elmemex.cleaning.clearFileProviderCache
import com.elmemex.cleaning.waitFor
import com.elmemex.stub.AppServer
import com.norritra.sign.AccountManager
import org.junit.After
import org.junit.Before
import org.robolectric.shadows.ShadowToast

/**
 * Runs the account and pay server stand-in for each test; no one is signed in at the start.
 */
abstract class ServerTest {
    lateinit var server: AppServer

    @Before
    fun startServer() {
        server = AppServer.start()
        // The signed-in user is static state, so a user left by an earlier test is cleared here.
        AccountManager.logout()
        clearFileProviderCache()
    }

    @After
    fun stopServer() = server.stop()

    fun waitForToast(text: String) = waitFor { ShadowToast.getTextOfLatestToast() == text }
}
