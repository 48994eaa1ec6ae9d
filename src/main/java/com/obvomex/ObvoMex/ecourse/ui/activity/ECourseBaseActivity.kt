/*
 * Gives e-course screens a shared frame by placing each subclass layout inside a common
 * coordinator layout with a toolbar, title view and progress bar. setContentView must run first,
 * because it binds the lateinit view fields that the toolbar, title and progress methods use. The
 * status bar and the toolbar both take the header color from AppUtils, and each screen records in
 * PrefManager that it came from the e-course area.
 */
package com.obvomex.ObvoMex.ecourse.ui.activity

import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.widget.FrameLayout
import android.widget.ProgressBar

import androidx.coordinatorlayout.widget.CoordinatorLayout

import com.obvomex.ObvoMex.AppSession
import com.obvomex.ObvoMex.R
import com.obvomex.ObvoMex.ecourse.util.PrefManager
import com.obvomex.ObvoMex.ui.activity.BaseActivity
import com.obvomex.ObvoMex.ui.widget.RobotoMediumTextView
import com.obvomex.ObvoMex.utils.AppUtils

abstract class ECourseBaseActivity : BaseActivity() {

    /**
     * Bound in setContentView; using this or the other two view fields before then throws
     * UninitializedPropertyAccessException.
     */
    lateinit var toolbar1: androidx.appcompat.widget.Toolbar
    lateinit var mTextViewScreenTitle: RobotoMediumTextView
    lateinit var pbProgress: ProgressBar

    protected override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    /**
     * Wraps the requested layout rather than setting it directly, so the shared chrome surrounds
     * every subclass screen.
     */
    override fun setContentView(layoutId: Int) {
        val coordinatorLayout =
            layoutInflater.inflate(R.layout.activity_ecourse_base, null) as CoordinatorLayout
        val frameLayout = coordinatorLayout.findViewById<FrameLayout>(R.id.layout_container)
        mTextViewScreenTitle = coordinatorLayout.findViewById(R.id.tvTitle) as RobotoMediumTextView
        pbProgress = coordinatorLayout.findViewById(R.id.pbProgress) as ProgressBar
        toolbar1 = coordinatorLayout.findViewById(R.id.toolbar) as androidx.appcompat.widget.Toolbar
        // The client's background color is written only when it is non-empty; otherwise nothing is
        // stored here.
        if (!AppSession.getInstance().obvoMexClient.appBackgroundColor.isNullOrEmpty()) PrefManager.setBackgroundColor(
            AppSession.getInstance().obvoMexClient.appBackgroundColor
        )

        // Color.parseColor throws IllegalArgumentException if the header color string is not a
        // valid color.
        getWindow().setStatusBarColor(Color.parseColor(AppUtils.getHeaderBarColor(this)))

        PrefManager.setFromECourse(this, true)

        AppUtils.changeIndeterminateProgressColor(this, pbProgress)
        AppUtils.setTextColorOnToggle(this, mTextViewScreenTitle)
        // The subclass layout is attached into layout_container before the wrapper becomes the
        // content view.
        layoutInflater.inflate(layoutId, frameLayout, true)

        super.setContentView(coordinatorLayout)

    }


    fun setToolbar(isHide: Boolean) {
        if (isHide) {
            toolbar1.setVisibility(
                View.GONE
            )

        } else
            toolbar1.setVisibility(
                View.VISIBLE
            )

        // The safe calls skip these when no support action bar is set.
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        supportActionBar?.setDisplayShowHomeEnabled(true)
        toolbar1.setBackgroundColor(Color.parseColor(AppUtils.getHeaderBarColor(this)))

        // Resize the title once the toolbar has been laid out
        toolbar1.postDelayed({
            if (toolbar1.getWidth() - mTextViewScreenTitle.getWidth() > 0) {
                // The width becomes the toolbar width minus twice the gap; e.g. a toolbar of 1000
                // and a title of 900 give a gap of 100 and a width of 800.
                val expectedW = toolbar1.getWidth() - (toolbar1.getWidth() - mTextViewScreenTitle.getWidth()) * 2
                mTextViewScreenTitle.setMinimumWidth(expectedW)
                mTextViewScreenTitle.getLayoutParams().width = expectedW
            }
        }, 0)


        // callback for nav-button actions
        toolbar1.setNavigationOnClickListener {
            // Calls the override below, which also calls finish.
            onBackPressed()
        }

    }
    fun setToolbarVisibility(isHide: Boolean) {
        // Passing true shows the toolbar and false sets it GONE, the opposite of setToolbar's
        // flag.
        if(isHide) toolbar1.setVisibility(View.VISIBLE)
        else toolbar1.setVisibility(View.GONE)
    }

    public fun setScreenTitle(title: String?) {
        mTextViewScreenTitle.text = title
    }
    public fun showProgressDialog() {
        pbProgress.visibility = View.VISIBLE
    }

    /**
     * Hides the progress bar that showProgressDialog made visible.
     */
    public fun dismissProgressDialog1() {
        pbProgress.visibility = View.GONE
    }

    override fun onBackPressed() {
        super.onBackPressed()
        finish()
    }
}
