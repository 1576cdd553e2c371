package com.galrivia.instastorysaver

import android.os.Bundle
import com.galrivia.instastorysaver.fragments.DownloadedFilesFragment

/** Shows the downloaded files (DownloadedFilesFragment) on their own screen. */
class DownloadedFilesActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_fragment_container)
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction()
                .add(R.id.fragment_container, DownloadedFilesFragment())
                .commit()
        }
    }
}
