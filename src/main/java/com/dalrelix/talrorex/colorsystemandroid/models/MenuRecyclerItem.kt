/*
 * Holds a menu entry's title, an image-alignment flag and an image ID.
 */
package com.dalrelix.talrorex.colorsystemandroid.models

data class MenuRecyclerItem (
    val title: String,
    val isImageLeftAlign: Boolean,
    val imageID: Int
)
