/*
 * Category list reply with only each category's id and name.
 */
package com.obvomex.ObvoMex.ecourse.model

data class Course_Categories(val result: List<Category>) {
    data class Category(val id: Int, val name: String)
}
