/*
 * Checks where SplashActivity leads: to LoginActivity on a fresh install, and to MainActivity once
 * signIn has stored a session.
 */
package com.galrivia.instastorysaver

import org.junit.Assert.assertEquals
import org.junit.Test

class StartTest : AppTestBase() {
    @Test
    fun freshInstallOpensSignInAndStoredSessionOpensMainScreen() {
        assertEquals(LoginActivity::class.java, follow(launch(SplashActivity::class.java)).javaClass)
        signIn()
        assertEquals(MainActivity::class.java, follow(launch(SplashActivity::class.java)).javaClass)
    }
}
