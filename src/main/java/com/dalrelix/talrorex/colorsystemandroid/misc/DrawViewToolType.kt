package com.dalrelix.talrorex.colorsystemandroid.misc

// The type of tool being drawn to the DrawView
// IMPORTANT: We do not use DrawViewShapeType or DrawViewStampType because those two are encoded by a `drawType` whereas these types are drawn using other methods
enum class DrawViewToolType {
    /**
     * Names group by colour prefix; declaration order fixes ordinal(), so append new entries at
     * the end.
     */
    GREEN_SEGMENTS,
    GREEN_PANELS,
    GREEN_SECTIONS,
    GREEN_SECTIONS_CROSSING,
    GREEN_NATURAL_PART,
    BLUE_EXPANDED,
    BLUE_CUTTING,
    BLUE_ELEVATION,
    BLUE_NINETY_DEGREES,
    BLACK_FREEHAND,
    BLACK_DETAILING,
    BLACK_SCISSOR,
    BLACK_CLIPPER,
    RED_OVER_DIRECTION,
    RED_NO_OVER_DIRECTION,
    PURPLE_TEMPORARY_LINE,
    ORANGE,
    ORANGE_LINE,
    ORANGE_ARROW,
    SOLID_SHAPE,
    SLICE_SHAPE,
    GRADIENT_SHAPE
}
