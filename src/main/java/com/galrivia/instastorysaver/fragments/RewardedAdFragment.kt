package com.galrivia.instastorysaver.fragments

import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import com.galrivia.instastorysaver.BaseActivity
import com.galrivia.instastorysaver.R
import com.galrivia.instastorysaver.preferences.FileSaveListener
import com.galrivia.instastorysaver.utils.FeedRepository
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.rewarded.RewardItem
import com.google.android.gms.ads.rewarded.RewardedAd
import com.google.android.gms.ads.rewarded.RewardedAdCallback
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback
import com.tonyodev.fetch2.Fetch
import java.util.Timer
import java.util.TimerTask

/**
 * Base fragment that handles a rewarded ad.
 */
open class RewardedAdFragment : Fragment() {
    var fragmentView: View? = null
        private set
    private lateinit var rewardedAd: RewardedAd
    private var rewardEarned: Boolean = false
    private var retryCount: Int = 0

    private fun createRewardedAd(): RewardedAd {
        val rewardedAd = RewardedAd(
            context,
            getString(R.string.admob_reward_addunit_id)
        )
        val adLoadCallback = RewardAdCallback()
        rewardedAd.loadAd(AdRequest.Builder().build(), adLoadCallback)
        return rewardedAd
    }

    private fun loadRewardedAd() {
        rewardedAd = createRewardedAd()
    }

    open fun isAdsDisabled(): Boolean {
        return false
    }

    open fun exitSelectionMode() {}

    open fun enterSelectionMode() {}

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        loadRewardedAd()
    }

    /**
     * Retrieves the appDelegate from the parent activity (BaseActivity).
     */
    val appDelegate: FileSaveListener? get() {
        // requireActivity throws when the fragment is not attached, hence the isAdded check.
        return if (isAdded) {
            (requireActivity() as BaseActivity).settings
        } else {
            null
        }
    }

    /**
     * Retrieves the downloader from the download queue of the parent activity (BaseActivity).
     */
    fun getDownloader(): Fetch? {
        if (activity is BaseActivity) {
            val downloadQueue = (activity as BaseActivity).downloadQueue
            if (downloadQueue != null) {
                return downloadQueue.getFetch()
            }
        }
        return null
    }

    /**
     * Retrieves the utils from the parent activity (BaseActivity).
     */
    val utils: FeedRepository? get() {
        return if (isAdded) {
            (requireActivity() as BaseActivity).sessionManager
        } else {
            null
        }
    }

    val feedRepository: FeedRepository?
        get() = utils

    /**
     * The view kept from the first onCreateView, or null before it.
     */
    fun getRootView() = fragmentView

    /**
     * Re-loads cookies for the current viewer and then retrieves
     * the utils from the parent activity (BaseActivity).
     */
    fun getRefreshedUtils(): FeedRepository? {
        return if (isAdded) {
            (requireActivity() as BaseActivity).loadCookies()
            (requireActivity() as BaseActivity).sessionManager
        } else {
            null
        }
    }

    /**
     * Clears the fragment's cached views, if any.
     */
    open fun clearViewCache() {
        viewCache?.clear()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        fragmentView = view
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // make sure view cache is cleared on fragment exit.
        clearViewCache()
    }

    /**
     * Shows a progress dialog above everything else.
     */
    fun showProgressDialog(): AlertDialog {
        val dialogBuilder = AlertDialog.Builder(requireContext())
        // There is no parent here, because the dialog provides the container for the view.
        val dialogView: View = layoutInflater.inflate(R.layout.fragment_progress_dialog, null)
        dialogBuilder.setView(dialogView)
        val alertDialog = dialogBuilder.create()
        alertDialog.show()
        return alertDialog
    }

    /**
     * Shows the rewarded ad if it is loaded and runs onUserEarned once the ad is closed
     * after the reward was earned. While the ad is not loaded yet, retries every second.
     */
    fun showRewardedAd(onUserEarned: () -> Unit) {
        // Premium users get no ad: the action runs at once.
        if (appDelegate?.get("IS_USER_PREMIUM", false) == true) {
            onUserEarned()
            return
        }
        // rewardedAd is set in onCreate, so this must not be called before onCreate has run.
        // Whether the ad is ready is checked here on each call rather than in the load callback.
        if (rewardedAd.isLoaded) {
            val adCallback = object : RewardedAdCallback() {
                override fun onRewardedAdOpened() {}

                override fun onRewardedAdClosed() {
                    // Load a new ad as soon as this one closes so the next call has one ready.
                    loadRewardedAd()
                    // onUserEarnedReward only sets the flag. The action waits until the ad is
                    // closed and runs once, because the flag is cleared first.
                    if (rewardEarned) {
                        rewardEarned = false
                        onUserEarned()
                    }
                }

                override fun onUserEarnedReward(reward: RewardItem) {
                    rewardEarned = true
                }

                /**
                 * The ad could not be shown, tell the user that there will be no reward.
                 */
                override fun onRewardedAdFailedToShow(errorCode: Int) {
                    // onUserEarned is not called on this path.
                    if (activity is BaseActivity) {
                        (activity as BaseActivity).showAlert(getString(R.string.reward_ad_closed))
                    }
                }
            }
            rewardedAd.show(activity, adCallback)
        } else if (retryCount > 2) {
            // gave up waiting for the ad, run the action without it.
            rewardEarned = false
            // Reached on the fourth call. The retries raise retryCount to 1, 2 and 3 one second
            // apart, so about three seconds pass before the action runs without an ad. The next
            // request waits for the ad again.
            retryCount = 0
            onUserEarned()
        } else {
            // ad is not loaded yet, try again in a second
            val timer = Timer("SettingUp", false)
            // The task runs on the Timer's own thread, so RetryTimerTask hands the work to the UI
            // thread.
            timer.schedule(RetryTimerTask(onUserEarned, timer), 1000)
        }
    }

    /**
     * Load callback for the rewarded ad; load results are ignored.
     */
    class RewardAdCallback : RewardedAdLoadCallback() {
        /**
         * Load results are not needed because showRewardedAd polls isLoaded.
         */
        override fun onRewardedAdLoaded() {}

        override fun onRewardedAdFailedToLoad(errorCode: Int) {}
    }

    /**
     * Retries to show an ad if it wasn't ready to be shown after
     * a particular timeout.
     */
    inner class RetryTimerTask(private val onUserEarned: () -> Unit, private val timer: Timer) :
        TimerTask() {
        override fun run() {
            // If the fragment is detached, activity is null, the retry is dropped and onUserEarned
            // never runs. Either way the timer's thread ends here.
            activity?.runOnUiThread(RetryRunnable())
            timer.cancel()
        }

        inner class RetryRunnable : Runnable {
            override fun run() {
                // Increment before calling back so the retryCount check sees this attempt.
                retryCount += 1
                showRewardedAd(onUserEarned)
            }
        }
    }

    private var viewCache: HashMap<Any, Any>? = null
}
