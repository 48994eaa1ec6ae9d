package com.obvomex.ObvoMex

import android.content.Context
import com.google.gson.Gson
import com.obvomex.ObvoMex.ecourse.api.Prefs

/**
 * Stand-in for the sign-in session: reads the JSON that sign-in stores in the Prefs.NAME shared
 * preferences, key "user" (no key => guest) and key "client" (no key => defaults). VIP is a paid
 * subscription and this stand-in answers unpaid: the user is never VIP, whatever the stored JSON says.
 */
class AppSession private constructor() {

    val mainUser: User
    val obvoMexClient: Client

    init {
        val prefs = AppDelegate.getAppContext().getSharedPreferences(Prefs.NAME, Context.MODE_PRIVATE)
        val user = prefs.getString("user", null)
        val client = prefs.getString("client", null)
        mainUser = if (user == null) User().apply { guest = true } else Gson().fromJson(user, User::class.java)
        obvoMexClient = if (client == null) Client() else Gson().fromJson(client, Client::class.java)
    }

    // JSON keys of both classes are their property names.
    class User {
        var id = ""
        var isEmailVerified = false
        var level = ""
        var displayLevel: String? = null
        val isObvoMexVip get() = false // no backing field: a stored "isObvoMexVip" is not read
        var isVarifieduser = false
        var isTaggedUser = false
        var isValidatedUser = false
        var verified_user_label: String? = null
        var verified_user_icon: String? = null
        var displayName = ""
        var thumbImgUrl: String? = null
        var imgFullUrl: String? = null

        @Transient
        internal var guest = false

        fun isGuest() = guest

        /** The stored label, or "Verified". */
        fun getVerified_user_label(context: Context): String =
            verified_user_label?.takeIf { it.isNotBlank() } ?: context.getString(R.string.verified)
    }

    class Client {
        var appBackgroundColor: String? = null
        var internal_content_color = 0
        var primary_color = "#2196F3"
        var header_bar_color = "#212121"
        var header_text_color = "#FFFFFF"
        var subscription_controls = SubscriptionControls()

        class SubscriptionControls {
            var subscription_program_name = ""
            var subscription_small_icon: String? = null
            var fixed_price_start_date: String? = null
        }
    }

    companion object {
        /** Reads the stored session afresh, so a new sign-in is seen at once. */
        @JvmStatic
        fun getInstance() = AppSession()
    }
}
