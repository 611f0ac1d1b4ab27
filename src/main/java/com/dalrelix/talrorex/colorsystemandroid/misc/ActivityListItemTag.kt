package com.dalrelix.talrorex.colorsystemandroid.misc

// Tag the View Holder with a specific Enum type (so that our class knows which ViewHolder the user is clicking on)

enum class ActivityListItemTag {
    /**
     * Declaration order fixes ordinal(); reordering changes any compared ordinals.
     */
    ACTIVITY_ACTION_BEGIN,
    ACTIVITY_ACTION_COMPLETE,
    ACTIVITY_ACTION_CHECK,
    ACTIVITY_SHOW_ANSWERS,
    ACTIVITY_MARK_LONG_ANSWERS_COMPLETE,
    ACTIVITY_PASSIVE_PERCENT,
    ACTIVITY_ACTION_EXPORT,
    ACTIVITY_ACTION_WATCH_VIDEO
}
