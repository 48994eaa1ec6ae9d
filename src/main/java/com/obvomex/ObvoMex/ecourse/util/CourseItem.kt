package com.obvomex.ObvoMex.ecourse.util

import com.obvomex.ObvoMex.AppSession
import com.obvomex.ObvoMex.ecourse.model.Available_Courses

/** How a course is unlocked for the signed-in user. */
class CourseItem {

    /**
     * 0 open; 2/4 VIP only (4 also has coins); 9 VIP whose fixed-price subscription has not begun;
     * 6/11 in-app purchase (11 for VIP); 1/3 coins (3 for VIP).
     */
    fun getUnlockTypeForECourse(course: Available_Courses.Result.Course): Int {
        val access = course.access_control ?: return 0
        val session = AppSession.getInstance()
        val vip = session.mainUser.isObvoMexVip
        if (access.vip_only) {
            if (!vip) return if (access.coins > 0) 4 else 2
            val start = session.obvoMexClient.subscription_controls.fixed_price_start_date
            return if (Utilities.compareDates(start)) 9 else 0
        }
        if (!access.product_id.isNullOrBlank()) return if (vip) 11 else 6
        if (access.coins > 0) return if (vip) 3 else 1
        return 0
    }
}
