package com.obvomex.ObvoMex.ui.activity

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.obvomex.ObvoMex.AppSession
import com.obvomex.ObvoMex.R

open class BaseActivity : AppCompatActivity() {

    /** True for a signed-in user; a guest gets a "sign in" warning and false. */
    fun checkGuestUserWithWarning(): Boolean {
        if (!AppSession.getInstance().mainUser.isGuest()) return true
        AlertDialog.Builder(this)
            .setTitle(R.string.app_name)
            .setMessage(R.string.msg_sign_in_required)
            .setPositiveButton(R.string.button_ok, null)
            .show()
        return false
    }
}
