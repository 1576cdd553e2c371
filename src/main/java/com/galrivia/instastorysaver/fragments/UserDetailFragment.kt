/*
 * Shows one account's profile header and a three-tab pager of its timeline, story and IGTV pages,
 * reading the User from the "user" fragment argument. Each page is a RewardedAdFragment, stored in
 * pageFragments under its pager position when the adapter creates it and removed when it is
 * destroyed, while currentPage follows the selected tab. The download button passes through a
 * storage permission check, after which the current page enters selection mode and the menu icon
 * becomes a close icon. Tapping that icon exits selection mode; otherwise it goes back. Whether a
 * page is in selection mode is read from its isAdsDisabled().
 */
package com.galrivia.instastorysaver.fragments

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.util.SparseArray
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentStatePagerAdapter
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.galrivia.instastorysaver.DownloadedFilesActivity
import com.galrivia.instastorysaver.R
import com.galrivia.instastorysaver.ViewIds
import com.galrivia.instastorysaver.model.User
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.google.android.material.tabs.TabLayout
import com.squareup.picasso.Picasso
import de.hdodenhof.circleimageview.CircleImageView

class UserDetailFragment : RewardedAdFragment() {
    // permission code to write to disk
    private val REQUEST_EXTERNAL_STORAGE = 100

    /**
     * Pager position of the selected page, kept in step by onPageSelected and used as the key into
     * pageFragments.
     */
    private var currentPage = 0
    /**
     * Keys are pager positions 0 to 2, filled in getItem and dropped in destroyItem.
     */
    val pageFragments: SparseArray<RewardedAdFragment> =
        SparseArray<RewardedAdFragment>()

    private var user: User? = null
    /**
     * Puts the current page into selection mode and shows the close icon, which the menu click
     * handler later uses to leave that mode.
     */
    private fun hideBackIcon() {
        pageFragments[currentPage].enterSelectionMode()
        view?.findViewById<ImageView>(ViewIds.nav_menu)
            ?.setImageResource(R.drawable.ic_close_black_24dp)
    }

    fun showBackIcon() {
        view?.findViewById<ImageView>(ViewIds.nav_menu)
            ?.setImageResource(R.drawable.ic_arrow_back_black_24dp)
    }

    private fun resetToBackIcon() {
        // out of selection mode
        showBackIcon()
        pageFragments[currentPage].exitSelectionMode()
    }

