package com.obvomex.ObvoMex.ecourse.util

import android.app.Activity
import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Point
import android.graphics.drawable.GradientDrawable
import android.view.View
import android.view.WindowManager
import android.webkit.MimeTypeMap
import android.widget.Toast
import java.io.File

/** The mime type by extension, e.g. "image/jpeg"; "application/octet-stream" when unknown. */
fun File.mimeType(): String {
    val ext = extension.lowercase()
    return MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext)
        ?: Utilities.mediaTypes[ext] ?: "application/octet-stream"
}

/** Makes the view unclickable for a second, against double taps. */
fun View.preventDoubleClick() {
    isClickable = false
    postDelayed({ isClickable = true }, 1000)
}

/** Colours the background, keeping a shape background's corners. */
fun View.setBackColor(color: Int) {
    val shape = background as? GradientDrawable
    if (shape != null) (shape.mutate() as GradientDrawable).setColor(color) else setBackgroundColor(color)
}

fun View.setTintColor(color: Int) {
    backgroundTintList = ColorStateList.valueOf(color)
}

fun Activity.showToast(message: String?) {
    Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
}

/** The full display size in pixels: (width, height). */
fun getRealScreenSize(context: Context): Pair<Int, Int> {
    val size = Point()
    (context.getSystemService(Context.WINDOW_SERVICE) as WindowManager).defaultDisplay.getRealSize(size)
    return Pair(size.x, size.y)
}
