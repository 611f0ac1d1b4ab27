/*
 * Holds one row of an activity list: title, tag, completion flag, optional video tag and
 * percentage text, and an activityGuid.
 */
package com.dalrelix.talrorex.colorsystemandroid.models

import com.dalrelix.talrorex.colorsystemandroid.misc.ActivityListItemTag

data class ActivityListItem (val title: String,
                             val tag: ActivityListItemTag,
                             val completed: Boolean,
                             var videoTag: String?,
                             var percentageString: String?,
                             var activityGuid: String)
