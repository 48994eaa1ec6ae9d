/*
 * Gives text views and an edit text the Roboto font by setting the typeface once in init. Each
 * subclass fixes a weight, which roboto turns into the asset path fonts/Roboto-{weight}.ttf. A
 * matching file must therefore exist in assets, or createFromAsset throws while the view is being
 * built.
 */
package com.obvomex.ObvoMex.ui.widget

import android.content.Context
import android.graphics.Typeface
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatEditText
import androidx.appcompat.widget.AppCompatTextView

/** The Roboto font of the given weight from assets/fonts (Android caches asset fonts). */
internal fun roboto(context: Context, weight: String): Typeface =
    Typeface.createFromAsset(context.assets, "fonts/Roboto-$weight.ttf")

/** A text view in the Roboto font of [weight]. */
open class RobotoTextView(context: Context, attrs: AttributeSet?, weight: String) : AppCompatTextView(context, attrs) {
    init { typeface = roboto(context, weight) }
}

/**
 * Medium weight, read from fonts/Roboto-Medium.ttf; JvmOverloads supplies the two-argument
 * constructor that XML inflation calls.
 */
open class RobotoMediumTextView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    RobotoTextView(context, attrs, "Medium")

open class RobotoRegularTextView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    RobotoTextView(context, attrs, "Regular")

open class RobotoBoldTextView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    RobotoTextView(context, attrs, "Bold")

open class RobotoRegularEditText @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    AppCompatEditText(context, attrs) {
    init { typeface = roboto(context, "Regular") }
}
