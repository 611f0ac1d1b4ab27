package com.dalrelix.talrorex.colorsystemandroid.misc

// the possible actions buttons that can be preformed inside of a DiagramSnapFragment
enum class DiagramTab {
    /**
     * Declaration order fixes ordinal().
     */
    TOOLS,
    SHAPE,
    SNAP
}
