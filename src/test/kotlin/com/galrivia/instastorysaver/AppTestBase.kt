package com.galrivia.instastorysaver

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.EditText
import androidx.recyclerview.widget.RecyclerView
import com.galrivia.instastorysaver.preferences.SharedPreferenceStore
import com.galrivia.instastorysaver.service.ServiceStandIn
import com.galrivia.instastorysaver.utils.StoryDownloader
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.SimpleExoPlayer
import com.squareup.picasso.PicassoProvider
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.HttpURLConnection
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URL
import java.util.Collections
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import org.junit.After
import org.junit.Assert.fail
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/**
 * Base of the app's tests: a fresh app per test, talking to the service stand-in on the sample
 * data (accounts alice/alice-pass, bob/bob-pass, dave/dave-pass).
 */
@RunWith(RobolectricTestRunner::class)
abstract class AppTestBase {
    lateinit var service: ServiceStandIn
    val app get() = RuntimeEnvironment.getApplication()
    val settings get() = SharedPreferenceStore(app)
    /** What ended a background thread: on a device, a crash of the app. */
    val crashes: MutableList<Throwable> = Collections.synchronizedList(ArrayList())
    /** The controller of each activity [launch] started, to take it through its lifecycle. */
    val controllers = HashMap<Activity, ActivityController<*>>()

    @Before
    fun startService() {
        Thread.setDefaultUncaughtExceptionHandler { _, e -> crashes.add(e) }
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
    fun stopService() {
        proxies.forEach { it.stop() }
        service.stop()
    }

    private val proxies = ArrayList<HoldingProxy>()

    /** Puts a [HoldingProxy] between the app and the service for the rest of the test. */
    fun holdBack(held: (String) -> Boolean) = HoldingProxy(service.baseUrl, held).also {
        proxies.add(it)
        settings.put("ServiceBaseUrl", it.baseUrl)
    }

    /** Binds the row at [pos] again, as the list does when it reuses a row. */
    @Suppress("UNCHECKED_CAST")
    fun RecyclerView.bindAgain(pos: Int) =
        (adapter as RecyclerView.Adapter<RecyclerView.ViewHolder>).bindViewHolder(findViewHolderForAdapterPosition(pos)!!, pos)

    /** Whether a video player has been released. */
    fun released(player: Player?) =
        SimpleExoPlayer::class.java.getDeclaredField("playerReleased").apply { isAccessible = true }.getBoolean(player)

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

    /** Lets the app run on for [ms] milliseconds: for what must not happen within that time. */
    fun runFor(ms: Long) {
        val end = System.currentTimeMillis() + ms
        waitUntil("$ms ms") { System.currentTimeMillis() > end }
    }

    fun <T : Activity> launch(type: Class<T>, intent: Intent? = null): T =
        Robolectric.buildActivity(type, intent ?: Intent(app, type)).setup().also { controllers[it.get()] = it }.get()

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

/**
 * Stands between the app and the service stand-in (its [baseUrl] goes into the setting): every
 * request goes on to [target], but one whose path and query [held] matches waits for [release].
 */
class HoldingProxy(private val target: String, private val held: (String) -> Boolean) {
    private val gate = CountDownLatch(1)
    /** Requests held back so far, and those answered after being held. */
    val waiting = AtomicInteger()
    val answered = AtomicInteger()
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
        executor = Executors.newCachedThreadPool()
        createContext("/") { forward(it) }
        start()
    }
    val baseUrl get() = "http://127.0.0.1:${server.address.port}/"

    fun release() = gate.countDown()

    fun stop() {
        release()
        server.stop(0)
    }

    private fun forward(exchange: HttpExchange) {
        try {
            val path = exchange.requestURI.toString()
            val hold = held(path)
            if (hold) {
                waiting.incrementAndGet()
                gate.await(30, TimeUnit.SECONDS)
            }
            val c = URL(target + path.removePrefix("/")).openConnection() as HttpURLConnection
            c.requestMethod = exchange.requestMethod
            exchange.requestHeaders.forEach { (k, v) -> v.forEach { c.addRequestProperty(k, it) } }
            if (exchange.requestMethod == "POST") {
                c.doOutput = true
                c.outputStream.use { exchange.requestBody.copyTo(it) }
            }
            val body = (if (c.responseCode < 400) c.inputStream else c.errorStream)?.readBytes() ?: ByteArray(0)
            c.headerFields.filterKeys { it != null && !it.equals("Content-Length", true) && !it.equals("Transfer-Encoding", true) }
                .forEach { (k, v) -> exchange.responseHeaders[k] = v }
            exchange.sendResponseHeaders(c.responseCode, if (body.isEmpty()) -1 else body.size.toLong())
            exchange.responseBody.write(body)
            if (hold) answered.incrementAndGet()
        } finally {
            exchange.close()
        }
    }
}
