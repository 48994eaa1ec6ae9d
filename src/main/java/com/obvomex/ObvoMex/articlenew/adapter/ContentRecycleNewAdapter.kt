/*
 * Renders the rows of one news feed item's custom article as a scrolling list. The adapter holds a
 * single NewsFeedItem: getItemCount sizes the list from its custom_article_rows, and
 * onBindViewHolder fills each holder's text views from the row at that position. Every text color
 * and the image layout come from the item's shared content. ContentViewHolder looks up the row
 * layout's views once, and Glide, bound to the supplied activity, loads each row's image into
 * either the top or the bottom image view. The adapter reads newsFeedItem directly, so changes to
 * its rows show only after the adapter is notified and rebinds.
 */
package com.obvomex.ObvoMex.articlenew.adapter

import android.app.Activity
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.drawable.GlideDrawable
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import com.obvomex.ObvoMex.R
import com.obvomex.ObvoMex.api.model.response.obvomex.NewsFeedItem
import com.obvomex.ObvoMex.ui.widget.RobotoMediumTextView

/**
 * newsFeedItem is read again on every bind rather than copied. activity is used only as Glide's
 * context, which ties image requests to that activity's lifecycle.
 */
class ContentRecycleNewAdapter(
        val newsFeedItem: NewsFeedItem,
        val activity: Activity
) : RecyclerView.Adapter<ContentRecycleNewAdapter.ContentViewHolder>(){



    /**
     * Caches the eight views of one contentrecycleadapterrow row so that binding never searches
     * the view tree. Every id looked up here must exist in that layout.
     */
    class ContentViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)  {
        val heading: RobotoMediumTextView = itemView.findViewById(R.id.heading)
        val sub_heading: RobotoMediumTextView = itemView.findViewById(R.id.sub_heading)
        val content_image: ImageView = itemView.findViewById(R.id.content_image)
        val title: RobotoMediumTextView = itemView.findViewById(R.id.title)
        val sub_title: RobotoMediumTextView = itemView.findViewById(R.id.sub_title)
        val small_description: RobotoMediumTextView = itemView.findViewById(R.id.small_description)
        val description: RobotoMediumTextView = itemView.findViewById(R.id.description)
        val content_image_bottom: ImageView = itemView.findViewById(R.id.content_image_bottom)
    }

    /**
     * Inflating against parent gives the row its layout params, while attachToRoot is false
     * because RecyclerView adds the view itself. viewType is ignored, so every row uses the same
     * layout.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ContentViewHolder {
        return ContentViewHolder(
                LayoutInflater.from(parent.context).inflate(R.layout.contentrecycleadapterrow, parent, false)
        )
    }

    /**
     * There is one list row per entry of custom_article_rows. An empty list yields no rows, and
     * onBindViewHolder is then never called.
     */
    override fun getItemCount(): Int {
        return newsFeedItem.custom_article_rows.size
    }

    /**
     * Each text field goes through the same two steps. First, the row's own value decides whether
     * its view is shown, because a recycled holder must hide a field that an earlier row had
     * filled. Second, a color from newsFeedItem.content, if present, recolors the view. Since the
     * colors are shared, every row gets the same ones. For example, with title_color "#FF0000" and
     * rows whose titles are "A" and null, row 0 shows "A" in red and row 1 hides its title.
     */
    override fun onBindViewHolder(holder: ContentViewHolder, position: Int) {

        if(newsFeedItem.custom_article_rows[position].title != null){
            holder.title.text = newsFeedItem.custom_article_rows[position].title
            holder.title.visibility = View.VISIBLE
        }else
            holder.title.visibility = View.GONE

        if(newsFeedItem.content.title_color != null){
            // Color.parseColor accepts forms such as "#RRGGBB" or "#AARRGGBB" and throws
            // IllegalArgumentException for anything else, so every content color must use such a
            // form.
            holder.title.setTextColor(Color.parseColor(newsFeedItem.content.title_color));
        }

        if(newsFeedItem.custom_article_rows[position].sub_title != null){
            holder.sub_title.text = newsFeedItem.custom_article_rows[position].sub_title
            holder.sub_title.visibility = View.VISIBLE
        }else
            holder.sub_title.visibility = View.GONE

        if(newsFeedItem.content.sub_title_color != null){
            holder.sub_title.setTextColor(Color.parseColor(newsFeedItem.content.sub_title_color));
        }

        if(newsFeedItem.custom_article_rows[position].heading != null){
            holder.heading.text = newsFeedItem.custom_article_rows[position].heading
            holder.heading.visibility = View.VISIBLE
        }else
            holder.heading.visibility = View.GONE

        if(newsFeedItem.content.heading_color != null){
            holder.heading.setTextColor(Color.parseColor(newsFeedItem.content.heading_color));
        }

        if(newsFeedItem.custom_article_rows[position].sub_heading != null){
            holder.sub_heading.text = newsFeedItem.custom_article_rows[position].sub_heading
            holder.sub_heading.visibility = View.VISIBLE
        }else
            holder.sub_heading.visibility = View.GONE

        if(newsFeedItem.content.sub_heading_color != null){
            holder.sub_heading.setTextColor(Color.parseColor(newsFeedItem.content.sub_heading_color));
        }

        // The row's short_description field feeds the view named small_description.
        if(newsFeedItem.custom_article_rows[position].short_description != null){
            holder.small_description.text = newsFeedItem.custom_article_rows[position].short_description
            holder.small_description.visibility = View.VISIBLE
        }else
            holder.small_description.visibility = View.GONE

        if(newsFeedItem.content.short_description_color != null){
            holder.small_description.setTextColor(Color.parseColor(newsFeedItem.content.short_description_color));
        }

        if(newsFeedItem.custom_article_rows[position].description != null){
            holder.description.text = newsFeedItem.custom_article_rows[position].description
            holder.description.visibility = View.VISIBLE
        }else
            holder.description.visibility = View.GONE

        if(newsFeedItem.content.description_color != null){
            holder.description.setTextColor(Color.parseColor(newsFeedItem.content.description_color));
        }

        holder.content_image_bottom.visibility = View.GONE // a recycled holder may show an earlier row's image
        // When the row has an image, layout_type picks the view that shows it. A layout_type
        // outside 0 to 3 loads no image at all.
        if(newsFeedItem.custom_article_rows[position].image != null) {

            // layout types 0 and 2 use the top image view, 1 and 3 the bottom one
            when(newsFeedItem.content.layout_type){

                0 -> {

                    holder.content_image.visibility = View.VISIBLE

                    // Calling into() on a reused view makes Glide replace any load still pending
                    // on that view from the row it showed before, so a late image cannot land in
                    // the wrong row.
                    Glide.with(
                            activity
                    ).load(newsFeedItem.custom_article_rows[position].image).listener(
                            object : RequestListener<String, GlideDrawable> {
                                // Returning false means the listener has not handled the failure,
                                // so Glide goes on with its own error handling for the target.
                                override fun onException(
                                        e: Exception?,
                                        model: String?,
                                        target: Target<GlideDrawable>?,
                                        isFirstResource: Boolean
                                ): Boolean {
                                    return false
                                }

                                // Returning false lets Glide put the loaded drawable into the view
                                // itself; returning true would mean the listener had already done
                                // so.
                                override fun onResourceReady(
                                        resource: GlideDrawable?,
                                        model: String?,
                                        target: Target<GlideDrawable>?,
                                        isFromMemoryCache: Boolean,
                                        isFirstResource: Boolean
                                ): Boolean {
                                    return false
                                }
                            }
                    ).into(holder.content_image)
                }
                // Makes the same request as type 0, but into the bottom view, which the reset
                // above hid and this branch shows again.
                1 -> {

                    holder.content_image_bottom.visibility = View.VISIBLE

                    Glide.with(
                            activity
                    ).load(newsFeedItem.custom_article_rows[position].image).listener(
                            object : RequestListener<String, GlideDrawable> {
                                override fun onException(
                                        e: Exception?,
                                        model: String?,
                                        target: Target<GlideDrawable>?,
                                        isFirstResource: Boolean
                                ): Boolean {
                                    // As in type 0, returning false leaves a failed load to
                                    // Glide's own handling.
                                    return false
                                }

                                override fun onResourceReady(
                                        resource: GlideDrawable?,
                                        model: String?,
                                        target: Target<GlideDrawable>?,
                                        isFromMemoryCache: Boolean,
                                        isFirstResource: Boolean
                                ): Boolean {
                                    return false
                                }
                            }
                    ).into(holder.content_image_bottom)
                }

                // Binds exactly as type 0 does: the image goes into the top view.
                2 -> {

                    holder.content_image.visibility = View.VISIBLE

                    Glide.with(
                            activity
                    ).load(newsFeedItem.custom_article_rows[position].image).listener(
                            object : RequestListener<String, GlideDrawable> {
                                override fun onException(
                                        e: Exception?,
                                        model: String?,
                                        target: Target<GlideDrawable>?,
                                        isFirstResource: Boolean
                                ): Boolean {
                                    return false
                                }

                                override fun onResourceReady(
                                        resource: GlideDrawable?,
                                        model: String?,
                                        target: Target<GlideDrawable>?,
                                        isFromMemoryCache: Boolean,
                                        isFirstResource: Boolean
                                ): Boolean {
                                    // Returning false again hands the drawable to Glide to set on
                                    // the top view.
                                    return false
                                }
                            }
                    ).into(holder.content_image)

                }
                // Binds exactly as type 1 does: the image goes into the bottom view, which is made
                // visible first.
                3 -> {

                    holder.content_image_bottom.visibility = View.VISIBLE

                    Glide.with(
                            activity
                    ).load(newsFeedItem.custom_article_rows[position].image).listener(
                            object : RequestListener<String, GlideDrawable> {
                                override fun onException(
                                        e: Exception?,
                                        model: String?,
                                        target: Target<GlideDrawable>?,
                                        isFirstResource: Boolean
                                ): Boolean {
                                    return false
                                }

                                override fun onResourceReady(
                                        resource: GlideDrawable?,
                                        model: String?,
                                        target: Target<GlideDrawable>?,
                                        isFromMemoryCache: Boolean,
                                        isFirstResource: Boolean
                                ): Boolean {
                                    // Returning false lets Glide set the drawable on the bottom
                                    // view once it is ready.
                                    return false
                                }
                            }
                    ).into(holder.content_image_bottom)

                }
            }


        }else
            holder.content_image.visibility = View.GONE

    }
}
