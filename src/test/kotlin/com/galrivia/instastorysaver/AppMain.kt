package com.galrivia.instastorysaver

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import com.galrivia.instastorysaver.preferences.SharedPreferenceStore
import com.galrivia.instastorysaver.service.ServiceStandIn
import com.squareup.picasso.PicassoProvider
import java.io.File
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/**
 * Not a unit test (surefire's default includes skip the name): the app started under Robolectric,
 * its host, against the service stand-in on the sample data. It launches SplashActivity, follows
 * it to the screen it opens, prints the texts on that screen and writes its picture to
 * target/screen.png. With -Dstart.user and -Dstart.password it also signs in and shows the feed.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class LaunchApp {
    @Test
    fun run() {
        // Robolectric does not create the manifest's providers; Picasso needs its own
        Robolectric.setupContentProvider(PicassoProvider::class.java, "com.galrivia.instastorysaver.com.squareup.picasso")
        val service = ServiceStandIn.sample()
        service.start()
        SharedPreferenceStore(RuntimeEnvironment.getApplication()).put("ServiceBaseUrl", service.baseUrl)
        var activity: Activity = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        activity = follow(activity)
        val user = System.getProperty("start.user")
        if (!user.isNullOrEmpty() && activity is LoginActivity) {
            activity.findViewById<EditText>(R.id.login_username).setText(user)
            activity.findViewById<EditText>(R.id.login_password).setText(System.getProperty("start.password", ""))
            activity.findViewById<View>(R.id.btn_login).performClick()
            activity = follow(activity)
        }
        settle()
        println("Screen: " + activity.javaClass.simpleName)
        printTexts(activity.window.decorView)
        val root = activity.window.decorView
        val bitmap = Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        File("target").mkdirs()
        File("target/screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Picture: target/screen.png (" + root.width + "x" + root.height + ")")
        service.stop()
    }

    /** Lets background work and the main looper run for a while (the app loads over HTTP). */
    private fun settle() {
        repeat(30) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(100)
        }
    }

    /** The activity that the given one started, once it has started one. */
    private fun follow(from: Activity): Activity {
        repeat(50) {
            settle()
            val next = shadowOf(from).nextStartedActivity
            if (next != null) {
                @Suppress("UNCHECKED_CAST")
                val type = Class.forName(next.component!!.className) as Class<Activity>
                return Robolectric.buildActivity(type, next).setup().get()
            }
        }
        return from
    }

    private fun printTexts(view: View) {
        if (view.visibility != View.VISIBLE) return
        if (view is TextView) {
            val text = if (view.text.isNullOrEmpty()) view.hint else view.text
            if (!text.isNullOrEmpty()) println("  " + text)
        }
        if (view is ViewGroup) for (i in 0 until view.childCount) printTexts(view.getChildAt(i))
    }
}

object AppMain {
    @JvmStatic
    fun main(args: Array<String>) {
        val result = JUnitCore().run(LaunchApp::class.java)
        result.failures.forEach { println(it.trace) }
        println("AppMain: " + (if (result.wasSuccessful()) "started OK" else "FAILED"))
        // Robolectric leaves non-daemon threads behind; exec:java would wait for them forever
        System.exit(if (result.wasSuccessful()) 0 else 1)
    }
}
