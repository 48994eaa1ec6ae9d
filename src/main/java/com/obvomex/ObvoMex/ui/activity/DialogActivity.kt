/*
 * Shows a pop-up built in code: the title of the passed AccessControlBean, a fixed VIP message and
 * an optional Close button. Builder collects the options as Intent extras under the companion's
 * keys and then starts this activity. onCreate reads the same keys back, so both sides must keep
 * using VIP, DIM and CLOSE.
 */
package com.obvomex.ObvoMex.ui.activity

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.WindowManager
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import com.obvomex.ObvoMex.api.model.response.obvomex.AccessControlBean

/**
 * Stand-in: the VIP pop-up. VIP subscriptions are not rebuilt; answers unpaid and never grants
 * access. Shows the course title of the "access_control_bean" extra.
 */
class DialogActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Dimming stays off unless the extra is present and true.
        if (intent.getBooleanExtra(DIM, false)) window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
        // A missing bean leaves the title view empty rather than failing.
        val bean = intent.getParcelableExtra<AccessControlBean>("access_control_bean")
        val root = LinearLayout(this)
        root.orientation = LinearLayout.VERTICAL
        root.setPadding(48, 48, 48, 48)
        root.addView(TextView(this).apply { text = bean?.title })
        root.addView(TextView(this).apply {
            // The VIP flag only chooses between the two messages; neither branch changes access.
            text = if (intent.getBooleanExtra(VIP, false)) "Your VIP subscription does not include this course."
            else "This course is for VIP members. VIP subscriptions are not available here."
        })
        // Without a true CLOSE extra no button is added.
        if (intent.getBooleanExtra(CLOSE, false)) {
            root.addView(Button(this).apply { text = "Close"; setOnClickListener { finish() } })
        }
        setContentView(root)
    }

    /** Collects the pop-up's options and starts it. */
    class Builder(private val ctx: Context) {
        private val intent = Intent(ctx, DialogActivity::class.java)

        fun vipPopUpType(isVip: Boolean) = apply { intent.putExtra(VIP, isVip) }
        fun dimBackground(dim: Boolean) = apply { intent.putExtra(DIM, dim) }
        /**
         * This is the only way the bean reaches onCreate: the caller's Bundle must hold it under
         * "access_control_bean".
         */
        fun withExtras(extras: Bundle) = apply { intent.putExtras(extras) }
        fun enableCloseButton(enable: Boolean) = apply { intent.putExtra(CLOSE, enable) }
        fun show() = ctx.startActivity(intent)
    }

    companion object {
        const val VIP = "vipPopUpType"
        const val DIM = "dimBackground"
        const val CLOSE = "enableCloseButton"
    }
}
