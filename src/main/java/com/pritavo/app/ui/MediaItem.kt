/*
 * Value for one item: type and url are required, the other fields nullable.
 */
package com.pritavo.app.ui

data class MediaItem(
    val type: String,
    val url: String,
    val caption: String? = null,
    val sender: String? = null,
    val id: Int? = null
)
