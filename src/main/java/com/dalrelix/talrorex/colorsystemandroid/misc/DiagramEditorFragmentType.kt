package com.dalrelix.talrorex.colorsystemandroid.misc

// A FragmentType is used in the DiagramEditorActivityViewPager to determine which Fragment to show in a specific
// pager position in the pager (0th, 1st, etc...)
enum class DiagramEditorFragmentType {
    /**
     * Order is meant to follow pager positions 0, 1, 2.
     */
    TOOLS_SNAP_FRAGMENT,
    CAMERA_SNAP_FRAGMENT,
    EDIT_MODE_FRAGMENT
}
