/*
 * Lists ten head sheet sections: front, back, left, right and top, once for the female set and
 * once for the mens set.
 */
package com.dalrelix.talrorex.colorsystemandroid.misc

enum class HeadSheetSections {

    HEADSHEET_SECTION_FEMALE_FRONT,
    HEADSHEET_SECTION_FEMALE_BACK,
    HEADSHEET_SECTION_FEMALE_LEFT,
    HEADSHEET_SECTION_FEMALE_RIGHT,
    HEADSHEET_SECTION_FEMALE_TOP,
    HEADSHEET_SECTION_MENS_FRONT,
    HEADSHEET_SECTION_MENS_BACK,
    HEADSHEET_SECTION_MENS_LEFT,
    HEADSHEET_SECTION_MENS_RIGHT,
    HEADSHEET_SECTION_MENS_TOP

}
