/*
 * Toggles a TextView between a shortened text ending in a tappable link and the whole text with a
 * link back. Each link holds the full text, so toggling never loses the cut part;
 * makeTextViewResizable must therefore start while the view shows the whole text.
 */
package com.obvomex.ObvoMex.ecourse.util

import android.content.Context
import android.graphics.Color
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.TextPaint
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.view.View
import android.widget.TextView

class Utils(val context: Context) {

    /**
     * Cuts tv's text to maxLine lines ending in a clickable linkText ("Show More") when viewMore,
     * else shows it whole with "Show Less"; each link toggles to the other form.
     */
    fun makeTextViewResizable(tv: TextView, maxLine: Int, linkText: String, viewMore: Boolean) =
        setText(tv, tv.text.toString(), maxLine, linkText, viewMore)

    private fun setText(tv: TextView, full: String, maxLine: Int, linkText: String, viewMore: Boolean) {
        val shown = if (viewMore) {
            val layout = Utilities.textLayout(tv, full)
            if (layout.lineCount <= maxLine) {
                tv.text = full
                return
            }
            // Cuts where line maxLine ends, less room for "... " and the link: a line ending at
            // 120 with "Show More" (9) keeps 107 characters.
            full.take(maxOf(0, layout.getLineEnd(maxLine - 1) - linkText.length - 4)).trimEnd() + "... "
        } else "$full "
        val text = SpannableStringBuilder(shown).append(linkText)
        text.setSpan(object : ClickableSpan() {
            override fun onClick(widget: View) =
                if (viewMore) setText(tv, full, maxLine, "Show Less", false)
                else setText(tv, full, maxLine, "Show More", true)

            // Skipping super drops ClickableSpan's default underline and link colour.
            override fun updateDrawState(ds: TextPaint) {
                ds.color = Color.parseColor(PrefManager.primaryColor)
            }
        }, shown.length, text.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        tv.text = text
        // Without it the span gets no taps.
        tv.movementMethod = LinkMovementMethod.getInstance()
    }
}
