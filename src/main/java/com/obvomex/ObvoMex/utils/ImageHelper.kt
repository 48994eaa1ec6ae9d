/*
 * Loads an image URL into a view with Glide's default options.
 */
package com.obvomex.ObvoMex.utils

import android.widget.ImageView
import com.bumptech.glide.Glide

object ImageHelper {
    fun displayDefaultImage(url: String?, imageView: ImageView) {
        Glide.with(imageView.context).load(url).into(imageView)
    }
}
