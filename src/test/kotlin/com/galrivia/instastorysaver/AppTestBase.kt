package com.galrivia.instastorysaver

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.EditText
import com.galrivia.instastorysaver.preferences.SharedPreferenceStore
import com.galrivia.instastorysaver.service.ServiceStandIn
import com.galrivia.instastorysaver.utils.StoryDownloader
import com.squareup.picasso.PicassoProvider
import org.junit.After
import org.junit.Assert.fail
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * Base of the app's tests: a fresh app per test, talking to the service stand-in on the sample
 * data (accounts alice/alice-pass, bob/bob-pass, dave/dave-pass).
 */
@RunWith(RobolectricTestRunner::class)
abstract class AppTestBase {
    lateinit var service: ServiceStandIn
    val app get() = RuntimeEnvironment.getApplication()
    val settings get() = SharedPreferenceStore(app)

    @Before
    fun startService() {
        // Robolectric does not create the manifest's providers; Picasso needs its own
        Robolectric.setupContentProvider(PicassoProvider::class.java, "com.galrivia.instastorysaver.com.squareup.picasso")
        // StoryDownloader keeps its fetch instance for the process: drop the previous test's one
        for (name in listOf("fetch", "listener")) {
            StoryDownloader::class.java.getDeclaredField(name).apply { isAccessible = true }.set(null, null)
        }
        StoryDownloader.pendingStories.clear()
        service = ServiceStandIn.sample()
        service.start()
        settings.put("ServiceBaseUrl", service.baseUrl)
    }

    @After
    fun stopService() = service.stop()

    /** Runs the main looper, letting background work go on, until the condition holds. */
    fun waitUntil(what: String = "condition", timeoutMs: Long = 15000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            if (System.currentTimeMillis() > end) fail("timed out waiting for $what")
            Thread.sleep(20)
        }
    }

    fun <T : Activity> launch(type: Class<T>, intent: Intent? = null): T =
        Robolectric.buildActivity(type, intent ?: Intent(app, type)).setup().get()

    /** Waits for the activity to start another one and launches that. */
    fun follow(from: Activity): Activity {
        var next: Intent? = null
        waitUntil("an activity started by ${from.javaClass.simpleName}") {
            next = shadowOf(from).nextStartedActivity
            next != null
        }
        @Suppress("UNCHECKED_CAST")
        return launch(Class.forName(next!!.component!!.className) as Class<Activity>, next)
    }

    /** Signs in through the sign-in screen, as a user does; returns the main screen it opens. */
    fun signIn(username: String = "alice", password: String = "$username-pass"): MainActivity {
        val login = launch(LoginActivity::class.java)
        login.findViewById<EditText>(R.id.login_username).setText(username)
        login.findViewById<EditText>(R.id.login_password).setText(password)
        login.findViewById<View>(R.id.btn_login).performClick()
        return follow(login) as MainActivity
    }
}
