/*
 * Offers a coin unlock or a purchase in a confirm dialog built from the AccessControlBean's title
 * and coins. Both public methods go through offer. Its confirm button only shows a long toast
 * saying access is unavailable, and its cancel button just dismisses the dialog.
 */
package com.obvomex.ObvoMex.utils

import android.app.Activity
import android.app.AlertDialog
import android.widget.Toast
import com.obvomex.ObvoMex.api.model.response.obvomex.AccessControlBean

/**
 * Stand-in: coin unlocks and store purchases are not rebuilt; answers unpaid. Each offer's confirm
 * only says so and never grants access.
 */
object ContentAccessUtil {

    fun unlockCoinCard(activity: Activity, bean: AccessControlBean) = offer(
        activity, "Unlock \"${bean.title}\" for ${bean.coins} coins?", "Unlock",
        "Coins are not available. The course stays locked."
    )

    fun openVipPopUpForInAppPurchase(activity: Activity, bean: AccessControlBean) = offer(
        activity, "Buy \"${bean.title}\"?", "Buy",
        "Purchases are not available. The course stays locked."
    )

    /**
     * Needs a live Activity, because the dialog is shown at once with that activity as its
     * context.
     */
    private fun offer(activity: Activity, message: String, confirm: String, unpaid: String) {
        AlertDialog.Builder(activity)
            .setMessage(message)
            .setPositiveButton(confirm) { _, _ -> Toast.makeText(activity, unpaid, Toast.LENGTH_LONG).show() }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }
}
