/*
 * A profile highlight: its id, title and cover image address.
 */
package com.galrivia.instastorysaver.model

import java.io.Serializable

class Highlight : Serializable {
    var id: String? = null
    var title: String? = null
    var coverUrl: String? = null
}