    private fun handleStoragePermission() {
        // On versions after P no runtime request is made. On M through P the permission is checked
        // and, if needed, requested at runtime. Below M it is granted at install, so selection
        // mode starts directly.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P) {
            //start entering selection mode, no permission is asked for on this version
            hideBackIcon()
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val permission = ContextCompat.checkSelfPermission(
                requireContext(),
                Manifest.permission.WRITE_EXTERNAL_STORAGE
            )
            if (permission != PackageManager.PERMISSION_GRANTED) {
                // We don't have permission so prompt the user
                requestPermissions(
                    arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE),
                    REQUEST_EXTERNAL_STORAGE
                )
            } else {
                //start entering selection mode
                hideBackIcon()
            }
        } else {
            //start entering selection mode
            hideBackIcon()
        }
    }

    /**
     * Selection mode is not stored in this fragment; it is read from the current page, so it stays
     * correct after switching tabs.
     */
    private val isSelectionActive: Boolean
        get() = pageFragments[currentPage].isAdsDisabled()

    fun getUser(): User? {
        return user
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Reuses an existing root view from getRootView(), so the header, pager and ad are set up
        // only for a fresh inflation.
        val _view = getRootView()
        if (_view != null) return _view

        val v = inflater.inflate(R.layout.fragment_user_detail, container, false)

        v.findViewById<ImageView>(ViewIds.nav_downloads).setOnClickListener {
            startActivity(
                Intent(
                    context,
                    DownloadedFilesActivity::class.java
                )
            )
        }
        val arguments = arguments
        user = arguments?.getSerializable("user") as User?

        Picasso.get().load(user?.profilePicUrl).into(v.findViewById<CircleImageView?>(ViewIds.profile_photo))
        val txtFullName = v.findViewById<TextView>(ViewIds.tv_main_tool_fullname)
        // A null or empty full name hides the field, so only the username line shows.
        if(user?.fullName.isNullOrEmpty()){
            txtFullName.visibility = View.GONE
        }else {
            txtFullName.visibility = View.VISIBLE
            txtFullName.text = user?.fullName
        }
        v.findViewById<TextView>(ViewIds.tv_main_tool_username).text = user?.username
        v.findViewById<RecyclerView?>(ViewIds.userStoryItemsRecyclerView)?.layoutManager = GridLayoutManager(context, 3)
        v.findViewById<TabLayout>(ViewIds.tablayout).setupWithViewPager(v.findViewById(ViewIds.viewpager))

        val viewPager = v.findViewById<ViewPager>(ViewIds.viewpager)
        // A limit of 3 covers both other pages of this three-page pager, so all pages are created
        // together and scrolling never destroys one.
        viewPager.offscreenPageLimit = 3
        viewPager.adapter = object : FragmentStatePagerAdapter(getChildFragmentManager(), -2) {
            // Position 0 gives PagerPostFragment, 1 gives PagerStoryFragment, and any other
            // position (here only 2) gives PagerIgtvFragment; getPageTitle uses the same order.
            override fun getItem(position: Int): Fragment {
                if (position == 0) {
                    val postFragment = PagerPostFragment.newInstance(user)
                    pageFragments.append(position, postFragment)
                    return postFragment
                } else if (position == 1) {
                    val storyFragment = PagerStoryFragment.newInstance(user)
                    pageFragments.append(position, storyFragment)
                    return storyFragment
                }
                val igtvFragment = PagerIgtvFragment.newInstance(user)
                pageFragments.append(position, igtvFragment)
                return igtvFragment
            }

            override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
                super.destroyItem(container, position, `object`)
                // Dropping the entry keeps a destroyed fragment from receiving enterSelectionMode or
                // exitSelectionMode.
                pageFragments.remove(position)
            }

            override fun getCount(): Int {
                return 3
            }

            override fun getPageTitle(position: Int): CharSequence? {
                if (position == 0) {
                    return getString(R.string.label_timeline)
                } else if (position == 1) {
                    return getString(R.string.label_story)
                }
                return  getString(R.string.label_igtv)
            }
        }

        v.findViewById<ViewPager>(ViewIds.viewpager).addOnPageChangeListener(object :
            ViewPager.OnPageChangeListener {
            override fun onPageScrolled(
                position: Int,
                positionOffset: Float,
                positionOffsetPixels: Int
            ) {
            }

            override fun onPageSelected(position: Int) {
                currentPage = position
                // Mirrors the new page's own selection state in the menu icon. For example, a
                // story page left in selection mode shows the close icon again when revisited.
                if (pageFragments[position].isAdsDisabled()) {
                    // selection active
                    v.findViewById<ImageView>(ViewIds.nav_menu)
                        .setImageResource(R.drawable.ic_close_black_24dp)
                } else {
                    v.findViewById<ImageView>(ViewIds.nav_menu)
                        .setImageResource(R.drawable.ic_arrow_back_black_24dp)
                }
            }

            override fun onPageScrollStateChanged(state: Int) {
            }
        })

        // With selection active, the icon acts as close and only leaves selection mode; otherwise
        // it acts as back.
        v.findViewById<ImageView>(ViewIds.nav_menu).setOnClickListener {
            if (isSelectionActive) {
                resetToBackIcon()
            } else {
                activity?.onBackPressed()
            }
        }

        v.findViewById<ImageView>(ViewIds.nav_file_download).setOnClickListener {
            handleStoragePermission()
        }

        // A new banner ad is requested only when the view is freshly inflated.
        val adRequest: AdRequest = AdRequest.Builder().build()

        v.findViewById<AdView>(ViewIds.adView)
            .loadAd(adRequest)

        return v
    }
    
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String?>,
        grantResults: IntArray
    ) {
        // An empty grantResults array, which Android returns when the request was interrupted, is
        // treated as a denial, and so is any other request code.
        if (requestCode == REQUEST_EXTERNAL_STORAGE &&
            grantResults.isNotEmpty() &&
            grantResults[0] == PackageManager.PERMISSION_GRANTED
        ) {
            //start entering selection mode
            hideBackIcon()
        } else {
            // User denied the permission.
            Toast.makeText(
                context,
                getString(R.string.permission_denied_warning), Toast.LENGTH_LONG
            ).show()
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
