package com.obvomex.ObvoMex.api.model.response

/** A discussion group of the community. */
data class GroupItem(val id: Int, val name: String?, val description: String?)
