package com.dalrelix.talrorex.colorsystemandroid.misc

// The way in which the next drawn view should be drawn to the DrawView
enum class DrawViewDrawType {
    /**
     * Declaration order fixes ordinal().
     */
    STRAIGHT_LINE,
    FREEHAND,
    JAGGED,
    ARROW,
    POINT,
    CROSSES,
    STAMP,
    SHAPE
}
