package com.dalrelix.talrorex.colorsystemandroid.misc

// the way in which the drawn views should be filled in
enum class DrawViewFillType {
    /**
     * Declaration order fixes ordinal().
     */
    FILL_SOLID,
    THIN_STRIPES,
    GRADIENT
}
