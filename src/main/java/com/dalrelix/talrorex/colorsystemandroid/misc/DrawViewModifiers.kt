package com.dalrelix.talrorex.colorsystemandroid.misc

// How a view should update while the user is moving the cursor
enum class DrawViewModifiers {
    /**
     * Declaration order fixes ordinal().
     */
    CURVED_LINE,
    START,
    END,
    NONE,
    SELECT,
    MENU,
    MOVE_ENTIRE,
    SHAPE_MENU,
    SHAPE_POINT
}
