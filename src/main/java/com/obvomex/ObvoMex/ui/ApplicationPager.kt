package com.obvomex.ObvoMex.ui

import android.content.Context
import android.content.Intent
import com.google.gson.Gson
import com.obvomex.ObvoMex.api.model.response.GroupItem
import com.obvomex.ObvoMex.ui.activity.GroupDiscussionsActivity

/** Opens app screens outside the e-course part. */
object ApplicationPager {

    /** Starts the group's discussions screen with the group as JSON extra "GroupItem". */
    fun openSelectedGroupDiscussionsActivity(ctx: Context, group: GroupItem) {
        ctx.startActivity(Intent(ctx, GroupDiscussionsActivity::class.java).putExtra("GroupItem", Gson().toJson(group)))
    }
}
