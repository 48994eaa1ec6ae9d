package com.obvomex.ObvoMex.utils

import android.content.Context
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.net.Uri
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import com.bumptech.glide.Glide
import com.obvomex.ObvoMex.AppSession
import com.obvomex.ObvoMex.R

/** App-wide helpers; the colours come from the client settings (AppSession.obvoMexClient). */
object AppUtils {

    private val client get() = AppSession.getInstance().obvoMexClient

    fun getHeaderBarColor(ctx: Context): String = client.header_bar_color

    fun getObvomexPrimaryColorCms(ctx: Context): Int = Color.parseColor(client.primary_color)

    fun changeIndeterminateProgressColor(ctx: Context, progressBar: ProgressBar) {
        progressBar.indeterminateTintList = ColorStateList.valueOf(getObvomexPrimaryColorCms(ctx))
    }

    /** Text on the header bar takes the header text colour. */
    fun setTextColorOnToggle(ctx: Context, textView: TextView) {
        textView.setTextColor(Color.parseColor(client.header_text_color))
    }

    fun changeHeaderImageViewTintColor(ctx: Context, imageView: ImageView) {
        imageView.setColorFilter(Color.parseColor(client.header_text_color))
    }

    /** Opens url in the browser; there is no in-app browser here, so the flags and title are unused. */
    fun openUrl(ctx: Context, url: String, inApp: Boolean, showHeader: Boolean, title: String?) {
        ctx.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }

    /** For supporter levels (platinum, gold, silver, bronze): displayLevel, else the level; otherwise "". */
    fun getSupporterLevelDisplay(level: String, displayLevel: String?): String {
        if (level !in listOf("platinum", "gold", "silver", "bronze")) return ""
        return if (displayLevel.isNullOrBlank()) level.replaceFirstChar { it.uppercase() } else displayLevel
    }

    /** The badge from assets (assetName), else the default verified icon. */
    fun setVerifiedDrawable(ctx: Context, assetName: String?, imageView: ImageView) {
        try {
            imageView.setImageDrawable(ctx.assets.open(assetName!!).use { Drawable.createFromStream(it, assetName) })
        } catch (e: Exception) {
            imageView.setImageResource(R.drawable.ic_verified)
        }
    }

    /** Loads the thumbnail, or the full image when there is no thumbnail. */
    fun loadThumbnailImage(imageView: ImageView, thumbUrl: String?, fullUrl: String?, circle: Boolean, animate: Boolean) {
        val url = if (thumbUrl.isNullOrBlank()) fullUrl else thumbUrl
        val request = Glide.with(imageView.context).load(url)
        if (!animate) request.dontAnimate()
        request.into(imageView)
    }
}
