// Stand-in for the StoriesProgressView library's StoriesProgressView: a row of progress bars filled one after another.
package jp.shts.android.storiesprogressview

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ValueAnimator
import android.content.Context
import android.util.AttributeSet
import android.view.animation.LinearInterpolator
import android.widget.LinearLayout
import android.widget.ProgressBar

/**
 * One horizontal progress bar per story, side by side. [startStories] fills them in turn, each
 * over [storyDuration] milliseconds.
 */
class StoriesProgressView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    LinearLayout(context, attrs) {

    private val bars = ArrayList<ProgressBar>()
    private var animator: ValueAnimator? = null
    private var storyDuration = 2000L

    init {
        orientation = HORIZONTAL
    }

    fun setStoriesCount(storiesCount: Int) {
        animator?.cancel()
        animator = null
        removeAllViews()
        bars.clear()
        val gap = (2 * resources.displayMetrics.density).toInt()
        repeat(storiesCount) { i ->
            val bar = ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal).apply {
                max = MAX
                progress = 0
            }
            val params = LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f)
            if (i > 0) params.leftMargin = gap
            addView(bar, params)
            bars.add(bar)
        }
    }

    fun setStoryDuration(duration: Long) {
        storyDuration = duration
    }

    /** Fills the bars one after another, starting with the first. */
    fun startStories() {
        animator?.cancel()
        bars.forEach { it.progress = 0 }
        play(0)
    }

    private fun play(index: Int) {
        val bar = bars.getOrNull(index) ?: return
        animator = ValueAnimator.ofInt(0, MAX).apply {
            duration = storyDuration
            interpolator = LinearInterpolator()
            addUpdateListener { bar.progress = it.animatedValue as Int }
            addListener(object : AnimatorListenerAdapter() {
                private var cancelled = false
                override fun onAnimationCancel(animation: Animator) { cancelled = true }
                override fun onAnimationEnd(animation: Animator) {
                    // Moving to the next bar, and stopping after the last one, happens silently in
                    // this stub, unlike the library, which reports each step and the end to a
                    // StoriesListener.
                    if (!cancelled) play(index + 1)
                }
            })
            start()
        }
    }

    override fun onDetachedFromWindow() {
        animator?.cancel()
        super.onDetachedFromWindow()
    }

    private companion object {
        const val MAX = 1000
    }
}
