package com.obvomex.ObvoMex.ecourse.util

import android.content.Context
import com.obvomex.ObvoMex.AppDelegate

/**
 * The e-course theme and flags, kept in the "ecourse" shared preferences. Every value has a usable
 * default, since screens read them before any theme is saved; a null value keeps the old one.
 */
object PrefManager {

    private val prefs get() = AppDelegate.getAppContext().getSharedPreferences("ecourse", Context.MODE_PRIVATE)

    private fun get(key: String, default: String) = prefs.getString(key, default) ?: default

    internal fun put(key: String, value: String?) {
        if (value != null) prefs.edit().putString(key, value).apply()
    }

    internal fun putInt(key: String, value: Int) = prefs.edit().putInt(key, value).apply()

    val isMyCourse: Boolean get() = prefs.getBoolean("isMyCourse", false)

    fun setIsMyCourse(value: Boolean) = prefs.edit().putBoolean("isMyCourse", value).apply()

    fun setFromECourse(ctx: Context, value: Boolean) = prefs.edit().putBoolean("fromECourse", value).apply()

    val backgroundColor: String get() = get("backgroundColor", "#000000")

    fun setBackgroundColor(color: String?) = put("backgroundColor", color)

    // The JvmNames let getPrimaryColor() etc. sit beside the properties.
    @get:JvmName("primaryColorValue")
    val primaryColor: String get() = get("primaryColor", "#2196F3")

    fun getPrimaryColor() = primaryColor

    val textColor: String get() = get("textColor", "#FFFFFF")
    val subTextColor: String get() = get("subTextColor", "#BDBDBD")
    val blackBoxColor: String get() = get("blackBoxColor", "#212121")

    @get:JvmName("instructorNameValue")
    val instructorName: String get() = get("instructorName", "Instructors")

    fun getInstructorName() = instructorName

    @get:JvmName("lessonNameValue")
    val lessonName: String get() = get("lessonName", "Lessons")

    fun getLessonName() = lessonName

    /** The largest assignment upload in MB. */
    val assignMaxFileSize: Int get() = prefs.getInt("assignMaxFileSize", 10)
}
