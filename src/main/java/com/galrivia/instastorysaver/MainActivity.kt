package com.galrivia.instastorysaver

import android.os.Bundle
import android.widget.AdapterView
import androidx.core.os.bundleOf
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.navigation.NavController
import androidx.navigation.fragment.NavHostFragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.galrivia.instastorysaver.adapter.DrawerMenuAdapter
import com.galrivia.instastorysaver.model.User
import com.galrivia.instastorysaver.preferences.SharedPreferenceStore
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The main screen: the navigation host (the current account's feed first, then search, profiles
 * and downloads) and the drawer menu, the way to search and downloads. On the feed, back (and the
 * feed's menu button, which calls it) opens the drawer; back with the drawer open leaves the app.
 * The drawer opens and closes without animation, so its state is settled at once.
 */
class MainActivity : BaseActivity() {

    private val navController: NavController
        get() = (supportFragmentManager.findFragmentById(R.id.nav_host_fragment) as NavHostFragment).navController

    private val drawerLayout: DrawerLayout
        get() = findViewById(R.id.drawer_layout)

    /** The session ("InstaCookies") this instance was built for. */
    private var session: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        // The activity is recreated after an account change (logout, account removal): the screens
        // of the previous session are then not restored, and the feed starts with the new account.
        session = SharedPreferenceStore(this).get("InstaCookies", "")
        val restoredState = savedInstanceState?.takeIf { it.getString(KEY_SESSION) == session }
        super.onCreate(restoredState)
        setContentView(R.layout.activity_main)
        setUpDrawer()

        // The graph is set once the current account is read: it is the feed's "user" argument.
        GlobalScope.launch {
            val user = readCurrentUser()
            withContext(Dispatchers.Main) {
                if (isFinishing || isDestroyed) return@withContext
                if (restoredState == null || !hasGraph()) {
                    navController.setGraph(R.navigation.nav_graph, bundleOf("user" to user))
                }
            }
        }
    }

    private fun setUpDrawer() {
        val menu = findViewById<RecyclerView>(R.id.drawer_menu)
        val adapter = DrawerMenuAdapter(listOf(getString(R.string.menu_search), getString(R.string.menu_downloads)))
        adapter.setOnItemClickListener(AdapterView.OnItemClickListener { _, _, position, _ ->
            drawerLayout.closeDrawer(GravityCompat.START, false)
            val destination = when (position) {
                0 -> R.id.searchFragment
                1 -> R.id.downloadStoryDialogFragment
                else -> return@OnItemClickListener
            }
            if (hasGraph() && navController.currentDestination?.id != destination) {
                navController.navigate(destination)
            }
        })
        menu.layoutManager = LinearLayoutManager(this)
        menu.adapter = adapter
    }

    /** The stored account whose row id is "CurrentUserId", else the selected one, as a User. */
    private fun readCurrentUser(): User? {
        val users = database?.userDao?.getAll().orEmpty()
        val currentId = settings?.get("CurrentUserId", 0)
        val account = users.firstOrNull { it.id == currentId } ?: users.firstOrNull { it.isSelected }
            ?: return null
        return User().apply {
            id = account.pk
            username = account.username
            fullName = account.fullName
            profilePicUrl = account.profilePicUrl
        }
    }

    private fun hasGraph(): Boolean = try {
        navController.graph
        true
    } catch (e: IllegalStateException) {
        false
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putString(KEY_SESSION, session)
    }

    override fun onBackPressed() {
        val onFeed = hasGraph() && navController.currentDestination?.id == R.id.userFeedFragment
        when {
            drawerLayout.isDrawerOpen(GravityCompat.START) && !onFeed -> drawerLayout.closeDrawer(GravityCompat.START, false)
            onFeed && !drawerLayout.isDrawerOpen(GravityCompat.START) -> drawerLayout.openDrawer(GravityCompat.START, false)
            else -> super.onBackPressed()
        }
    }

    companion object {
        private const val KEY_SESSION = "session"
    }
}
