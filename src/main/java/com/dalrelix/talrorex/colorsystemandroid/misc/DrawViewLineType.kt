package com.dalrelix.talrorex.colorsystemandroid.misc

// The way in which the line should be drawn to DrawView
enum class DrawViewLineType {
    /**
     * Declaration order fixes ordinal().
     */
    LINE_SOLID,
    LINE_DASHED
}
