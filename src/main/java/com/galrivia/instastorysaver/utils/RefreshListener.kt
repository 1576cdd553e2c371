/*
 * Single-method callback that implementers run when a refresh is requested.
 */
package com.galrivia.instastorysaver.utils

interface RefreshListener {
    fun onRefresh()
}
