package com.galrivia.instastorysaver

import android.content.Intent
import android.os.Bundle

/**
 * The launcher: a stored session goes on to the main screen, anything else to sign-in.
 */
class SplashActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash)
        val cookies = settings?.get("InstaCookies", "")
        val next = if (cookies.isNullOrEmpty()) LoginActivity::class.java else MainActivity::class.java
        startActivity(Intent(this, next))
        finish()
    }
}
