/*
 * Top-level Gson model of a project's JSON: string-keyed activities, diagram collections and the
 * draw view width, made parcelable for passing between Android components.
 */
package com.dalrelix.talrorex.colorsystemandroid.models

import android.os.Parcelable
import com.google.gson.annotations.SerializedName
import kotlinx.android.parcel.Parcelize

@Parcelize
data class ProjectJSONDictionary(@SerializedName("activities") var activities: MutableMap<String, ProjectActivity>,
					  @SerializedName("collections") var collections: ArrayList<DiagramCollection>,
					  @SerializedName("width_of_drawview") var widthOfDrawView: Int) : Parcelable
