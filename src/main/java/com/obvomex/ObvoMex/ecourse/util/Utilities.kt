/*
 * Helpers for the e-course screens: saving a course theme into PrefManager, reading API dates,
 * measuring text, building a themed progress drawable, vetting and copying picked assignment
 * files, and showing the instructor dialog. Colours are read from PrefManager when each view or
 * drawable is built, so setPreferences only affects what is built after it. Dates are handled in
 * UTC with US patterns, whatever the device's zone and locale.
 */
package com.obvomex.ObvoMex.ecourse.util

import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.graphics.Color
import android.graphics.drawable.ClipDrawable
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.LayerDrawable
import android.net.Uri
import android.provider.OpenableColumns
import android.text.Layout
import android.text.StaticLayout
import android.view.Gravity
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.bumptech.glide.Glide
import com.obvomex.ObvoMex.R
import com.obvomex.ObvoMex.ecourse.model.Available_Courses
import com.obvomex.ObvoMex.ecourse.model.ThemeInfo
import java.io.File
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

object Utilities {

    /** Accepted assignment files (audio, image, PDF, video) and their mime types. */
    internal val mediaTypes = mapOf(
        "mp3" to "audio/mpeg", "wav" to "audio/wav", "m4a" to "audio/mp4", "aac" to "audio/aac",
        "ogg" to "audio/ogg", "jpg" to "image/jpeg", "jpeg" to "image/jpeg", "png" to "image/png",
        "gif" to "image/gif", "webp" to "image/webp", "pdf" to "application/pdf", "mp4" to "video/mp4",
        "mov" to "video/quicktime", "3gp" to "video/3gpp", "mkv" to "video/x-matroska", "webm" to "video/webm"
    )

    /** Saves the course theme; a null value keeps the stored one (or the default). */
    fun setPreferences(ctx: Context, theme: ThemeInfo) {
        // A null value is skipped, so a theme missing a colour keeps the one an earlier course
        // saved, not the default.
        PrefManager.put("primaryColor", theme.course_title_color)
        PrefManager.put("textColor", theme.text_color)
        PrefManager.put("subTextColor", theme.sub_text_color)
        PrefManager.put("blackBoxColor", theme.box_bg_color)
        PrefManager.put("instructorName", theme.instructor_name)
        PrefManager.put("lessonName", theme.lesson_name)
        // A size of 0 or less leaves the stored limit, 10 MB when none was saved.
        if (theme.assign_max_file_size > 0) PrefManager.putInt("assignMaxFileSize", theme.assign_max_file_size)
    }

    /** Parses "2027-01-15T09:00:00.000Z" (read as UTC) or "2027-01-15"; null if neither. */
    private fun parseDate(date: String): Date? {
        // The timestamp pattern goes first, since the date-only one would also accept a timestamp
        // and drop its time; parse ignores trailing text such as ".000Z".
        for (pattern in listOf("yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd")) {
            try {
                return format(pattern).parse(date)
            } catch (e: ParseException) {
            }
        }
        return null
    }

    /**
     * A new formatter per call, as SimpleDateFormat is not thread-safe.
     */
    private fun format(pattern: String) =
        SimpleDateFormat(pattern, Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }

    /** True while the date is still ahead of now. */
    fun compareDates(date: String?): Boolean {
        // A null or unparseable date counts as not ahead, so CourseItem then answers 0 for a VIP.
        val parsed = date?.let { parseDate(it) } ?: return false
        return parsed.after(Date())
    }

    /** "Jan 15, 2027"; the text itself if it is no date. */
    fun getFormattedDate(date: String): String = parseDate(date)?.let { format("MMM d, yyyy").format(it) } ?: date

    /**
     * For example "2027-01-15T09:00:00.000Z" gives "Jan 15, 2027"; the time is dropped and the UTC
     * day is kept.
     */
    fun getAssignmentCompleteDate(date: String): String = getFormattedDate(date)

