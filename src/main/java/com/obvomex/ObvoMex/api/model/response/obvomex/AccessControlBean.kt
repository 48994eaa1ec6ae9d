/*
 * Carries a course's unlock terms between screens as a Parcelable; from builds it from a catalogue
 * course, and the parcel constructor rebuilds what writeToParcel wrote.
 */
package com.obvomex.ObvoMex.api.model.response.obvomex

import android.os.Parcel
import android.os.Parcelable
import com.obvomex.ObvoMex.ecourse.model.Available_Courses

/** A course's access terms, handed to the unlock and VIP screens. */
data class AccessControlBean(
    val course_id: Int,
    val title: String?,
    val coins: Int,
    val product_id: String?,
    val vip_only: Boolean,
) : Parcelable {

    /**
     * Reads in exactly the order writeToParcel writes; a nonzero Int is true, matching the 1 or 0
     * written for vip_only.
     */
    private constructor(p: Parcel) : this(p.readInt(), p.readString(), p.readInt(), p.readString(), p.readInt() != 0)

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(course_id)
        dest.writeString(title)
        dest.writeInt(coins)
        dest.writeString(product_id)
        dest.writeInt(if (vip_only) 1 else 0)
    }

    override fun describeContents() = 0

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<AccessControlBean> {
            override fun createFromParcel(p: Parcel) = AccessControlBean(p)
            override fun newArray(size: Int) = arrayOfNulls<AccessControlBean>(size)
        }

        /**
         * A course without access_control gives 0 coins, no product id and not VIP-only.
         */
        fun from(course: Available_Courses.Result.Course) = AccessControlBean(
            course.id, course.title, course.access_control?.coins ?: 0,
            course.access_control?.product_id, course.access_control?.vip_only ?: false
        )
    }
}
