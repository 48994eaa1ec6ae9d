/*
 * Checks ContentRecycleNewAdapter under Robolectric by binding news-feed JSON and inspecting the
 * resulting rows. item builds that JSON with one colour for each text view, plus the layout type.
 * show attaches the adapter to a RecyclerView in a live activity and idles the main looper so the
 * rows bind. imageView asserts that exactly one of the two image views is visible and carries
 * Glide's tag, then returns its id.
 */
package com.obvomex.ObvoMex.articlenew.adapter

import android.app.Activity
import android.graphics.Color
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.obvomex.ObvoMex.R
import com.obvomex.ObvoMex.api.model.response.obvomex.NewsFeedItem
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.CourseServer

@RunWith(RobolectricTestRunner::class)
class ContentRecycleNewAdapterTest {
    private val image = CourseServer.start() + "storage/icon.png"
    /**
     * Pairs each text view id with its JSON key. The same index also picks the colour, so views
     * and colours must stay the same length and in the same order.
     */
    private val views = listOf(R.id.heading to "heading", R.id.sub_heading to "sub_heading", R.id.title to "title",
        R.id.sub_title to "sub_title", R.id.small_description to "short_description", R.id.description to "description")
    private val colours = listOf("#ff0000", "#00ff00", "#0000ff", "#ffff00", "#00ffff", "#ff00ff")

    private fun item(layoutType: Int, vararg rows: Map<String, String>) = JsonObject().apply {
        add("custom_article_rows", Gson().toJsonTree(rows))
        // Each key gets "_color" appended; for example, "title" (index 2) maps to "title_color" =
        // "#0000ff". layout_type goes into the same content object.
        add("content", Gson().toJsonTree(views.indices.associate { views[it].second + "_color" to colours[it] } + ("layout_type" to layoutType)))
    }.toString()

    /** The README's example: the adapter in a RecyclerView of an activity, laid out. */
    private fun show(json: String): RecyclerView {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val list = RecyclerView(activity)
        list.layoutManager = LinearLayoutManager(activity)
        activity.setContentView(list)
        list.adapter = ContentRecycleNewAdapter(Gson().fromJson(json, NewsFeedItem::class.java), activity)
        // Idling the main looper runs the pending layout, so findViewHolderForAdapterPosition
        // finds bound holders.
        shadowOf(Looper.getMainLooper()).idle()
        return list
    }

    private fun RecyclerView.row(i: Int) = findViewHolderForAdapterPosition(i)!!.itemView

    /** The view the row's image is loaded into (Glide tags it with its request); the other must be hidden. */
    private fun imageView(row: View): Int {
        val shown = listOf(R.id.content_image, R.id.content_image_bottom).filter { row.findViewById<View>(it).visibility == View.VISIBLE }
        assertEquals(1, shown.size)
        assertNotNull(row.findViewById<View>(shown[0]).tag)
        return shown[0]
    }

    @Test
    fun rowsShowTextsOrHideNullsInContentColoursWithBottomImage() {
        val full = views.associate { it.second to it.second.uppercase() } + ("image" to image)
        // Row 0 fills every key, while row 1 has only a title and an image, so all its other text
        // views must be hidden.
        val list = show(item(1, full, mapOf("title" to "Only title", "image" to image)))
        assertEquals(2, list.adapter!!.itemCount)
        views.forEachIndexed { i, (id, key) ->
            val tv = list.row(0).findViewById<TextView>(id)
            assertEquals(listOf(View.VISIBLE, key.uppercase(), Color.parseColor(colours[i])), listOf(tv.visibility, "${tv.text}", tv.currentTextColor))
            val other = list.row(1).findViewById<TextView>(id)
            // A visible text view gives its string and a hidden one gives null, so only the title
            // may stay visible on row 1.
            assertEquals(if (key == "title") "Only title" else null, other.text.toString().takeIf { other.visibility == View.VISIBLE })
        }
        assertEquals(R.id.content_image_bottom, imageView(list.row(0)))
        assertEquals(R.id.content_image_bottom, imageView(list.row(1)))
    }

    @Test
    fun layoutTypesPickTopOrBottomImageAndNoImageHidesBoth() {
        for (type in 0..3) {
            val list = show(item(type, mapOf("title" to "T", "image" to image), mapOf("title" to "No image")))
            val holder = list.findViewHolderForAdapterPosition(0) as ContentRecycleNewAdapter.ContentViewHolder
            // Even layout types put the image on top (content_image) and odd ones below it; for
            // example, type 2 uses the top view and type 3 the bottom one.
            assertEquals("type $type", if (type % 2 == 0) R.id.content_image else R.id.content_image_bottom, imageView(holder.itemView))
            // Rebinding the same holder to the row without an image checks that a reused holder
            // hides both image views.
            list.adapter!!.onBindViewHolder(holder, 1) // the holder recycled for the row without an image
            assertEquals("type $type", listOf(View.GONE, View.GONE), listOf(holder.content_image.visibility, holder.content_image_bottom.visibility))
        }
    }
}
