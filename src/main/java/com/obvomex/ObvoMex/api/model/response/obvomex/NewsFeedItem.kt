package com.obvomex.ObvoMex.api.model.response.obvomex

/** An article of the news feed with its custom rows; keys mirror the JSON. */
data class NewsFeedItem(val custom_article_rows: List<Row>, val content: Content) {
    data class Row(
        val title: String?,
        val sub_title: String?,
        val heading: String?,
        val sub_heading: String?,
        val short_description: String?,
        val description: String?,
        val image: String?,
    )

    data class Content(
        val title_color: String?,
        val sub_title_color: String?,
        val heading_color: String?,
        val sub_heading_color: String?,
        val short_description_color: String?,
        val description_color: String?,
        val layout_type: Int,
    )
}
