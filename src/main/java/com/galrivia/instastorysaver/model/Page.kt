package com.galrivia.instastorysaver.model

/** One page of a paged list; endCursor asks for the next one. */
class Page<T>(
    val items: ArrayList<T>?,
    val endCursor: String?,
    val hasNextPage: Boolean?
)
