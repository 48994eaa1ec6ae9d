package com.obvomex.ObvoMex.ui.widget

import android.content.Context
import android.graphics.Canvas
import android.graphics.Path
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatImageView

/** An image view clipped to a circle, its image centre-cropped. */
open class CircleImageView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    AppCompatImageView(context, attrs) {

    private val circle = Path()

    init { scaleType = ScaleType.CENTER_CROP }

    override fun onDraw(canvas: Canvas) {
        circle.reset()
        circle.addCircle(width / 2f, height / 2f, minOf(width, height) / 2f, Path.Direction.CW)
        canvas.clipPath(circle)
        super.onDraw(canvas)
    }
}

/** The same round image view under its other name. */
open class CircularImageView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    CircleImageView(context, attrs)