    /** The layout of text in tv's width (the screen's before layout). */
    internal fun textLayout(tv: TextView, text: CharSequence): Layout {
        // Before layout tv.width is 0, so the screen width stands in: 1080 px less 32 px padding
        // each side gives 1016.
        val width = (if (tv.width > 0) tv.width else tv.resources.displayMetrics.widthPixels) -
            tv.totalPaddingLeft - tv.totalPaddingRight
        return StaticLayout(text, tv.paint, maxOf(width, 1), Layout.Alignment.ALIGN_NORMAL, 1f, 0f, false)
    }

    /** The number of lines tv's text takes. */
    fun countLines(tv: TextView): Int = if (tv.layout != null) tv.lineCount else textLayout(tv, tv.text).lineCount

    /** The progress bar's drawable: a background track and the progress in the primary colour. */
    fun createDrawable(): Drawable {
        val track = GradientDrawable().apply { setColor(Color.parseColor(PrefManager.backgroundColor)); cornerRadius = 8f }
        val bar = GradientDrawable().apply { setColor(Color.parseColor(PrefManager.primaryColor)); cornerRadius = 8f }
        // ProgressBar sets the clip's level from the progress, so the coloured bar shows only up
        // to that fraction from the start edge.
        return LayerDrawable(arrayOf(track, ClipDrawable(bar, Gravity.START, ClipDrawable.HORIZONTAL))).apply {
            setId(0, android.R.id.background)
            setId(1, android.R.id.progress)
        }
    }

    /**
     * Truncates: 2999 ms gives 2.
     */
    fun getSecFromMiliSec(ms: Long): Int = (ms / 1000).toInt()

    /**
     * Case-insensitive on the text after the last dot: "Clip.MP4" passes, "notes.txt" and a name
     * without a dot do not.
     */
    fun acceptExtension(fileName: String) = fileName.substringAfterLast('.', "").lowercase() in mediaTypes

    /** Copies the picked content to a file in cacheDir named as the picked file. */
    fun createFileFromContentUri(ctx: Context, uri: Uri): File {
        // The display name is preferred; the URI's last segment, then "file", stand in when the
        // query fails or finds no row.
        val name = ctx.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use {
            if (it.moveToFirst()) it.getString(0) else null
        } ?: uri.lastPathSegment ?: "file"
        // Dropping any directory part keeps the copy in cacheDir; a later pick with the same name
        // overwrites it.
        val file = File(ctx.cacheDir, File(name).name)
        // Both streams are closed even if copying fails; a provider that opens no stream makes
        // this throw.
        ctx.contentResolver.openInputStream(uri)!!.use { input -> file.outputStream().use { input.copyTo(it) } }
        return file
    }

    /** A dialog with the instructor's picture, name, title and description; looks the same from both screens. */
    fun openInstructorInfoDialog(activity: Activity, instructor: Available_Courses.Result.Course.Instructors, isMyCourse: Boolean) {
        val view = activity.layoutInflater.inflate(R.layout.dialog_instructor_info, null)
        Glide.with(activity).load(instructor.image).into(view.findViewById<ImageView>(R.id.ivInstructorImage))
        view.findViewById<TextView>(R.id.tvInstructorName).apply {
            text = instructor.name
            setTextColor(Color.parseColor(PrefManager.textColor))
        }
        for ((id, value) in listOf(R.id.tvInstructorTitle to instructor.title, R.id.tvInstructorDescription to instructor.description)) {
            view.findViewById<TextView>(id).apply {
                text = value
                setTextColor(Color.parseColor(PrefManager.subTextColor))
            }
        }
        val dialog = AlertDialog.Builder(activity).setView(view).setPositiveButton(R.string.button_ok, null).create()
        dialog.window?.setBackgroundDrawable(ColorDrawable(Color.parseColor(PrefManager.blackBoxColor)))
        dialog.show()
        // Dialog buttons exist only after show(), so their colour is set here.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE)?.setTextColor(Color.parseColor(PrefManager.primaryColor))
    }
}
