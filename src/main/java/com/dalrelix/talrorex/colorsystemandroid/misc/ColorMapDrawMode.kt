package com.dalrelix.talrorex.colorsystemandroid.misc

// A DrawMode defines how the original ColorMap image gets adjusted
enum class ColorMapDrawMode {
    /**
     * NONE leaves the ColorMap image unadjusted.
     */
    NONE,
    NATURAL_LEVEL,
    TARGET_LEVEL,
    COLOR_1,
    COLOR_2,
    COLOR_3
}
