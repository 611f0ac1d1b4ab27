/*
 * Pairs a title, image file ID and sheet section with a mutable selection flag.
 */
package com.dalrelix.talrorex.colorsystemandroid.models

import com.dalrelix.talrorex.colorsystemandroid.misc.HeadSheetSections

data class DiagramSelection(val title: String, val imageFileID: Int, val section: HeadSheetSections, var selected: Boolean){

}
