package com.galrivia.instastorysaver

import android.os.Bundle
import com.galrivia.instastorysaver.fragments.HighlightFragment

/**
 * Shows one highlight (HighlightFragment); the intent's extras "highlight" and "user" become the
 * fragment's arguments.
 */
class HighlightActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_fragment_container)
        if (savedInstanceState == null) {
            val fragment = HighlightFragment()
            fragment.arguments = intent.extras
            supportFragmentManager.beginTransaction()
                .add(R.id.fragment_container, fragment)
                .commit()
        }
    }
}
