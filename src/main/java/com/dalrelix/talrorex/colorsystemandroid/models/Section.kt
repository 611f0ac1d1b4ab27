/*
 * Parcelable value holding a section's title, its activity count, and start and end bounds.
 */
package com.dalrelix.talrorex.colorsystemandroid.models

import android.os.Parcelable
import kotlinx.android.parcel.Parcelize

@Parcelize
data class Section(val totalActivities: Int,
				   val title: String,
				   val end: Int,
				   val start: Int) : Parcelable
